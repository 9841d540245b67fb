package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's prepaid account. A status of 1 or more means the prepaid request was made.
 */
public class Prepaid implements Serializable {
    private static final long serialVersionUID = -2790281462271590457L;

    @SerializedName("Status")
    @Expose
    private int status;

    @SerializedName("Balance")
    @Expose
    private double balance;

    public int getStatus() {
        return status;
    }

    public double getBalance() {
        return balance;
    }
}
