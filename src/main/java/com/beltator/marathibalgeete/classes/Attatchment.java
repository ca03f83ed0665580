/*
 * Serializable value object holding one attachment record as six strings. The constructor fills
 * every field, and the getters and setters read or replace them one at a time. No value is
 * checked, converted or defaulted, so nulls pass through unchanged.
 */
package com.beltator.marathibalgeete.classes;

import java.io.Serializable;

public class Attatchment implements Serializable{

	String idAttachment;
	String path;
	String caption;
	String idItemsAttachments;
	String Productitems_idProductItems;
	String Attachments_idAttachments;
	
	


	/**
	 * Stores each argument as given, in field order; a null argument leaves that field null.
	 */
	public Attatchment(String idAttachment, String path,String caption,String idItemsAttachments,String Productitems_idProductItems,String Attachments_idAttachments) {
		
		this.idAttachment = idAttachment;
		this.path = path;
		this.caption = caption;
		this.idItemsAttachments=idItemsAttachments;
		this.Productitems_idProductItems=Productitems_idProductItems;
		this.Attachments_idAttachments=Attachments_idAttachments;
	}

	
	public String getIdAttachment() {
		return idAttachment;
	}

	public void setIdAttachment(String idAttachment) {
		this.idAttachment = idAttachment;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getIdItemsAttachments() {
		return idItemsAttachments;
	}

	public void setIdItemsAttachments(String idItemsAttachments) {
		this.idItemsAttachments = idItemsAttachments;
	}

	public String getProductitems_idProductItems() {
		return Productitems_idProductItems;
	}

	/**
	 * Assigns without this because the parameter differs from the field only in its first letter's
	 * case; a parameter renamed to match the field would make this a self-assignment.
	 */
	public void setProductitems_idProductItems(
			String productitems_idProductItems) {
		Productitems_idProductItems = productitems_idProductItems;
	}

	public String getAttachments_idAttachments() {
		return Attachments_idAttachments;
	}

	public void setAttachments_idAttachments(String attachments_idAttachments) {
		Attachments_idAttachments = attachments_idAttachments;
	}


	

}
