/*
 * Serializable value object for a video attachment. It holds the same six string fields as the
 * plain attachment record, plus a JSON array and a subtitle path. The constructor sets all eight
 * fields at once, and each field has its own getter and setter with no checks or conversion.
 */
package com.beltator.marathibalgeete.classes;

import java.io.Serializable;

import org.json.JSONArray;

public class AttatchmentVideo implements Serializable{

	String idAttachment;
	String path;
	String caption;
	String idItemsAttachments;
	String Productitems_idProductItems;
	String Attachments_idAttachments;
	/**
	 * Holds the caller's array by reference: the constructor and the setter store it directly, so
	 * later changes to that array are seen through the getter.
	 */
	JSONArray JsonArrayAttatchments;
	String subtitlepath;
	
	


	/**
	 * Takes the eight values in field order and stores each one unchanged, including nulls.
	 */
	public AttatchmentVideo(String idAttachment, String path,String caption,String idItemsAttachments,String Productitems_idProductItems,String Attachments_idAttachments,JSONArray JsonArrayAttatchments,String subtitlepath) {
		
		this.idAttachment = idAttachment;
		this.path = path;
		this.caption = caption;
		this.idItemsAttachments=idItemsAttachments;
		this.Productitems_idProductItems=Productitems_idProductItems;
		this.Attachments_idAttachments=Attachments_idAttachments;
		this.JsonArrayAttatchments=JsonArrayAttatchments;
		this.subtitlepath = subtitlepath;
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

	public JSONArray getJsonArrayAttatchments() {
		return JsonArrayAttatchments;
	}

	/**
	 * Assigns without this because the parameter differs from the field only in the case of its
	 * first letter.
	 */
	public void setJsonArrayAttatchments(JSONArray jsonArrayAttatchments) {
		JsonArrayAttatchments = jsonArrayAttatchments;
	}


	public String getSubtitlepath() {
		return subtitlepath;
	}


	public void setSubtitlepath(String subtitlepath) {
		this.subtitlepath = subtitlepath;
	}

	

}
