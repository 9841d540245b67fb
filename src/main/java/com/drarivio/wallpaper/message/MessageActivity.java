/*
 * Displays one message. When the intent carries a Message under "NEWS" it is rendered directly;
 * otherwise the message is downloaded using the "ID" extra and the user id stored in shared
 * preferences. The download runs on an AsyncTask that fetches JSON through ServerConnector, maps
 * it with Gson and passes it to the same renderer, with a progress dialog shown until it finishes.
 * Without a network, a DrarivioDialog appears and the empty text becomes a tap-to-retry target.
 * Both retry routes reuse the userId field, and the dialog's buttons call back through
 * DrarivioDialogListener.
 */
package com.drarivio.wallpaper.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class MessageActivity extends ActionBarActivity implements DrarivioDialog.DrarivioDialogListener {
	
	/**
	 * Image URLs are built as this prefix, then the message ID, then the suffix below; see
	 * showMessage(Message).
	 */
	private static final String IMAGE_URI_PREFIX = "http://api.example/gfx/messages/";
	private static final String IMAGE_URI_SUFIX = ".jpg";
	
	private ProgressDialog progressDialog;
	private AlertDialog noInternetDialog;
	/**
	 * Read in showMessage() from preferences, -1 when absent, and reused by the empty-text retry
	 * click and the dialog's positive button.
	 */
	private int userId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication flApp = MyApplication.getInstance();
		
	    // Looks up the platform's action bar title view by resource name; when no such view is
	    // found, the styling below is skipped.
	    int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
	    TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
	    if (actionbarTextView != null) {
	      	actionbarTextView.setTextColor(getResources().getColor(R.color.White));
	      	actionbarTextView.setTypeface(flApp.roboto_bold);
	      	actionbarTextView.setTextSize(17);
	    }
	    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle("WIADOMOŚĆ");

		setContentView(R.layout.message_activity);
			
		boolean fromNotification = getIntent().getBooleanExtra("FROM_NOTIFICATION", false);
		// When opened from a notification, the home icon is hidden, Up is enabled after the three
		// calls, and the stored count is lowered by one, e.g. 3 is saved as 2.
		if (fromNotification) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		int count = preferences.getInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, --count).commit();
		}

		showMessage();
	}
	
	/**
	 * A serialized Message in the "NEWS" extra is shown without any network use; only when it is
	 * absent is the message fetched from the server.
	 */
	private void showMessage() {
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		userId = prefs.getInt(Constants.PREFERENCES_USERID, -1);
		
		Bundle extras = getIntent().getExtras();
		Message news = (Message) extras.getSerializable("NEWS");
		
		if (news != null)
			{
				showMessage(news);
			}
		else
			{
				getMessage(userId);
			}
	}
	
	/**
	 * Switches from the empty text to the message layout, clearing any retry listener left by
	 * showNoNetwork, then fills in the date, the title and the description rendered as HTML.
	 */
	private void showMessage(Message n) {
		MyApplication flApp = MyApplication.getInstance();
		
		ScrollView layout = (ScrollView) findViewById(R.id.message_layout);
		layout.setVisibility(View.VISIBLE);
		TextView empty = (TextView) findViewById(R.id.empty_text);
		empty.setVisibility(View.GONE);
		empty.setOnClickListener(null);
		empty.setTypeface(flApp.roboto_regular);
		
		TextView messageDate = (TextView) findViewById(R.id.message_activity_date_tv);
		TextView messageTitle = (TextView) findViewById(R.id.message_activity_title_tv);
		TextView messageText = (TextView) findViewById(R.id.message_activity_text_tv);
		ImageView messageImage = (ImageView) findViewById(R.id.message_activity_image_iv);
		
		messageTitle.setTypeface(flApp.roboto_light);
		messageDate.setTypeface(flApp.roboto_light);
		messageText.setTypeface(flApp.roboto_regular);
		
		messageDate.setText(n.getDate());
		messageTitle.setText(n.getTitle());
		messageText.setText(Html.fromHtml(n.getDescription()));
		
		// The image URL is prefix + ID + ".jpg", so ID 15 gives ".../gfx/messages/15.jpg". Without
		// an image, the ImageView keeps whatever the layout gives it.
		if (n.getHasImage()) {
			ImageLoader imgLoader = ImageLoader.getInstance();
		    StringBuilder sb = new StringBuilder(IMAGE_URI_PREFIX).append(n.getID())
			            .append(IMAGE_URI_SUFIX);
			imgLoader.displayImage(sb.toString(), messageImage);
		}

		// Lets links inside the HTML description respond to taps.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	/**
	 * Plays the closing animation pair after the default back handling has finished the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.close_next, R.anim.close_main);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Up is handled like back: the activity finishes and plays the same closing animations.
	    case android.R.id.home:
	        finish();
			overridePendingTransition(R.anim.close_next, R.anim.close_main);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * The message id comes from the "ID" extra and is -1 when absent. The user id is passed in by
	 * the caller, which is always the userId field.
	 */
	private void getMessage(int userId) {
		long messageId = getIntent().getLongExtra("ID", -1);
		final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Pobieranie wiadomości..");
			// Create URL
			URL getNewsUrl = null;
			try {
				// The id is appended after formatting. For user 42 and message 7 the path is
				// /ws/MessageItem.ashx?UserId=42&ID=7 on the API host.
				getNewsUrl = new URL(String.format("%s%s%d%s", "http://api.example",
						"/ws/MessageItem.ashx?UserId=", userId, "&ID=") + messageId);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// The URL is null only when construction threw; in that case a toast replaces the
			// request.
			if (getNewsUrl != null) {
				AsyncTask<URL, Void, String> messageTask = new AsyncTask<URL, Void, String>() {
					@Override
					protected String doInBackground(URL... params) {
						return serverConnector.getJSON(params[0]);
					}
			
					@Override
					protected void onPostExecute(String result) {
						Gson gson = new Gson();
						
						Message message;
						
						// A null or empty response, or JSON that Gson maps to null, ends in the
						// same long toast. In every case the progress dialog is dismissed
						// afterwards.
						if (result != null && !"".equals(result)) {
							message = gson.fromJson(result, Message.class);
							if (message != null)
								showMessage(message);
							else
								Toast.makeText(
										MessageActivity.this,
										"Nie udało się pobrać wiadomości. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix",
										Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									MessageActivity.this,
									"Nie udało się pobrać wiadomości. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix",
									Toast.LENGTH_LONG).show();
						}
						dismissProgressDialog();
					}
				};
				messageTask.execute(getNewsUrl, null, null);
			} else {
				Toast.makeText(
						this,
						"Nie udało się pobrać wiadomości. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix",
						Toast.LENGTH_LONG).show();
			}
		} else {
			showNoNetwork();
		}
	}
	
	/**
	 * The dialog can be cancelled with back, which only dismisses it. The running AsyncTask still
	 * completes and renders its result.
	 */
	public void showProgressDialog(String info) {
		progressDialog = ProgressDialog.show(this, "", info);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Does nothing when no dialog exists or it is already hidden, so both the cancel path and
	 * onPostExecute can call it. An IllegalArgumentException thrown by dismiss, as Android does
	 * when the dialog's window is no longer attached, is caught and printed.
	 */
	public void dismissProgressDialog() {
		try {
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog.setOnCancelListener(null);
			}
		} catch (IllegalArgumentException e) {
			// TODO: handle that exception somehow
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the no-internet dialog, which reports back through this activity's listener methods.
	 * It then swaps the message layout for the empty text, and a tap on that text retries the
	 * download with the stored userId.
	 */
	private void showNoNetwork() {
		DrarivioDialog builder = new DrarivioDialog(this);
		noInternetDialog = builder.create(this);
		noInternetDialog.show();
		
		ScrollView layout = (ScrollView) findViewById(R.id.message_layout);
		layout.setVisibility(View.GONE);
		TextView empty = (TextView) findViewById(R.id.empty_text);
		empty.setVisibility(View.VISIBLE);
		empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMessage(userId);
			}
		});
	}

	/**
	 * Positive button of the no-internet dialog: closes it and retries the download. The field is
	 * set in showNoNetwork, which is where this dialog is created.
	 */
	@Override
	public void onPositiveButtonClick() {
			noInternetDialog.dismiss();
			getMessage(userId);
	}
	
	@Override
	public void onNegativeButtonClick() {
		noInternetDialog.dismiss();
	}
}
