/*
 * Gson model of one page of the home feed: the page number, the total page count and that page's
 * entries. Java serialization of the whole object needs HomeItem to be serializable too.
 */
package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the home feed.
 */
public class HomeItems implements Serializable {
    private static final long serialVersionUID = 3174406931565301842L;

    @SerializedName("Page")
    @Expose
    private int page;

    @SerializedName("TotalPages")
    @Expose
    private int totalPages;

    @SerializedName("Items")
    @Expose
    private List<HomeItem> items;

    public int getPage() {
        return page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<HomeItem> getItems() {
        return items;
    }
}
