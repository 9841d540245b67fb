package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The campaign part of a feed entry. It is passed to CampaignActivity in the "CAMPAIGN" extra.
 */
public class CampaignParams implements Serializable {
    private static final long serialVersionUID = 6720183465092871535L;

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("Date")
    @Expose
    private String date;

    /**
     * Block 1 to 4 of the day, six hours each.
     */
    @SerializedName("Block")
    @Expose
    private int block;

    /**
     * URL-encoded list of "image url","landing page" pairs, separated by ';'.
     */
    @SerializedName("Advertisements")
    @Expose
    private String advertisements;

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public int getBlock() {
        return block;
    }

    public String getAdvertisements() {
        return advertisements;
    }
}
