/*
 * Holds an app's name, icon and download URLs, plus two extra strings.
 */
package com.beltator.marathibalgeete.utilities;

public class ZonConApp {
	public String urlIcon;
	public String urlDownload;
	public String extra1,extra2;
	public String name;

}
