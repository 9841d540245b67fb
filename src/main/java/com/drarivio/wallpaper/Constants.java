/*
 * Holds app-wide constants: a server base address, a preferences name, a set of string keys (most
 * prefixed with that name, the repay ones prefixed with REPAY_) and a minimum repay amount. Every
 * value is a compile-time constant, so code that reads them inlines the values at build time.
 */
package com.drarivio.wallpaper;

public class Constants {
    /**
     * The address has a scheme but no trailing slash, so any path appended to it must begin with a
     * slash.
     */
    public static final String SERVER_ADDRESS = "http://api-server.example";
    
    public static final String PREFERENCES_NAME = "FLAYERSPREFERENCES";

    public static final String PREFERENCES_PASSWORD = "FLAYERSPREFERENCES_PASSWORD";
    public static final String PREFERENCES_USERNAME = "FLAYERSPREFERENCES_USERNAME";
    public static final String PREFERENCES_USERID = "FLAYERSPREFERENCES_USERID";
    public static final String PREFERENCES_APP_VERSION = "FLAYERSPREFERENCES_APP_VER";
    public static final String PREFERENCES_TELEPHONY_OPERATOR = "FLAYERSPREFERENCES_TELEPHONY_OPERATOR";
    public static final String PREFERENCES_AVATAR = "FLAYERSPREFERENCES_AVATAR";
    public static final String PREFERENCES_LASTKNOWN_BALANCE = "FLAYERSPREFERENCES_BALANCE";
    public static final String PREFERENCES_CURRENT_BLOCK_ID = "FLAYERSPREFERENCES_CURRENT_BLOCK_ID";
    public static final String PREFERENCES_WIDTH = "FLAYERSPREFERENCES_WIDTH";
    public static final String PREFERENCES_HEIGHT = "FLAYERSPREFERENCES_HEIGHT";
    /**
     * The stored string says LAST_UPDATE_DAY while the constant name says SYNC_DAY; only the
     * string matters at runtime.
     */
    public static final String PREFERENCES_LAST_SYNC_DAY = "FLAYERSPREFERENCES_LAST_UPDATE_DAY";
    public static final String PREFERENCES_SHOW_DOUBLE_LOCK_WARNING = "FLAYERSPREFERENCES_SHOW_DOUBLE_LOCK_WARNING";
    public static final String PREFERENCES_LAST_MESSAGES_COUNT = "FLAYERSPREFERENCES_LAST_MESSAGES_COUNT";
    public static final String PREFERENCES_LAST_SURVEY_COUNT = "FLAYERSPREFERENCES_LAST_SURVEY_COUNT";
    /**
     * The key string ends in GCM_REGID rather than repeating the constant name's wording.
     */
    public static final String PREFERENCES_REGISTRATION_ID = "FLAYERSPREFERENCES_GCM_REGID";

    /**
     * These repay keys do not carry the FLAYERSPREFERENCES_ prefix the keys above use.
     */
    public static final String PREFERENCES_REPAY_NAME = "REPAY_NAME";
    public static final String PREFERENCES_REPAY_SURNAME = "REPAY_SURNAME";
    public static final String PREFERENCES_REPAY_HOME = "REPAY_HOME";
    public static final String PREFERENCES_REPAY_FLAT = "REPAY_FLAT";
    public static final String PREFERENCES_REPAY_POSTCODE = "REPAY_POSTCODE";
    public static final String PREFERENCES_REPAY_CITY = "REPAY_CITY";
    public static final String PREFERENCES_REPAY_STREET = "REPAY_STREET";
    public static final String PREFERENCES_REPAY_ACCOUNT = "REPAY_ACCOUNT";

    /**
     * A double with no unit given here; comparisons against it work on floating-point amounts.
     */
    public static final double MIN_REPAY_AMOUNT = 4.0d;
}
