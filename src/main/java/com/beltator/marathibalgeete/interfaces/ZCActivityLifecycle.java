/*
 * Declares five setup steps an activity implements: storing variables and context, finding views,
 * wiring listeners and formatting.
 */
package com.beltator.marathibalgeete.interfaces;

public interface ZCActivityLifecycle {
	public void storeClassVariables();
	public void storeContext();
	public void initUIHandles();
	public void initUIListeners();	
	public void formatUI();
}
