/*
 * Gson model of the message part of a feed entry, carrying only the category name; a missing key
 * leaves it null.
 */
package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The message part of a feed entry.
 */
public class MessageParams implements Serializable {
    private static final long serialVersionUID = -1403853724583300616L;

    @SerializedName("CategoryName")
    @Expose
    private String categoryName;

    public String getCategoryName() {
        return categoryName;
    }
}
