/*
 * Runs the home screen: it stores the signed-in user from the launching intent, downloads the home
 * feed one page at a time with DistributeListTask, and shows the items in a list with
 * swipe-to-dismiss, undo and entry animation. Scrolling to the list's end asks for the next page
 * while pages remain, and pull-to-refresh clears the list and starts again from page 1. The fields
 * lastPage, pagesCount and loadingMore are shared by the scroll callback and the task, and
 * together they keep one page request in flight at a time. The parallax header shows the animated
 * main and prepaid balances and darkens as it scrolls away. The first page-1 load also syncs
 * wallpapers, stores the screen size, starts or asks for the live wallpaper service, syncs events
 * and reports the phone operator.
 */
package com.drarivio.wallpaper.home;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.WallpaperSynchronizator;
import com.drarivio.wallpaper.account.AccountHistoryActivity;
import com.drarivio.wallpaper.account.CampaignActivity;
import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.activities.PrepaidActivity;
import com.drarivio.wallpaper.activities.PrepaidCreateActivity;
import com.drarivio.wallpaper.gcm.GcmHelper;
import com.drarivio.wallpaper.home.adapter.HomeAdapter;
import com.drarivio.wallpaper.home.model.Home;
import com.drarivio.wallpaper.home.model.HomeItem;
import com.drarivio.wallpaper.home.model.PollParams;
import com.drarivio.wallpaper.home.model.Prepaid;
import com.drarivio.wallpaper.message.MessageActivity;
import com.drarivio.wallpaper.poll.PollActivity;
import com.drarivio.wallpaper.service.DrarivioWallpaperService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;
import com.nirhart.parallaxscroll.views.ParallaxListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * One activity serves as the listener for scrolling, dismissals, item taps, header taps, the
 * no-network dialog's buttons and pull-to-refresh; the list and header listeners are attached in
 * onResume and removed in onPause.
 */
public class HomeActivity extends ActionBarActivity implements AbsListView.OnScrollListener,
                                                               OnDismissCallback,
                                                               AdapterView.OnItemClickListener,
                                                               View.OnClickListener,
                                                               DrarivioDialog.DrarivioDialogListener,
                                                               SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request codes checked in onActivityResult: a logout result for REQUEST_SETTINGS finishes
     * this screen, and a submitted poll under REQUEST_ITEM reloads the feed.
     */
    public static final int REQUEST_SETTINGS = 27;
    public static final int REQUEST_ITEM = 28;

    /**
     * Result codes that onActivityResult compares against; they are public so other screens can
     * return them.
     */
    public static final int RESULT_SETTINGS_LOGOUT = 223;
    public static final int RESULT_POLL_SUBMITTED = 224;

    private HomeAdapter adapter;
    private AlertDialog noInternetDialog;

    private ParallaxListView listView;
    private SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
    private ProgressDialog progressDialog;
    private LinearLayout mainLayout, prepaidLayout;
    private ProgressBar progressBar;
    private ImageView openMenuButton;
    private AlertDialog wallpaperDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView setWallpaper;

    private View headerForeground;
    private RelativeLayout headerLayout;

    /**
     * Total number of pages reported in the last server reply; onScroll asks for more only while
     * lastPage is below it, so before the first reply (value 0) scrolling loads nothing.
     */
    private int pagesCount;
    /**
     * Set while a page request runs, so reaching the list's end repeatedly starts at most one more
     * load; cleared in onPostExecute or when getHome finds no network.
     */
    private boolean loadingMore;
    /**
     * Last page requested or loaded, with 0 meaning nothing loaded yet, which is the only state in
     * which showProgressDialog and the empty-text branch of showNoNetwork act; the task increments
     * it before a request, replaces it with the server's page number on success and decrements it
     * on failure.
     */
    private int lastPage = 0;
    /**
     * Prepaid status from the last page-1 reply; below 1 the prepaid header opens the creation
     * screen, otherwise the prepaid screen.
     */
    public int prepaidStatus = 0;
    private int userId;
    /**
     * True until the first page-1 load has run the one-time setup; getHome also shows the blocking
     * progress dialog only while it is true.
     */
    public boolean firstRun = true;

    /**
     * Start delay, in milliseconds, handed to the list's entry animator.
     */
    private static final int INITIAL_DELAY_MILLIS = 600;
    /**
     * Elapsed milliseconds since setBalance started after which one more digit, counted from the
     * right, stops changing: the last cent digit at 300 ms, the tens of cents at 500 ms, then
     * integer digits at 900, 1100 and 1300 ms; the animation ends at 1400 ms.
     */
    private static final int DECIMAL_DOZENS_DELAY = 300;
    private static final int DECIMAL_SINGLE_DELAY = 500;
    private static final int SINGLE_DELAY = 900;
    private static final int DOZENS_DELAY = 1100;
    private static final int HUNDREDS_DELAY = 1300;
    private static final int THOUSANDS_DELAY = 1400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            getSupportActionBar().hide();
        }

        // The launching intent must carry an extras bundle, since getExtras is dereferenced at
        // once; the USER entry may be absent, and then userId stays 0 and the stored preferences
        // keep their earlier values.
        UserData user = (UserData)getIntent().getExtras().getSerializable("USER");
        SharedPreferences sharedPreferences = this.getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);

        if(user != null) {
            userId = user.getID();
            String userName = user.getName();
            String balance = user.getBalance();
            // The avatar must be non-null here because toString is called on it.
            String avatar = user.getAvatar().toString();

            // Each value is written and committed in its own editor call.
            sharedPreferences.edit().putInt(Constants.PREFERENCES_USERID, userId).commit();
            sharedPreferences.edit().putString(Constants.PREFERENCES_USERNAME, userName).commit();
            sharedPreferences.edit().putString(Constants.PREFERENCES_LASTKNOWN_BALANCE, balance).commit();
            sharedPreferences.edit().putString(Constants.PREFERENCES_AVATAR, avatar).commit();
        }

        // Arriving on the home screen resets the stored unread-message count to 0 and clears every
        // notification this app has posted.
        sharedPreferences.edit().putInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, 0).commit();

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        listView = (ParallaxListView) findViewById(R.id.home_list);
        // The header is inflated without a parent and later added to the list as its parallax
        // header; the header views below are found inside it.
        headerLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_home_header, null);
        openMenuButton = (ImageView) headerLayout.findViewById(R.id.open_home_menu);
        headerForeground = headerLayout.findViewById(R.id.header_foreground);
        mainLayout = (LinearLayout)headerLayout.findViewById(R.id.main_layout);
        prepaidLayout = (LinearLayout)headerLayout.findViewById(R.id.prepaid_layout);

        // The adapter starts empty and DistributeListTask appends each page to it.
        adapter = new HomeAdapter(getApplicationContext(), new ArrayList<HomeItem>());
        swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new SwipeDismissAdapter(adapter, this));
        // The list shows the outer animation adapter, which wraps a TimedUndoAdapter around
        // HomeAdapter; confirmed swipe dismissals reach onDismiss through this activity.
        swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new TimedUndoAdapter(adapter, this, this));
        // The list is attached before the view animator is read, so the initial delay can be set
        // on it.
        swingBottomInAnimationAdapter.setAbsListView(listView);
        assert swingBottomInAnimationAdapter.getViewAnimator() != null;
        swingBottomInAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);

        openMenuButton = (ImageView)headerLayout.findViewById(R.id.open_home_menu);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        listView.addParallaxedHeaderView(headerLayout);

        headerLayout.setEnabled(false);
        listView.setAdapter(swingBottomInAnimationAdapter);

        // Pull-to-refresh calls onRefresh, which reloads from page 1.
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_green_light);

        // lastPage is still 0 here, so this request fetches page 1.
        getHome(false);
        registerGCM();
    }

    /**
     * Registers for push messages only when Google Play services reports SUCCESS; any other status
     * shows a long toast asking the user to install Google Play.
     */
    private void registerGCM() {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if(statusCode == ConnectionResult.SUCCESS) {
            GcmHelper gcmHelper = new GcmHelper(getApplicationContext());
            gcmHelper.registerGcm();
        }
        else {
            Toast.makeText(getApplicationContext(), "Aby dostawać powiadomienia Drarivio zainstaluj aplikację Google Play!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts one page load when the device has a network connection; with refresh true the list is
     * emptied and lastPage reset to 0 first, so the task fetches page 1. Without a connection it
     * shows the no-network dialog and resets the footer spinner, the refresh spinner and
     * loadingMore, so a later scroll or retry can try again.
     */
    private void getHome(boolean refresh) {
        ServerConnector serverConnector = new ServerConnector(getApplicationContext());

        if(serverConnector.haveNetworkConnection()) {
            if(refresh) {
                adapter.clear();
                lastPage = 0;
            }

            // Together with the lastPage check inside showProgressDialog, the blocking dialog
            // appears only for the first page while setup has not yet run.
            if(firstRun) {
                showProgressDialog("Pobieranie danych..");
            }

            // A new task is created on each call because an AsyncTask instance can be executed
            // only once.
            DistributeListTask distributeListTask = new DistributeListTask();
            distributeListTask.execute();
        }
        else {
            showNoNetwork();
            loadingMore = false;
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onResume() {
        // Listeners are attached only while resumed and removed in onPause, so scrolling and taps
        // reach this activity only in the foreground.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        openMenuButton.setOnClickListener(this);
        mainLayout.setOnClickListener(this);
        prepaidLayout.setOnClickListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        listView.setOnScrollListener(null);
        listView.setOnItemClickListener(null);
        openMenuButton.setOnClickListener(null);
        mainLayout.setOnClickListener(null);
        prepaidLayout.setOnClickListener(null);
        super.onPause();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDismiss(ViewGroup listView, final int[] reverseSortedPositions) {
        for (int position : reverseSortedPositions) {
            removeItemFromPlan(position);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the tapped view's id with the menu button, the two header areas
        // and, once the wallpaper dialog exists, its continue button.
        if(v.getId() == openMenuButton.getId()) {
            showMenuDialog();
        }
        else if(v.getId() == mainLayout.getId()) {
            Intent intent = new Intent(this, AccountHistoryActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.open_next, R.anim.open_main);
        }
        else if(v.getId() == prepaidLayout.getId()) {
            Intent intent;
            // A status below 1 opens the creation screen under PREPAID_CREATE_REQUEST, whose
            // success result triggers a refresh; otherwise the prepaid screen is started with
            // request code -1, which Android treats as needing no result.
            if(prepaidStatus < 1) {
                intent = new Intent(this, PrepaidCreateActivity.class);
            }
            else {
                intent = new Intent(this, PrepaidActivity.class);
            }

            startActivityForResult(intent, prepaidStatus < 1 ? PrepaidCreateActivity.PREPAID_CREATE_REQUEST : -1);
            overridePendingTransition(R.anim.open_next, R.anim.open_main);
        }
        else if(setWallpaper != null && v.getId() == setWallpaper.getId()) {
            Intent intent = new Intent();

            // From Jelly Bean on, the intent opens the live-wallpaper preview for this app's
            // service directly; older versions get the general live-wallpaper chooser. The warning
            // dialog is dismissed afterwards.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, DrarivioWallpaperService.class));
            }
            else {
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.open_next, R.anim.open_main);
            wallpaperDialog.dismiss();
        }
    }

    /**
     * Reports the phone's network operator to the server, at most once per install: a stored flag
     * skips the call once the server has answered OK. The request runs on a background thread; an
     * empty operator string or any reply other than OK leaves the flag false, so the next call
     * tries again.
     */
    public void updateTelephonyOperator(final SharedPreferences sharedPreferences) {
        boolean isTMupdated = sharedPreferences.getBoolean(Constants.PREFERENCES_TELEPHONY_OPERATOR, false);
        if(!isTMupdated) {
            AsyncTask<Void, Void, Void> telephonyOperatorTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String telephonyOperator = manager.getNetworkOperator();

                    if (!TextUtils.isEmpty(telephonyOperator)) {
                        URL url;
                        try {
                            // Nine format placeholders match the nine arguments; user id and SDK
                            // level go through %d, the operator and manufacturer strings through
                            // %s.
                            url = new URL(String.format("%s%s%d%s%s%s%s%s%d",
                                    "http://api.wallpaper.example",
                                    "/ws/UpdateTelephonyOperator.ashx?UserId=",
                                    userId,
                                    "&operator=",
                                    telephonyOperator,
                                    "&vendor=",
                                    Build.MANUFACTURER,
                                    "&api=", Build.VERSION.SDK_INT));

                            ServerConnector serverConnector = new ServerConnector(HomeActivity.this);
                            String json = serverConnector.getJSON(url);

                            if (!TextUtils.isEmpty(json)) {
                                // The reply is trimmed before the comparison, so surrounding
                                // whitespace or a trailing newline still counts as OK.
                                if ("OK".equals(json.trim())) {
                                    sharedPreferences.edit().putBoolean(Constants.PREFERENCES_TELEPHONY_OPERATOR, true).commit();
                                }
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            };
            telephonyOperatorTask.execute();
        }
    }

    /**
     * Shows a cancelable progress dialog only while lastPage is 0; cancelling it goes through
     * dismissProgressDialog like the normal path.
     */
    public void showProgressDialog(String message) {
        if(lastPage == 0) {
            progressDialog = ProgressDialog.show(this, "", message);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, and catches the IllegalArgumentException
     * that dismiss can throw once the dialog's window is no longer attached.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.setOnCancelListener(null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void showNoNetwork() {
        // This activity is passed to create, and its onPositiveButtonClick and
        // onNegativeButtonClick handle the dialog's buttons; the dialog is kept so those methods
        // can dismiss it.
        DrarivioDialog drarivioDialog = new DrarivioDialog(this);
        noInternetDialog = drarivioDialog.create(this);
        noInternetDialog.show();

        MyApplication myApplication = MyApplication.getInstance();

        // Only when nothing has loaded yet, the empty-list text shows a connection error, and
        // tapping it retries page loading.
        if(lastPage == 0) {
            TextView emptyText = (TextView) findViewById(R.id.empty_text);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setTypeface(myApplication.roboto_regular);
            emptyText.setText("Błąd połączenia z internetem");

            emptyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHome(false);
                }
            });
        }
    }

    /**
     * If the wallpaper service is not running, the user is asked to set the live wallpaper; if it
     * is, a DRARIVIO_MESSAGE broadcast with START_WALLPAPER_SERVICE set to true is sent.
     */
    private void startDrarivioService() {
        if(!isDrarivioServiceRunning()) {
            showWallpaperWarning();
        }
        else {
            Intent intent = new Intent("DRARIVIO_MESSAGE");
            intent.putExtra("START_WALLPAPER_SERVICE", true);
            sendBroadcast(intent);
        }
    }

    /**
     * Builds the live-wallpaper prompt from a custom layout; its continue button is kept in
     * setWallpaper and the dialog in wallpaperDialog so that onClick can recognise the button and
     * close the dialog.
     */
    private void showWallpaperWarning() {
        AlertDialog.Builder wallpaperWarning = new AlertDialog.Builder(this);
        View wallpaperWarningView = LayoutInflater.from(this).inflate(R.layout.start_wallpaperservice_warning_dialog, null);

        MyApplication myApplication = MyApplication.getInstance();
        TextView title = (TextView)wallpaperWarningView.findViewById(R.id.title);
        TextView description = (TextView) wallpaperWarningView.findViewById(R.id.description);
        setWallpaper = (TextView)wallpaperWarningView.findViewById(R.id.wallpaper_warning_continue_button);

        title.setTypeface(myApplication.roboto_light);
        description.setTypeface(myApplication.roboto_regular);
        setWallpaper.setTypeface(myApplication.roboto_light);
        setWallpaper.setOnClickListener(this);

        wallpaperWarning.setView(wallpaperWarningView);
        wallpaperDialog = wallpaperWarning.create();
        wallpaperDialog.show();
    }

    /**
     * Sends the same DRARIVIO_MESSAGE broadcast with STOP_WALLPAPER_SERVICE set to true.
     */
    private void stopDrarivioService() {
        Intent intent = new Intent("DRARIVIO_MESSAGE");
        intent.putExtra("STOP_WALLPAPER_SERVICE", true);
        sendBroadcast(intent);
    }

    /**
     * Scans all running services, as Integer.MAX_VALUE sets no limit, and matches
     * DrarivioWallpaperService by its fully qualified class name.
     */
    private boolean isDrarivioServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DrarivioWallpaperService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a dismissed item from the list at once, then, if a connection exists, asks the
     * server to drop it from the plan on a background thread; when offline the item stays removed
     * locally, a toast is shown and the server is not contacted.
     */
    private void removeItemFromPlan(int position) {
        final HomeItem homeItem = adapter.getItem(position);

        // Mandatory polls cannot be removed from the plan
        if(homeItem.getType() == HomeItem.POLL && homeItem.getPoll().getType() == PollParams.PollType.Mandatory.value) {
            Toast.makeText(getApplicationContext(), "Nie można usunąć ankiety obowiązkowej", Toast.LENGTH_LONG).show();
        }
        else {
            adapter.remove(position);
            adapter.notifyDataSetChanged();

            final ServerConnector serverConnector = new ServerConnector(getApplicationContext());

            if(serverConnector.haveNetworkConnection()) {
                AsyncTask<Void, Void, String> removeTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        URL url = null;
                        try {
                            // The request names the item by user id, item type and item id.
                            url = new URL("http://api.wallpaper.example"
                                    + "/ws/RemoveFromPlan.ashx?UserId=" + userId
                                    + "&Type=" + homeItem.getType()
                                    + "&ItemId=" + homeItem.getId());
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        if(url != null) {
                            return serverConnector.getJSON(url);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(String json) {
                        // Only a campaign item whose removal the server answers with OK is also
                        // removed from the locally synchronized wallpapers.
                        if(!TextUtils.isEmpty(json) && json.trim().equals("OK") && homeItem.getType() == HomeItem.CAMPAIGN) {
                            WallpaperSynchronizator.removeCampaign(getApplicationContext(), homeItem.getId());
                        }
                    }
                };
                removeTask.execute();
            }
            else {
                Toast.makeText(getApplicationContext(), "Brak połączenia z Internetem", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The header work runs only while the header is the first visible row and a child view
        // exists.
        int position = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        if(position == 0 && v != null) {

            int headerViewHeight = headerLayout.getMeasuredHeight();
            // The header's top edge moves to zero or below as it scrolls up, so ratio is the share
            // of the header still visible: with a 400 px header and a top of -100, height is 300
            // and ratio 0.75.
            int height = headerViewHeight + v.getTop();
            final double ratio = ((double)height / headerViewHeight);
            final int finalHeaderViewHeight = headerViewHeight;
            // The colour change is posted to the UI thread; at ratio 0.75 the alpha is (int)(255 -
            // 191.25) = 63, so the overlay darkens as the header leaves the screen.
            new Thread() {
                @Override
                public void run() {
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            headerForeground.getLayoutParams().height = finalHeaderViewHeight;
                            headerForeground.setBackgroundColor(Color.argb((int) (255 - (ratio * 255)), 0, 0, 0));
                        }
                    });
                }
            }.start();
            // Below 85% visible the prepaid area stops responding, and below 60% the main area
            // does; at ratio 0.75 only the prepaid area is off. Setting the listener again makes
            // the view clickable once more.
            if(ratio < 0.85) {
                prepaidLayout.setOnClickListener(null);
                prepaidLayout.setClickable(false);
            }
            else {
                prepaidLayout.setOnClickListener(this);
            }

            if(ratio < 0.6) {
                mainLayout.setOnClickListener(null);
                mainLayout.setClickable(false);
            }
            else {
                mainLayout.setOnClickListener(this);
            }

            // Pull-to-refresh is enabled only when the header is fully visible, that is when its
            // top is exactly 0.
            if(ratio == 1) {
                swipeRefreshLayout.setEnabled(true);
            }
            else {
                swipeRefreshLayout.setEnabled(false);
            }
        }

        // A new page is loaded when the last visible row reaches the total count, no load is
        // running and pages remain: first 3 plus 5 visible against a total of 8 triggers it.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if((lastInScreen == totalItemCount) && (!loadingMore) && (lastPage < pagesCount)) {
            progressBar.setVisibility(View.VISIBLE);
            loadingMore = true;
            getHome(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions that yield no item are ignored.
        HomeItem homeItem = (HomeItem)parent.getItemAtPosition(position);

        if(homeItem != null) {
            Intent intent = null;

            // The item type selects the detail screen; campaigns also pass the campaign object,
            // and any other type leaves the intent null so nothing opens.
            switch(homeItem.getType()) {
                case HomeItem.CAMPAIGN: {
                    intent = new Intent(this, CampaignActivity.class);
                    intent.putExtra("CAMPAIGN", homeItem.getCampaign());
                } break;
                case HomeItem.MESSAGE: {
                    intent = new Intent(this, MessageActivity.class);
                } break;
                case HomeItem.POLL: {
                    intent = new Intent(this, PollActivity.class);
                } break;
            }

            if(intent != null) {
                intent.putExtra("ID", homeItem.getId());
                // Started under REQUEST_ITEM, so a submitted poll returns RESULT_POLL_SUBMITTED
                // and reloads the feed.
                startActivityForResult(intent, REQUEST_ITEM);
                overridePendingTransition(R.anim.open_next, R.anim.open_main);
            }
        }
    }

    private void showMenuDialog() {
        // Any menu fragment already tagged dialog is removed first, so only one menu is shown.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The menu is the screen size minus 40 dp on each axis and another 20 dp in height:
        // 1080x1920 px at density 3 gives 960 by 1740.
        DialogFragment newFragment = HomeMenuDialogFragment.newInstance(
                displaymetrics.widthPixels - (int) (40 * displaymetrics.density),
                (displaymetrics.heightPixels - (int) (40 * displaymetrics.density)) - (int)(20 * displaymetrics.density));
        newFragment.show(ft, "dialog");
        newFragment.setCancelable(true);
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(R.anim.open_next, R.anim.open_main);
        super.onDestroy();
    }

    /**
     * Reads the system status bar height dimension in pixels, returning 0 when the resource is not
     * found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int convertDipToPixels(float dips) {
        // Adding 0.5 before the cast rounds half up: 11 dp at density 1.5 is 16.5 + 0.5, giving 17
        // px.
        return (int) (getResources().getDisplayMetrics().density * dips + 0.5f);
    }

    // Shows random digits that settle on the real balance from the rightmost digit leftwards
    public void setBalance(final TextView textView, final double balance) {
        // The animation runs on its own thread and posts each frame to the UI thread. The balance
        // becomes whole cents split into digits, most significant first, with at least three
        // digits so there are always two decimals and one integer digit: 12.34 becomes 1234 and
        // [1, 2, 3, 4], and 0.05 becomes [0, 0, 5], shown as 0,05.
        new Thread() {
            @Override
            public void run() {
                int cents = (int) Math.round(balance * 100);
                int digits = getNumberDigits(cents);

                if(digits < 3)
                    digits = 3;

                int balanceDigits[] = new int[digits];
                for(int i = 0; i < digits; i++) {
                    balanceDigits[i] = (cents / (int)Math.pow(10, (digits - i - 1))) % 10;
                }

                final long startTime = new Date().getTime();

                // About every 30 ms a frame is drawn, until 1400 ms have passed since the start.
                while(true) {
                    Random r = new Random();
                    int randomDigits[] = new int[digits];

                    for(int i = digits - 1; i >= 0; i--) {
                        randomDigits[i] = r.nextInt(10);
                    }

                    int generateCount = 0;

                    // generateCount is the number of leading digits still random, and it drops as
                    // time passes; a negative value acts like 0. For 12.34 it is 4 below 300 ms, 2
                    // at 600 ms, which shows random integer digits and ,34, and 1 at 1000 ms,
                    // which shows a random digit before 2,34.
                    long now = new Date().getTime();
                    if(now - startTime < DECIMAL_DOZENS_DELAY)
                        generateCount = digits;
                    else if(now - startTime < DECIMAL_SINGLE_DELAY)
                        generateCount = digits - 1;
                    else if(now - startTime < SINGLE_DELAY)
                        generateCount = digits - 2;
                    else if(now - startTime < DOZENS_DELAY)
                        generateCount = digits - 3;
                    else if(now - startTime < HUNDREDS_DELAY)
                        generateCount = digits - 4;
                    else if(now - startTime < THOUSANDS_DELAY)
                        generateCount = digits - 5;

                    final StringBuilder sb = new StringBuilder();
                    // Integer digits are those more than two places from the right, and a comma
                    // separates them from the two cent digits.
                    for(int i = 0; i < digits; i++) {
                        if(digits - i > 2) {
                            if(generateCount - i > 0)
                                sb.append(randomDigits[i]);
                            else
                                sb.append(balanceDigits[i]);
                        }
                    }

                    sb.append(",");
                    // The tens-of-cents digit stays random while fewer than two digits have
                    // settled, and the last digit only while none has.
                    if(digits - generateCount < 2)
                        sb.append(randomDigits[digits-2]);
                    else
                        sb.append(balanceDigits[digits-2]);

                    if(digits - generateCount < 1)
                        sb.append(randomDigits[digits-1]);
                    else
                        sb.append(balanceDigits[digits-1]);

                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(sb.toString());
                        }
                    });

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(new Date().getTime() - startTime >= THOUSANDS_DELAY)
                        break;
                }
            }
        }.start();
    }

    /**
     * Counts decimal digits for non-negative values up to six: 0 to 9 gives 1, 1234 gives 4, and
     * anything from 100000 up gives 6.
     */
    private static int getNumberDigits(int n) {
        if(n < 100 ) {
            return n < 10 ? 1 : 2;
        }

        return n < 1000 ? 3 : n < 10000 ? 4 : n < 100000 ? 5 : 6;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A logout from settings closes this screen; a submitted poll or a newly created prepaid
        // account reloads the feed from page 1 through onRefresh.
        if(requestCode == REQUEST_SETTINGS && resultCode == RESULT_SETTINGS_LOGOUT) {
            finish();
        }
        else if(requestCode == REQUEST_ITEM && resultCode == RESULT_POLL_SUBMITTED) {
            onRefresh();
        }
        else if(requestCode == PrepaidCreateActivity.PREPAID_CREATE_REQUEST && resultCode == PrepaidCreateActivity.PREPAID_CREATE_RESULT_OK) {
            onRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPositiveButtonClick() {
        noInternetDialog.dismiss();
        getHome(false);
    }

    @Override
    public void onNegativeButtonClick() {
        noInternetDialog.dismiss();
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        getHome(true);
    }

    /**
     * Loads one page of the home feed and merges it into the list; only page 1 updates the header
     * and runs the first-run setup.
     */
    private class DistributeListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // lastPage is incremented before use, so after a reset to 0 the request asks for page
            // 1, and after page 2 it asks for page 3.
            loadingMore = true;
            Context applicationContext = getApplicationContext();
            ServerConnector serverConnector = new ServerConnector(applicationContext);

            URL url = null;
            try {
                String urlStr = String.format("%s%s%d%s%d",
                                "http://api.wallpaper.example",
                                "/ws/Home.ashx?UserId=",
                                userId,
                                "&page=",
                                ++lastPage);

                url = new URL(urlStr);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if(url != null) {
                return serverConnector.getJSON(url);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if(!TextUtils.isEmpty(s)) {
                MyApplication application;
                Gson gson = new Gson();
                Home home = gson.fromJson(s, Home.class);

                pagesCount = home.getHomeItems().getTotalPages();
                lastPage = home.getHomeItems().getPage();

                for(HomeItem homeItem : home.getHomeItems().getItems()) {
                    adapter.add(homeItem);
                }

                // Header text, fonts, the animated main balance, the empty message and prepaid
                // details are refreshed only when page 1 arrives, which includes each
                // pull-to-refresh.
                if(lastPage == 1) {
                    application = MyApplication.getInstance();
                    TextView emptyText = (TextView) findViewById(R.id.empty_text);
                    emptyText.setVisibility(View.GONE);
                    emptyText.setOnClickListener(null);

                    TextView mainBalanceUnitTv = (TextView)headerLayout.findViewById(R.id.main_balance_unit_tv);
                    TextView prepaidBalanceHeaderTv = (TextView)headerLayout.findViewById(R.id.prepaid_balance_header_tv);
                    TextView prepaidBalanceUnitTv = (TextView)headerLayout.findViewById(R.id.prepaid_balance_unit_tv);
                    TextView titleTv = (TextView)headerLayout.findViewById(R.id.title);

                    titleTv.setTypeface(application.roboto_regular);
                    mainBalanceUnitTv.setText("PLN");
                    prepaidBalanceHeaderTv.setText("PREPAID");
                    prepaidBalanceUnitTv.setText("PLN");

                    mainBalanceUnitTv.setTypeface(application.roboto_regular);
                    prepaidBalanceHeaderTv.setTypeface(application.roboto_regular);
                    prepaidBalanceUnitTv.setTypeface(application.roboto_regular);

                    TextView mainBalanceTv = ((TextView) mainLayout.findViewById(R.id.main_balance_tv));
                    mainBalanceTv.setTypeface(application.arial_bold);
                    setBalance(mainBalanceTv, home.getBalance());

                    // One-time setup: wallpapers are synchronized for this user at the screen's
                    // pixel size, that size is stored, the wallpaper service is started or
                    // requested, events are synced and the operator is reported; clearing firstRun
                    // keeps later refreshes from repeating it.
                    if(firstRun) {
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                        SharedPreferences sharedPreferences = HomeActivity.this.getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
                        WallpaperSynchronizator.synchronizeWallpapers(HomeActivity.this.getApplicationContext(),
                                userId,
                                displaymetrics.widthPixels,
                                displaymetrics.heightPixels);

                        sharedPreferences.edit().putInt(Constants.PREFERENCES_WIDTH, displaymetrics.widthPixels).commit();
                        sharedPreferences.edit().putInt(Constants.PREFERENCES_HEIGHT, displaymetrics.heightPixels).commit();
                        startDrarivioService();
                        firstRun = false;

                        ServerConnector serverConnector = new ServerConnector(getApplicationContext());
                        serverConnector.synchronizeEvents();

                        updateTelephonyOperator(sharedPreferences);
                    }

                    // An empty first page shows the no-items message in place of the list.
                    if (home.getHomeItems().getItems().size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText("Brak elementów");
                        emptyText.setTypeface(application.roboto_regular);
                    }

                    Prepaid prepaid = home.getPrepaid();

                    // A missing prepaid object leaves prepaidStatus unchanged; a status above 0
                    // animates the prepaid balance, and otherwise 0 is shown as 0,00.
                    if(prepaid != null) {
                        prepaidStatus = prepaid.getStatus();
                        TextView prepaidBalanceTv = (TextView)prepaidLayout.findViewById(R.id.prepaid_balance_tv);
                        prepaidBalanceTv.setTypeface(application.arial_bold);

                        if(prepaidStatus > 0) {
                            setBalance(prepaidBalanceTv, prepaid.getBalance());
                        }
                        else {
                            setBalance(prepaidBalanceTv, 0);
                        }
                    }
                }

                // The list is notified once after the whole page has been added.
                adapter.notifyDataSetChanged();
            }
            else {
                // the page was not loaded, so the next load asks for it again
                lastPage--;
            }

            // These resets run after both success and failure, so the footer spinner, the progress
            // dialog, the loading guard and the refresh spinner are always cleared.
            progressBar.setVisibility(View.GONE);
            dismissProgressDialog();
            loadingMore = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
