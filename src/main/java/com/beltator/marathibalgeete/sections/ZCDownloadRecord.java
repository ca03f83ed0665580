/*
 * Plain record of eight package-private strings for one queued download.
 */
package com.beltator.marathibalgeete.sections;

public class ZCDownloadRecord{
	
	String Title;
	String SubTitle;
	String Name;
	String Size;
	String Url;
	String File;
	String IdStream;
	String IdItem;
}
