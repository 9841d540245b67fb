/*
 * Gson model of one message with its id, title, date, HTML description and image flag,
 * serializable so it fits in an Intent extra.
 */
package com.drarivio.wallpaper.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A message shown by MessageActivity, read from MessageItem or passed in the "NEWS" extra.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 2203637813417956078L;

	/**
	 * Boxed, so a missing ID stays null rather than 0.
	 */
	@SerializedName("ID")
	@Expose
	private Integer iD;
	@SerializedName("Title")
	@Expose
	private String title;
	@SerializedName("Date")
	@Expose
	private String date;
	/**
	 * HTML text.
	 */
	@SerializedName("Description")
	@Expose
	private String description;
	/**
	 * An absent key leaves this false.
	 */
	@SerializedName("HasImage")
	@Expose
	private boolean hasImage;

	public Integer getID() {
		return iD;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public boolean getHasImage() {
		return hasImage;
	}
}
