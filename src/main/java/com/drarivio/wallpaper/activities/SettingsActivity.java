/*
 * Runs a settings screen built from a preference XML resource. The version entry shows the
 * installed version name and counts taps. The log-out entry removes stored account keys, clears
 * the database and finishes with a log-out result. Choosing the second lock-screen type asks for a
 * numeric PIN. Click and change listeners are attached in onResume and removed in onPause, so
 * these callbacks arrive only while the screen is in front. A nested span class draws preference
 * titles and summaries in the application's regular typeface.
 */
package com.drarivio.wallpaper.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.database.DatabaseHelper;
import com.drarivio.wallpaper.home.HomeActivity;

public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private ListPreference lockType;
    private Preference versionPref;
    private Preference logoutPref;
    private Preference statute;
    /**
     * Counts taps on the version entry. It goes back to 0 after the tenth tap opens the hidden
     * screen, and as an instance field it also starts over whenever the activity is recreated.
     */
    private int Egg = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        MyApplication application = MyApplication.getInstance();
        int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTextView = (TextView) findViewById( actionbarTitleId);
        if (actionbarTextView != null) {
            actionbarTextView.setTextColor(getResources().getColor(R.color.White));
            actionbarTextView.setTypeface(application.roboto_bold);
            actionbarTextView.setTextSize(17);
        }

        // The platform action bar title is set only on ICE_CREAM_SANDWICH and later; older devices
        // keep the default title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            getActionBar().setTitle("USTAWIENIA");
        }

        logoutPref = findPreference("wyloguj");
        versionPref = findPreference("p_version");
        statute = findPreference("statute_pref");
        lockType = (ListPreference) findPreference("lockscreen_type");

        // Stays as the version summary when the package lookup throws NameNotFoundException, which
        // the empty catch swallows.
        String versionName = "N/A";

        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        versionPref.setSummary(versionName);

        Preference settingsCat = findPreference("settings_category");
        Preference infoCat = findPreference("info_category");
        Preference accountCat = findPreference("account_category");

        // The version summary was set just above, so it gets the custom font as well. A title or
        // summary replaced after these calls would appear without the span.
        convertPreferenceToUseCustomFont(settingsCat);
        convertPreferenceToUseCustomFont(infoCat);
        convertPreferenceToUseCustomFont(accountCat);
        convertPreferenceToUseCustomFont(versionPref);
        convertPreferenceToUseCustomFont(logoutPref);
        convertPreferenceToUseCustomFont(lockType);
        convertPreferenceToUseCustomFont(statute);

    }

    @Override
    protected void onResume() {
        // setOnPreferenceChangeListener and setOnPreferenceClickListener each hold a single
        // listener, so clearing them in onPause stops all callbacks while the screen is in the
        // background.
        lockType.setOnPreferenceChangeListener(this);
        versionPref.setOnPreferenceClickListener(this);
        logoutPref.setOnPreferenceClickListener(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        lockType.setOnPreferenceChangeListener(null);
        versionPref.setOnPreferenceClickListener(null);
        logoutPref.setOnPreferenceClickListener(null);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                finish();
                overridePendingTransition(R.anim.close_next, R.anim.close_main);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {

        // Returning true always accepts the new value. Picking index 1, the second entry, also
        // opens the PIN dialog, and cancelling that dialog without a stored PIN moves the list
        // back to index 0.
        if (pref.getKey().equals("lockscreen_type")) {
            int position = lockType.findIndexOfValue(value.toString());
            if (position == 1) {
                showPINRequestDialog();

            }

        }

        return true;
    }

    /**
     * Asks for a PIN and saves it under the password key of the app's named preferences when OK is
     * pressed. OK stays disabled until the field holds one or more digits and nothing else.
     */
    private void showPINRequestDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Wprowadź PIN:");
        final EditText input = new EditText(this);
        // The numeric password variation shows a number keypad and masks the typed digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();

                SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);

                // commit writes synchronously and overwrites any PIN stored before.
                preferences.edit().putString(Constants.PREFERENCES_PASSWORD, value).commit();

            }
        });


        alert.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // Cancel, back and a touch outside all end here: without a stored PIN the lock type goes back.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                String pin = preferences.getString(Constants.PREFERENCES_PASSWORD, "");
                if (TextUtils.isEmpty(pin)) {
                    // Both the stored lock type in the default preferences and the list's shown
                    // selection are reset, so the screen and the saved value agree.
                    prefs.edit().putString("lockscreen_type", "1").commit();

                    lockType.setValueIndex(0);

                }
            }
        });

        final AlertDialog dialog = alert.create();

        // An AlertDialog only has its buttons after show, so show must come before OK is disabled.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // isDigitsOnly is true for an empty string, which is why the length is checked
                // too. For example, "123" enables OK, while "" and "12a" disable it.
                if (TextUtils.isDigitsOnly(s) && s.length() > 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Rebuilds the title and the summary as spannable text covering their full length, both using
     * one shared span. A null title or summary is left untouched. toString flattens the text
     * first, so any spans it already had are dropped.
     */
    private void convertPreferenceToUseCustomFont(Preference somePreference) {

        MyApplication application = MyApplication.getInstance();
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan("", application.roboto_regular);

        if (somePreference.getTitle() != null) {
            SpannableStringBuilder ss = new SpannableStringBuilder(somePreference.getTitle().toString());
            // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end of the string would also
            // take this typeface.
            ss.setSpan(customTypefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            somePreference.setTitle(ss);
        }

        if (somePreference.getSummary() != null) {
            SpannableStringBuilder ss = new SpannableStringBuilder(somePreference.getSummary().toString());
            ss.setSpan(customTypefaceSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            somePreference.setSummary(ss);
        }
    }

    /**
     * Ignores the family string passed to TypefaceSpan and applies the stored Typeface to the
     * paint for both measuring and drawing, so text width and rendering agree.
     */
    private static class CustomTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private static void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                // A paint with no typeface counts as normal style, so nothing is faked.
                oldStyle = 0;
            } else {
                oldStyle = old.getStyle();
            }

            // Style bits the old typeface had but the new one lacks are faked on the paint. For
            // example, an old BOLD_ITALIC (3) with a BOLD (1) new typeface gives 3 & ~1 = 2, so
            // only the italic skew is added. With a NORMAL (0) new typeface, both fake bold and
            // skew are applied.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        boolean result = false;
        // Each tap on the version entry returns true and raises the count. When the count reaches
        // 10, EggActivity opens with the opening animation and the count returns to 0.
        if (pref.getKey() == versionPref.getKey()) {
            Egg++;
            result = true;
            if (Egg == 10) {
                Intent intent = new Intent(this, EggActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.open_next, R.anim.open_main);
                Egg = 0;
            }
        } else if (pref.getKey() == logoutPref.getKey()) {
            // Each removal is committed on its own, giving six synchronous writes. Keys other than
            // these six, such as the stored PIN, are kept.
            SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
            preferences.edit().remove(Constants.PREFERENCES_USERID).commit();
            preferences.edit().remove(Constants.PREFERENCES_USERNAME).commit();
            preferences.edit().remove(Constants.PREFERENCES_LASTKNOWN_BALANCE).commit();
            preferences.edit().remove(Constants.PREFERENCES_AVATAR).commit();
            preferences.edit().remove(Constants.PREFERENCES_LAST_SYNC_DAY).commit();
            preferences.edit().remove(Constants.PREFERENCES_TELEPHONY_OPERATOR).commit();

            // The launching intent is handed back with the result code defined on HomeActivity.
            // setResult has to run before finish for the result to be delivered.
            Intent intent = getIntent();
            setResult(HomeActivity.RESULT_SETTINGS_LOGOUT, intent);

            // The database is cleared through a new helper built from the application context
            // before the screen closes.
            DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
            helper.clearDatabase();

            finish();
            result = true;
        }

        // Clicks on any other preference return false, so default handling continues.
        return result;
    }
}
