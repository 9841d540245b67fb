package com.drarivio.wallpaper.poll;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A poll question. The type is 1 for a text answer, 2 for one choice and 3 for many choices.
 */
public class PollQuestion {

	@SerializedName("ID")
	@Expose
	private Integer iD;
	@SerializedName("Type")
	@Expose
	private int type;
	@SerializedName("Title")
	@Expose
	private String title;
	@SerializedName("Items")
	@Expose
	private List<Item> items;

	public Integer getID() {
		return iD;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * One choice of a radio or check question.
	 */
	public static class Item {

		@SerializedName("ID")
		@Expose
		private Integer iD;
		@SerializedName("Title")
		@Expose
		private String title;

		public Integer getID() {
			return iD;
		}

		public String getTitle() {
			return title;
		}
	}
}
