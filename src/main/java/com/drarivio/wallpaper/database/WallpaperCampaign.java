/*
 * ORMLite entity mapped to the "wallpaper_campaigns" table, one row per campaign. A row holds a
 * date string, a block number and a block id, a file name and a URL for each of an unlock and a
 * lock bitmap, optional landing pages for those two cases, and an active flag. The class has only
 * fields and accessors and keeps no logic. ORMLite fills the private fields through the
 * annotations and builds instances through the empty constructor.
 */
package com.drarivio.wallpaper.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "wallpaper_campaigns")
public class WallpaperCampaign {
	
	/**
	 * The database assigns this on insert, so a new object keeps 0 until it is created through a
	 * DAO.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(canBeNull = false)
	private String date;
	
	@DatabaseField(canBeNull = false)
	private int blockNumber;
	
	/**
	 * Unique column: inserting a second campaign with a blockId already present fails with a
	 * constraint error instead of adding a duplicate row.
	 */
	@DatabaseField(canBeNull = false, unique = true)
	private int blockId;
	
	/**
	 * Like the date and the other bitmap file and URL columns, this one is NOT NULL, so saving a
	 * campaign with any of them left null is rejected.
	 */
	@DatabaseField(canBeNull = false)
	private String unlockBitmapFile;
	
	@DatabaseField(canBeNull = false)
	private String lockBitmapFile;
	
	@DatabaseField(canBeNull = false)
	private String unlockBitmapUrl;
	
	@DatabaseField(canBeNull = false)
	private String lockBitmapUrl;
	
	/**
	 * The landing pages may be null, unlike the bitmap paths above.
	 */
	@DatabaseField
	private String unlockLandingPage;
	
	@DatabaseField
	private String lockLandingPage;
	
	/**
	 * A primitive boolean, so a campaign that is never set active is stored as false.
	 */
	@DatabaseField
	private boolean isActive;
	
	public int getId() {
		return id;
	}
	
	/**
	 * ORMLite needs this no-argument constructor to build objects when it reads rows.
	 */
	public WallpaperCampaign(){}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public int getBlockNumber() {
		return blockNumber;
	}
	
	public void setBlockNumber(int blockNumber) {
		this.blockNumber = blockNumber;
	}
	
	public int getBlockId() {
		return blockId;
	}
	
	public void setBlockId(int blockId) {
		this.blockId = blockId;
	}
	
	public String getUnlockBitmapFile() {
		return unlockBitmapFile;
	}
	
	public void setUnlockBitmapFile(String unlockBitmapFile) {
		this.unlockBitmapFile = unlockBitmapFile;
	}
	
	public String getLockBitmapFile() {
		return lockBitmapFile;
	}
	
	public void setLockBitmapFile(String lockBitmapFile) {
		this.lockBitmapFile = lockBitmapFile;
	}
	
	public String getUnlockBitmapUrl() {
		return unlockBitmapUrl;
	}
	
	public void setUnlockBitmapUrl(String unlockBitmapUrl) {
		this.unlockBitmapUrl = unlockBitmapUrl;
	}
	
	public String getLockBitmapUrl() {
		return lockBitmapUrl;
	}

	public void setLockBitmapUrl(String lockBitmapUrl) {
		this.lockBitmapUrl = lockBitmapUrl;
	}

	public String getUnlockLandingPage() {
		return unlockLandingPage;
	}

	public void setUnlockLandingPage(String unlockLandingPage) {
		this.unlockLandingPage = unlockLandingPage;
	}

	public String getLockLandingPage() {
		return lockLandingPage;
	}

	public void setLockLandingPage(String lockLandingPage) {
		this.lockLandingPage = lockLandingPage;
	}

	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}	
}
