/*
 * Models the top-level home response parsed by Gson: the feed entries, the account balance and the
 * prepaid details. The balance is a primitive, so it reads 0.0 when the JSON omits it, while the
 * two object fields stay null.
 */
package com.drarivio.wallpaper.home.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Home implements Serializable {
    private static final long serialVersionUID = 5012618474268666832L;

    @SerializedName("HomeItems")
    @Expose
    private HomeItems homeItems;

    public HomeItems getHomeItems() {
        return homeItems;
    }

    public void setHomeItems(HomeItems homeItems) {
        this.homeItems = homeItems;
    }

    /**
     * Being a primitive, the balance cannot show that the key was absent, because that case also
     * reads as 0.0.
     */
    @SerializedName("Balance")
    @Expose
    private double balance;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @SerializedName("Prepaid")
    @Expose
    private Prepaid prepaid;

    public Prepaid getPrepaid() {
        return prepaid;
    }

    public void setPrepaid(Prepaid prepaid) {
        this.prepaid = prepaid;
    }

}
