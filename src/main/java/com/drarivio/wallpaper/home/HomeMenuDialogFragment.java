/*
 * Shows a no-title, transparent menu dialog anchored to the bottom of the screen, with the stored
 * user name and avatar and four rows that each open an activity and then close the dialog. The
 * caller supplies the window size through newInstance, and onResume applies it. onResume attaches
 * the row click listeners and onPause removes them, so rows react only while the dialog is in the
 * foreground. The user data is read from shared preferences each time the view is built. The
 * avatar is fetched only when a stored path exists and a network connection is available.
 */
package com.drarivio.wallpaper.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.activities.ContactActivity;
import com.drarivio.wallpaper.activities.RulesActivity;
import com.drarivio.wallpaper.activities.SettingsActivity;
import com.drarivio.wallpaper.activities.ShareActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HomeMenuDialogFragment extends DialogFragment implements View.OnClickListener {

    private LinearLayout settings;
    private LinearLayout rules;
    private LinearLayout share;
    private LinearLayout contact;

    private LinearLayout rootView;

    /**
     * The size is stored in the arguments bundle so it survives recreation of the fragment.
     * onResume reads it back under the same "width" and "height" keys, so those keys must stay in
     * step.
     */
    public static HomeMenuDialogFragment newInstance(int width, int height) {
        HomeMenuDialogFragment fragment = new HomeMenuDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle only takes effect before the dialog is created, which is why it is called here
        // in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.HomeFragmentDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        // The transparent window background lets the inflated layout's own background and shape
        // show, instead of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Tapping outside the menu dismisses it.
        getDialog().setCanceledOnTouchOutside(true);

        rootView = (LinearLayout) inflater.inflate(R.layout.activity_home_menu, container, false);

        ImageView avatar;
        TextView username;
        TextView settings_tv;
        TextView rules_tv;
        TextView share_tv;
        TextView contact_tv;
        TextView copyright_tv;

        avatar = (ImageView) rootView.findViewById(R.id.avatar);
        username = (TextView) rootView.findViewById(R.id.username);

        settings = (LinearLayout) rootView.findViewById(R.id.settings);
        rules = (LinearLayout) rootView.findViewById(R.id.rules);
        share = (LinearLayout) rootView.findViewById(R.id.share);
        contact = (LinearLayout) rootView.findViewById(R.id.contact);

        settings_tv = (TextView) rootView.findViewById(R.id.settings_tv);
        rules_tv = (TextView) rootView.findViewById(R.id.rules_tv);
        share_tv = (TextView) rootView.findViewById(R.id.share_tv);
        contact_tv = (TextView) rootView.findViewById(R.id.contact_tv);
        copyright_tv = (TextView) rootView.findViewById(R.id.copyright_tv);

        MyApplication myApplication = MyApplication.getInstance();

        ImageLoader imageLoader = ImageLoader.getInstance();

        // A missing user name or avatar comes back as an empty string, so the name view shows
        // blank text and the avatar branch below is skipped.
        SharedPreferences preferences = getActivity().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

        String userName = preferences.getString(Constants.PREFERENCES_USERNAME, "");
        String userAvatar = preferences.getString(Constants.PREFERENCES_AVATAR, "");

        ServerConnector connector = new ServerConnector(getActivity().getApplicationContext());

        // The avatar is loaded only for a non-empty stored path when the network is up. Otherwise
        // the ImageView keeps whatever image the layout gives it.
        if (userAvatar != null && userAvatar.length() > 0 && connector.haveNetworkConnection()) {
            // The stored path is appended directly to the fixed base address with no separator
            // added, so the stored value must supply any leading slash itself.
            imageLoader.displayImage(String.format("%s%s", "http://api.example", userAvatar), avatar);
        }

        username.setText(userName);

        username.setTypeface(myApplication.roboto_regular);
        settings_tv.setTypeface(myApplication.roboto_regular);
        rules_tv.setTypeface(myApplication.roboto_regular);
        share_tv.setTypeface(myApplication.roboto_regular);
        contact_tv.setTypeface(myApplication.roboto_regular);
        copyright_tv.setTypeface(myApplication.roboto_regular);

        return rootView;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        // The size is applied here, after the dialog window exists and is shown, rather than in
        // onCreateView. It depends on newInstance having set both arguments.
        window.setLayout(getArguments().getInt("width"), getArguments().getInt("height"));
        window.setGravity(Gravity.BOTTOM);

        // Listeners are set on every resume because onPause clears them. Clicks that arrive while
        // the dialog is paused therefore do nothing.
        settings.setOnClickListener(this);
        rules.setOnClickListener(this);
        share.setOnClickListener(this);
        contact.setOnClickListener(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        settings.setOnClickListener(null);
        rules.setOnClickListener(null);
        share.setOnClickListener(null);
        contact.setOnClickListener(null);

        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Rows are told apart by view id, so the four rows in the layout need distinct ids.
        if (view.getId() == settings.getId()) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            // This is started through the activity with REQUEST_SETTINGS, so the result reaches the
            // hosting activity, not this fragment, which is dismissed straight after.
            getActivity().startActivityForResult(intent, HomeActivity.REQUEST_SETTINGS);
            // overridePendingTransition must follow the start call directly for the custom
            // animation to replace the default one.
            getActivity().overridePendingTransition(R.anim.open_next, R.anim.open_main);

            // The menu is closed after each launch, so it is gone when the user comes back.
            dismiss();
        } else if (view.getId() == rules.getId()) {
            Intent intent = new Intent(getActivity(), RulesActivity.class);
            // The rules, share and contact screens are started from the fragment with no request
            // code, so none of them returns a result.
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.open_next, R.anim.open_main);
            dismiss();
        } else if (view.getId() == share.getId()) {
            Intent intent = new Intent(getActivity(), ShareActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.open_next, R.anim.open_main);
            dismiss();
        } else if (view.getId() == contact.getId()) {
            Intent intent = new Intent(getActivity(), ContactActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.open_next, R.anim.open_main);
            dismiss();
        }
    }
}
