/*
 * Gson model of one account history entry, filled from the JSON keys Type, Day, ID, Name and
 * Ammount as the annotations map them. Day is kept as text and parsed again on each call of
 * getTransactionDate or getTransactionDateTime, using the pattern yyyy-MM-dd in the default time
 * zone. The constants are named values for category.
 */
package com.drarivio.wallpaper.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountHistoryListItemTransaction implements Serializable{

	private static final long serialVersionUID = -4601054132468446379L;

	public static final int CATEGORY_ALL = 0;
	public static final int CATEGORY_CAMPAIGN_INCLUDED = 1;
	public static final int CATEGORY_CAMPAIGN_EXCLUDED = 2;
	public static final int CATEGORY_POLL = 3;
	public static final int CATEGORY_RECOMMENDATION = 4;
	

	@SerializedName("Type")
	@Expose
	private Integer category;
	@SerializedName("Day")
	@Expose
	private String day;
	@SerializedName("ID")
	@Expose
	private Integer iD;
	@SerializedName("Name")
	@Expose
	private String name;
	@SerializedName("Ammount")
	@Expose
	private String ammount;
	
	/**
	 * 
	 * @return
	 * The category
	 */
	public int getCategory() {
	return category;
	}
	
	/**
	 * 
	 * @param type
	 * The category
	 */
	public void setCategory(Integer type) {
	this.category = type;
	}
	
	/**
	 * 
	 * @return
	 * The day
	 */
	public String getDay() {
	return day;
	}
	
	/**
	 * 
	 * @return
	 * The date
	 */
	public Date getTransactionDate() {
		// Starts from the current time, so a Day that fails to parse yields now instead of the
		// entry's day; a Day that parses gives local midnight of that day. A null Day makes parse
		// throw NullPointerException, which is not caught.
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = dateFormat.parse(getDay());
			System.out.println(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 
	 * @return
	 * The time
	 */
	public long getTransactionDateTime() {
		// Same parse as getTransactionDate but returns milliseconds since the epoch, so the same
		// fallback to the current time applies.
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = dateFormat.parse(getDay());
			System.out.println(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	/**
	 * 
	 * @param day
	 * The Day
	 */
	public void setDay(String day) {
	this.day = day;
	}
	
	/**
	 * 
	 * @return
	 * The iD
	 */
	public Integer getID() {
	return iD;
	}
	
	/**
	 * 
	 * @param iD
	 * The ID
	 */
	public void setID(Integer iD) {
	this.iD = iD;
	}
	
	/**
	 * 
	 * @return
	 * The name
	 */
	public String getTransactionTitle() {
	return name;
	}
	
	/**
	 * 
	 * @param name
	 * The Name
	 */
	public void setName(String name) {
	this.name = name;
	}
	
	/**
	 * 
	 * @return
	 * The ammount
	 */
	public String getTransactionPrice() {
	return ammount;
	}
	
	/**
	 * 
	 * @param ammount
	 * The Ammount
	 */
	public void setAmmount(String ammount) {
	this.ammount = ammount;
	}
	
	/**
	 * 
	 * @return
	 * A fixed photo url
	 */
	public String getTransactionUri() {
		// Returns the same URL for every entry, whatever its fields hold.
		return "https://files.example/advert1.jpg";
	}
}
