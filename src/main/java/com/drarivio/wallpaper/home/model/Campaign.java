/*
 * Gson model of one campaign in the wallpaper plan, holding the block values, the date and the
 * advertisements read from the server's JSON; its fields are only read through getters.
 */
package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of the wallpaper campaigns plan.
 */
public class Campaign {

    /**
     * A missing key leaves the int fields at 0 and the others null.
     */
    @SerializedName("BlockId")
    @Expose
    private int blockId;

    @SerializedName("Block")
    @Expose
    private int block;

    @SerializedName("Date")
    @Expose
    private String date;

    /**
     * The unlocked image first, the locked one second.
     */
    @SerializedName("Advertisements")
    @Expose
    private List<Advertisement> advertisements;

    public int getBlockId() {
        return blockId;
    }

    public int getBlock() {
        return block;
    }

    public String getDate() {
        return date;
    }

    public List<Advertisement> getAdvertisements() {
        return advertisements;
    }
}
