/*
 * ORMLite entity for the "events" table, with each row holding counters for one block id. A row
 * stores the block id, an unlock count, a time period, a status code with its timestamp, a
 * synchronized flag, and two landing-page visit counts. Every column is nullable and none is
 * unique, so several rows can share a block id.
 */
package com.drarivio.wallpaper.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "events")
public class WallpaperEvent {

	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * A plain int with no foreign-key annotation, so the database does not check it against the
	 * blockId of any campaign row.
	 */
	@DatabaseField
	private int blockid;
	
	@DatabaseField
	private int unlocks;
	
	@DatabaseField
	private long timePeriod;
	
	@DatabaseField
	private int status;
	
	@DatabaseField
	private long statusTime;
	
	/**
	 * Boolean flag, false for a new event until it is set.
	 */
	@DatabaseField
	private boolean isSynchronized;
	
	/**
	 * The column names come from these field names, so renaming the fields changes the schema even
	 * though the accessors use other names.
	 */
	@DatabaseField
	private int visitsUnlocked;
	
	@DatabaseField
	private int visitsLocked;
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBlockid() {
		return blockid;
	}

	public void setBlockid(int blockid) {
		this.blockid = blockid;
	}

	public int getUnlocks() {
		return unlocks;
	}

	public void setUnlocks(int unlocks) {
		this.unlocks = unlocks;
	}

	public long getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(long timePeriod) {
		this.timePeriod = timePeriod;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getStatusTime() {
		return statusTime;
	}

	public void setStatusTime(long statusTime) {
		this.statusTime = statusTime;
	}

	public boolean isSynchronized() {
		return isSynchronized;
	}

	public void setSynchronized(boolean isSynchronized) {
		this.isSynchronized = isSynchronized;
	}

	/**
	 * Reads visitsUnlocked; the accessor name and the field name differ, and the field name is the
	 * column name.
	 */
	public int getVisitLandingPageUnlocked() {
		return visitsUnlocked;
	}

	public void setVisitLandingPageUnlocked(int visitLandingPageUnlocked) {
		this.visitsUnlocked = visitLandingPageUnlocked;
	}

	public int getVisitLandingPageLocked() {
		return visitsLocked;
	}

	public void setVisitLandingPageLocked(int visitLandingPageLocked) {
		this.visitsLocked = visitLandingPageLocked;
	}

	/**
	 * No-argument constructor that ORMLite requires to create instances when loading rows.
	 */
	public WallpaperEvent(){}
}
