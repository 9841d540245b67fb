/*
 * Lets a user send a message with a subject and body to the server. A tap on submit, live only
 * between onResume and onPause, runs postMessage. postMessage checks the two fields and then
 * either shows a DrarivioDialog when offline or sends a URL with the stored user ID and
 * URL-encoded texts on an AsyncTask. The activity is that dialog's listener: the positive button
 * retries postMessage and the negative one closes it. An "OK" reply sets RESULT_OK and finishes.
 * Back and up both play the same close animation pair.
 */
package com.drarivio.wallpaper.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ContactActivity extends ActionBarActivity implements View.OnClickListener, DrarivioDialog.DrarivioDialogListener{
	
	private EditText subject;
	private EditText message;
	private Button submit;
	private ProgressDialog progress;
	/**
	 * Set only by showNoNetwork; both dialog button callbacks dismiss it, so they depend on
	 * showNoNetwork having run first.
	 */
	private AlertDialog noInternetDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity);
		
		//cal MyApplication class
		MyApplication application = MyApplication.getInstance();
		
		//custom title action bar
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		// Same runtime lookup of the platform title view; when it is null, only the setTitle call
		// below applies.
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("KONTAKT");
		
		TextView textFirst = (TextView) findViewById(R.id.contact_text_first);
		TextView textSecond = (TextView) findViewById(R.id.contact_text_second);
		TextView textThirdBolded = (TextView) findViewById(R.id.contact_text_third_bolded);
		TextView textFourth = (TextView) findViewById(R.id.contact_text_fourth);
		TextView textFifthBolded = (TextView) findViewById(R.id.contact_text_fifth_bolded);
		TextView textSixth = (TextView) findViewById(R.id.contact_text_sixth);
		subject = (EditText) findViewById(R.id.contact_activity_subject_et);
		message = (EditText) findViewById(R.id.contact_activity_message_et);
		submit = (Button) findViewById(R.id.contact_activity_send_btn);
		
		//set fonts
		textFirst.setTypeface(application.roboto_regular);
		textSecond.setTypeface(application.roboto_regular);
		textThirdBolded.setTypeface(application.roboto_bold);
		textFourth.setTypeface(application.roboto_regular);
		textFifthBolded.setTypeface(application.roboto_bold);
		textSixth.setTypeface(application.roboto_regular);
		subject.setTypeface(application.roboto_light);
		message.setTypeface(application.roboto_light);
		submit.setTypeface(application.roboto_light);
		
	}
	
	/**
	 * Validation stops at the first empty field, so only one error shows at a time. Example: with
	 * both fields empty, only the subject gets an error and focus.
	 */
	protected void postMessage() {
		final String subject_text = subject.getText().toString();
		final String message_text = message.getText().toString();
		if (TextUtils.isEmpty(subject_text)) {
			subject.setError("Musisz podać tytuł wiadomości");
			subject.requestFocus();
		} else if (TextUtils.isEmpty(message_text)) {
			message.setError("Nie możesz wysłać wiadomości bez treści");
			message.requestFocus();			
		} else {
			final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
			if (serverConnector.haveNetworkConnection()) {
				showProgressDialog("Wysyłanie..");
				
				URL url = null;
				try {
					SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
					// URLEncoder form-encodes the texts with UTF-8, so "Hi & bye" becomes
					// "Hi+%26+bye" and cannot split the query. A missing stored ID is sent as
					// UserId=0, since no check is made here.
					url = new URL(String.format("%s%s%d%s%s%s%s", 
							"http://api-host.example", 
							"/ws/UserMessage.ashx?UserId=", prefs.getInt(Constants.PREFERENCES_USERID, 0),
							"&Subject=", URLEncoder.encode(subject_text, "utf-8"), "&Description=", URLEncoder.encode(message_text, "utf-8")));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (url != null) {
					AsyncTask<URL, Void, String> task = new AsyncTask<URL, Void, String>(){

						@Override
						protected String doInBackground(URL... params) {
							return serverConnector.getJSON(params[0]);
						}
						@Override
						protected void onPostExecute(String json) {			
							// A null or empty reply is treated the same as a non-OK reply.
							if (json != null && !"".equals(json)) {
								if ("OK".equals(json.trim())){
									Toast.makeText(ContactActivity.this, "Wiadomość została wysłana pomyślnie", Toast.LENGTH_LONG).show();
									dismissProgressDialog();
									Intent intent = new Intent();
									// The empty Intent with RESULT_OK tells an activity that
									// started this one for a result that the message was sent.
									setResult(RESULT_OK, intent);
									finish();
								} else {
									Toast.makeText(ContactActivity.this, "Nie udało się wysłać wiadomości. Spróbuj ponownie lub skontaktuj się z działem Pomocy Drarivio", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(ContactActivity.this, "Nie udało się wysłać wiadomości. Spróbuj ponownie lub skontaktuj się z działem Pomocy Drarivio", Toast.LENGTH_LONG).show();
							}
							// Runs on every reply path and does nothing if the OK branch already
							// dismissed the dialog.
							dismissProgressDialog();
						}
					};
					// The params array gets three elements, but doInBackground reads only
					// params[0].
					task.execute(url, null, null);
				} else {
					Toast.makeText(ContactActivity.this, "Nie udało się wysłać wiadomości. Spróbuj ponownie lub skontaktuj się z działem Pomocy Drarivio", Toast.LENGTH_LONG).show();
					dismissProgressDialog();
				}
			} else {
				showNoNetwork();
			}
		}
	}
	
	private void showProgressDialog(String string) {
		progress = ProgressDialog.show(this, "", string, true);
		progress.setCancelable(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissProgressDialog();
			}
		});
	}
	
	private void dismissProgressDialog() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress.setOnCancelListener(null);
		}
	}
	
	/**
	 * Each call builds a new dialog and overwrites noInternetDialog, so the button callbacks act
	 * on the most recent one.
	 */
	private void showNoNetwork() {
		DrarivioDialog dialog = new DrarivioDialog(this);
		noInternetDialog = dialog.create(this);
		noInternetDialog.show();
	}

	@Override
	protected void onResume() {
		submit.setOnClickListener(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		submit.setOnClickListener(null);
		super.onPause();
	}
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Calling this after super.onBackPressed applies the close animations to the finishing
    	// transition.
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

	@Override
	public void onClick(View arg0) {
		postMessage();
	}

	@Override
	public void onPositiveButtonClick() {
		noInternetDialog.dismiss();
		// Retrying reruns the full validation and network check; if the device is still offline, a
		// new no-network dialog is shown.
		postMessage();
	}

	@Override
	public void onNegativeButtonClick() {
		noInternetDialog.dismiss();
	}
}
