package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The poll part of a feed entry.
 */
public class PollParams implements Serializable {
    private static final long serialVersionUID = 8251740036377519924L;

    /**
     * The values the poll type is compared with.
     */
    public enum PollType {
        Mandatory(1),
        Optional(2);

        public int value;

        PollType(int value) {
            this.value = value;
        }
    }

    @SerializedName("Price")
    @Expose
    private double price;

    @SerializedName("Type")
    @Expose
    private int type;

    public double getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }
}
