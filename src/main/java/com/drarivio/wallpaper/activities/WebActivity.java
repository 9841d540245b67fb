/*
 * Displays a landing page, taken from the LANDING_PAGE string extra of the launching intent, in a
 * JavaScript-enabled WebView under a restyled action bar. onCreate styles the bar and then calls
 * setWebView, which checks the network first. Without a network it shows a DrarivioDialog, and the
 * positive-button callback runs setWebView again. With a network, a cancelable progress dialog is
 * shown before the load and is closed by the page-finished, error or cancel paths. URLs beginning
 * with "intent" are turned into Android intents and launched only when some activity matches them,
 * and the back key walks the WebView history before leaving with a closing animation.
 */
package com.drarivio.wallpaper.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;

import java.net.URISyntaxException;
import java.util.List;

public class WebActivity extends ActionBarActivity implements DrarivioDialog.DrarivioDialogListener {

    /**
     * Kept so the dialog listener callbacks can dismiss the dialog built in showNoNetwork; it is
     * set only on the no-network path.
     */
    private AlertDialog noInternetDialog;
    /**
     * Replaced on each showProgressDialog call, so dismissProgressDialog only ever closes the most
     * recent dialog.
     */
    private ProgressDialog progress;
    /**
     * Stays null until a non-empty landing URL is loaded, which is why onKeyDown checks it before
     * touching the history.
     */
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        MyApplication application = MyApplication.getInstance();
        // Looks up the platform's own action bar title view by name; when that id is absent or the
        // view is not found, findViewById returns null and the styling is skipped.
        int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
        if (actionbarTextView != null) {
            actionbarTextView.setTextColor(getResources().getColor(R.color.White));
            actionbarTextView.setTypeface(application.roboto_bold);
            actionbarTextView.setTextSize(17);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("KAMPANIA");
        setWebView();
    }
    private void showNoNetwork(){
        DrarivioDialog dialog = new DrarivioDialog(this);
        noInternetDialog = dialog.create(this);
        noInternetDialog.show();
    }
    private void showProgressDialog(String text){
        // Indeterminate dialog with an empty title; being cancelable lets the user close it if the
        // page never finishes.
        progress = ProgressDialog.show(this, "", text,true);
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissProgressDialog();
            }
        });
    }
    /**
     * Can be reached several times for one load (finish, error, cancel), so the guards make later
     * calls do nothing.
     */
    private void dismissProgressDialog(){
        if(progress != null){
            if(progress.isShowing()){
                progress.dismiss();
                progress.setOnCancelListener(null);
            }
        }
    }
    /**
     * Runs from onCreate and again on each retry from onPositiveButtonClick, each time showing a
     * new progress dialog and setting up the WebView again.
     */
    protected void setWebView(){
        ServerConnector serverConnector = new ServerConnector(getApplicationContext());
        if(serverConnector.haveNetworkConnection()) {
            showProgressDialog("Wczytuję kampanię..");
            Intent intent = getIntent();
            String url = intent.getStringExtra("LANDING_PAGE");
            // With a missing or empty extra nothing is loaded, and the progress dialog shown above
            // stays until the user cancels it.
            if(url != null && url.length()>0) {
                if(url.contains("coupons.example")) {
                    SharedPreferences settings = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    int userid = settings.getInt(Constants.PREFERENCES_USERID, -1);
                    // Appends the literal userId= and the stored id directly with no separator
                    // added, e.g. "...?ref=a&" with id 42 becomes "...?ref=a&userId=42"; an unset
                    // preference gives userId=-1.
                    url = String.format("%s%s%d", url, "userId=", userid);
                }
                webView = (WebView) findViewById(R.id.webview);
                WebSettings webSetting = webView.getSettings();
                webSetting.setJavaScriptEnabled(true);
                webView.loadUrl(url);
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        dismissProgressDialog();
                    }
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                        dismissProgressDialog();
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.startsWith("intent")) {
                            try {
                                // A malformed intent URI throws here and falls through to the
                                // default handling at the end.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // Clearing the explicit component and selector and requiring the
                                // browsable category means matching goes only by the URI's action,
                                // data and categories.
                                intent.setComponent(null);
                                intent.setSelector(null);
                                // An empty match list means no activity accepts the intent, and
                                // startActivity would throw ActivityNotFoundException, so the
                                // launch is skipped.
                                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                boolean isIntentSafe = list.size() > 0;
                                if (isIntentSafe) {
                                    startActivity(intent);
                                }
                                // Returning true whether or not anything was launched stops the
                                // WebView from trying to load the intent URI itself.
                                return true;
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
            }
        }else{
            showNoNetwork();
        }
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through page history; once there is none, default key handling leads to
        // onBackPressed and its closing animation.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView!=null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Placed after super.onBackPressed so this transition replaces the default one for the
        // finishing activity.
        overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the activity with the same transition as
            // back.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.close_next, R.anim.close_main);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onPositiveButtonClick() {
        noInternetDialog.dismiss();
        setWebView();
    }
    /**
     * Only closes the dialog; the activity stays open with an empty WebView.
     */
    public void onNegativeButtonClick() {
        noInternetDialog.dismiss();
    }
}
