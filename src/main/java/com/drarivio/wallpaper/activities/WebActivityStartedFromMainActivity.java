/*
 * Displays a landing page from the LANDING_PAGE string extra of its intent in a JavaScript-enabled
 * WebView below a restyled action bar titled in onCreate. setWebView checks the network first:
 * with none, a DrarivioDialog is shown, and its positive-button callback calls setWebView again.
 * Otherwise a cancelable progress dialog stays up until the page-finished, error or cancel path
 * closes it. URLs starting with "intent" are parsed into Android intents and started only if some
 * activity can handle them. The back key steps through WebView history before the activity closes
 * with a custom animation.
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

public class WebActivityStartedFromMainActivity extends ActionBarActivity  implements DrarivioDialog.DrarivioDialogListener {

    /**
     * Assigned only in showNoNetwork and used by both dialog button callbacks to close the dialog.
     */
    private AlertDialog noInternetDialog;
    /**
     * Each showProgressDialog call replaces it, so only the latest dialog is closed by
     * dismissProgressDialog.
     */
    private ProgressDialog progress;
    /**
     * Null until a non-empty landing URL is loaded; onKeyDown checks this before using history.
     */
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        MyApplication application = MyApplication.getInstance();
        // Finds the platform action bar title view by name; if the id is missing or the view is
        // not found, the null check below skips styling.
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
        // An indeterminate dialog with an empty title that the user may cancel if the page never
        // finishes loading.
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
     * Reached possibly several times per load (finish, error, cancel); the checks make repeat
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
     * Called from onCreate and again on every retry from onPositiveButtonClick, so each call shows
     * a new progress dialog and reconfigures the WebView.
     */
    protected void setWebView(){
        ServerConnector serverConnector = new ServerConnector(getApplicationContext());
        if(serverConnector.haveNetworkConnection()) {
            showProgressDialog("Wczytuję kampanię..");
            Intent intent = getIntent();
            String url = intent.getStringExtra("LANDING_PAGE");
            // If the extra is missing or empty nothing loads, and the progress dialog already
            // shown remains until cancelled.
            if(url != null && url.length()>0) {
                if(url.contains("coupons.example")) {
                    SharedPreferences settings = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    int userid = settings.getInt(Constants.PREFERENCES_USERID, -1);
                    // Adds the literal userId= and the stored id straight onto the URL, e.g.
                    // "...?ref=a&" with id 42 gives "...?ref=a&userId=42"; without a stored id the
                    // value is -1.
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
                                // A malformed URI throws URISyntaxException and drops to the
                                // default handling below.
                                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // With the explicit component and selector removed and the
                                // browsable category required, only the URI's action, data and
                                // categories decide which activity matches.
                                intent.setComponent(null);
                                intent.setSelector(null);
                                // No matches means no activity can take the intent, and starting
                                // it would throw ActivityNotFoundException, so nothing is
                                // launched.
                                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                boolean isIntentSafe = list.size() > 0;
                                if (isIntentSafe) {
                                    startActivity(intent);
                                }
                                // True is returned either way so the WebView never tries to load
                                // the intent URI as a page.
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
        // Back goes to the previous page while history exists; after that, default key handling
        // reaches onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView!=null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must come after super.onBackPressed so this animation applies to the finishing activity.
        overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate finishes with the same transition as the back key.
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
    public void onNegativeButtonClick() {
        // Just closes the dialog, leaving the activity open with an empty WebView.
        noInternetDialog.dismiss();
    }
}
