/*
 * A Runnable that also accepts a Boolean through setRunFlag.
 */
package com.beltator.marathibalgeete.interfaces;

public interface ZCRunnable extends Runnable {
	public void setRunFlag(Boolean b);
}
