/*
 * Declares four setup steps a fragment implements: storing variables, finding views, wiring
 * listeners and formatting.
 */
package com.beltator.marathibalgeete.interfaces;

public interface ZCFragmentLifecycle {
	public void storeClassVariables();	
	public void initUIHandles();
	public void initUIListeners();	
	public void formatUI();
}
