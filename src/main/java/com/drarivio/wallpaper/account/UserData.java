package com.drarivio.wallpaper.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The signed-in user, read from the server's "UserData" object or rebuilt from the stored
 * preferences. It is passed to HomeActivity in the "USER" extra.
 */
public class UserData implements Serializable {

	private static final long serialVersionUID = -6151283467707226614L;

	@SerializedName("ID")
	@Expose
	private int iD;
	@SerializedName("Name")
	@Expose
	private String name;
	@SerializedName("Balance")
	@Expose
	private String balance;
	@SerializedName("Avatar")
	@Expose
	private String avatar;

	public UserData(int id, String name, String balance, String avatar) {
		this.iD = id;
		this.name = name;
		this.balance = balance;
		this.avatar = avatar;
	}

	public int getID() {
		return iD;
	}

	public String getName() {
		return name;
	}

	public String getBalance() {
		return balance;
	}

	public String getAvatar() {
		return avatar;
	}
}
