/*
 * Application subclass that, when the process starts, installs the crash handler, loads four
 * typefaces from the assets and sets up the image loader once. It keeps itself in a static field,
 * so other classes such as adapters reach these shared fonts through getInstance.
 */
package com.drarivio.wallpaper;

import android.app.Application;
import android.graphics.Typeface;

import com.drarivio.wallpaper.account.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class MyApplication extends Application {

	private static MyApplication instance;

	public Typeface roboto_regular;
	public Typeface roboto_light;
	public Typeface roboto_bold;
	public Typeface arial_bold;

	private int displayWidth;
	private int displayHeight;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this object to every caller from here on; before
		// onCreate runs, getInstance returns null.
		instance = this;
		// Built before it is installed, so it keeps the previous default handler.
		CustomExceptionHandler handler = new CustomExceptionHandler(getPackageName());
		Thread.setDefaultUncaughtExceptionHandler(handler);

		roboto_regular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		roboto_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		roboto_bold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		arial_bold = Typeface.createFromAsset(getAssets(), "fonts/Arial-Bold.ttf");

		// Uses the image loader library's default configuration for this application context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return LoginActivity.SHA1(text);
	}
}
