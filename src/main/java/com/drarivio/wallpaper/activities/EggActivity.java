/*
 * Shows a fixed web page in the layout's WebView behind a loading dialog. onCreate calls
 * getCurrentCampaignAndStartWebView, which either shows progress and loads the page with
 * JavaScript enabled, or shows a custom no-network dialog whose retry button repeats the check.
 * The WebViewClient dismisses the progress dialog when the page finishes or fails. The back key
 * walks the WebView history before leaving the screen.
 */
package com.drarivio.wallpaper.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;

public class EggActivity extends ActionBarActivity {
	
	private WebView webView;
	private ProgressDialog progress;
	/**
	 * Keeps at most one no-network dialog open; both of its buttons clear the flag.
	 */
	private boolean isShowNoNetworkDialogDisplayed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getCurrentCampaignAndStartWebView();
	}
	
	private void getCurrentCampaignAndStartWebView() {
		final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Rozkminiam co Ci pokazać..");
			setWebView("http://api-host.example/tests/egg.html");
		} else {
			showNoNetwork();
		}
	}
	
	private void showProgressDialog(String string) {
		// This overload makes the dialog non-cancelable, so only a page finish, a load error or
		// onDestroy removes it.
		progress = ProgressDialog.show(this, "", string, true);
	}
	
	private void dismissProgressDialog() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
	private void showNoNetwork() {
		if (!isShowNoNetworkDialogDisplayed) {
			isShowNoNetworkDialogDisplayed = true;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			dialog.setContentView(R.layout.no_network_dialog);

			TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					isShowNoNetworkDialogDisplayed = false;
				}
			});
			
			TextView retry = (TextView) dialog.findViewById(R.id.ok);
			retry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The flag is cleared before retrying so that, if the device is still offline,
					// showNoNetwork can open a fresh dialog.
					isShowNoNetworkDialogDisplayed = false;
					getCurrentCampaignAndStartWebView();
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}
	}
	
	
	
	protected void setWebView(String url) {
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(url);
		// Both callbacks dismiss the progress dialog, so it closes whether the load succeeds or
		// fails.
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dismissProgressDialog();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // webView stays null when onCreate found no network, hence the null check before using its
	    // history.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		dismissProgressDialog();
		super.onDestroy();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.close_next, R.anim.close_main);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
