/*
 * Lets a signed-in user change their password. A tap on submit runs resetPassword, which checks
 * the three fields and passes the old and new passwords through MyApplication.SHA1 before calling
 * reset. reset builds a request URL from the stored user ID and sends it on an AsyncTask. The
 * task's onPostExecute turns the trimmed server reply into a toast and closes the screen on "OK".
 * The click listener is live only between onResume and onPause, and progressDialog is shared by
 * showProgressDialog, dismissProgressDialog and the task callback.
 */
package com.drarivio.wallpaper.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ResetPasswordActivity extends ActionBarActivity implements View.OnClickListener {
	
	private EditText oldPassET;
	private EditText passET;
	private EditText repeatPassET;
	private Button submit;
	/**
	 * Holds the dialog from the latest showProgressDialog call; dismissProgressDialog checks it
	 * for null and visibility, so it may be called more than once.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		
		//cal MyApplication class
		MyApplication application = MyApplication.getInstance();
		
		//custom title action bar
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		// The id comes from a runtime lookup of the platform action bar title. If the lookup or
		// the view is missing, the result is null, styling is skipped, and only the setTitle call
		// below takes effect.
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("ZMIANA HASŁA");
		
		oldPassET = (EditText) findViewById(R.id.old_pass);
		passET = (EditText) findViewById(R.id.new_pass);
		repeatPassET = (EditText) findViewById(R.id.repeat_pass);
		submit = (Button) findViewById(R.id.submit);
		
		//set fonts
		oldPassET.setTypeface(application.roboto_light);
		passET.setTypeface(application.roboto_light);
		repeatPassET.setTypeface(application.roboto_light);
		submit.setTypeface(application.roboto_light);
	}
	
	@Override
	protected void onResume() {
		// The listener is attached here and removed in onPause, so taps cannot start a request
		// while the activity is not in the foreground.
		submit.setOnClickListener(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		submit.setOnClickListener(null);
		super.onPause();
	}
	
	/**
	 * Every field is checked before deciding, so several errors can show at once, while focusView
	 * keeps the first failing field in the order old, new, repeat. Example: with an empty old
	 * password and a mismatched repeat, both fields show errors and focus goes to oldPassET.
	 */
	protected void resetPassword() {
		
		hideKeyboard();
		
		//reset errors
		oldPassET.setError(null);
		passET.setError(null);
		repeatPassET.setError(null);
		
		// Whenever cancel becomes true, focusView is also set if it was still null, so it is never
		// null when requestFocus is called.
		View focusView = null;
		boolean cancel = false;

		String oldPass = oldPassET.getText().toString();
		
		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(oldPass)) {
			oldPassET.setError("Pole wymagane");
			focusView = oldPassET;
			cancel = true;
		}
		String newPass = passET.getText().toString();
		String repeatPass = repeatPassET.getText().toString();

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(newPass)) {
			passET.setError("Pole wymagane");
			if (focusView == null)
				focusView = passET;
			cancel = true;
		}
		
		// One check covers both an empty repeat and a mismatch; with new and repeat both empty,
		// both of those fields get errors.
		if (TextUtils.isEmpty(repeatPass) || !newPass.equals(repeatPass)) {
			repeatPassET.setError("Hasła muszą się zgadzać");
			if (focusView == null)
				focusView = repeatPassET;
			cancel = true;
		}
		
		if (cancel) {
			// There was an error; don't attempt the reset and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			try {
				oldPass = MyApplication.SHA1(oldPass);
				newPass = MyApplication.SHA1(newPass);
				// Hyphens are stripped and the text is lowercased with Locale.ENGLISH so the
				// result does not change with the device language, for example a Turkish locale's
				// dotless i.
				oldPass = oldPass.replace("-", "").toLowerCase(Locale.ENGLISH);
				newPass = newPass.replace("-", "").toLowerCase(Locale.ENGLISH);
				reset(oldPass, newPass);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only sends when haveNetworkConnection reports true, the URL was built, and a positive user
	 * ID is stored. The progress dialog shown first is dismissed on every later path.
	 */
	protected void reset(String oldPass, String newPass) {
		final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Zmiana hasła..");
			SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
			// 0 is the default when no ID is stored; the userID > 0 check below turns that case
			// into the generic error toast.
			int userID = prefs.getInt(Constants.PREFERENCES_USERID, 0);
			URL url = null;
			try {
				// Example: with userID 42 the URL is the host plus
				// "/ws/ResetPassword.ashx?UserID=42&Old=<old>&New=<new>", where each placeholder
				// is the transformed value passed in.
				url = new URL(String.format("%s%s%s%d%s%s%s%s", "https://api-host.example", "/ws/ResetPassword.ashx", "?UserID=", userID, "&Old=", oldPass, "&New=", newPass));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if(url != null && userID > 0) {
				AsyncTask<URL, Void, String> task = new AsyncTask<URL, Void, String>(){

					@Override
					protected String doInBackground(URL... params) {
						// Runs on a background thread; the returned string is delivered to
						// onPostExecute on the UI thread.
						return serverConnector.getJSON(params[0]);
					}
					@Override
					protected void onPostExecute(String json) {
						
						if (!TextUtils.isEmpty(json)) {
                            // Replies are compared after trimming. "OK" shows a success toast and
                            // finishes, "FB" and "WRONG" get their own messages, and any other or
                            // empty reply gets the generic message.
                            if ("OK".equals(json.trim())) {
                            	showProblem("Hasło zostało ustawione");
    							dismissProgressDialog();
                            	finish();                            		                            	
                            } else if ("FB".equals(json.trim())) {
                            	showProblem("Nie można ustawić hasła dla konta Facebook");
                            } else if ("WRONG".equals(json.trim())) {
                            	showProblem("Niepoprawne hasło");
                            } else {
                            	showProblem("Wystąpił problem przy próbie zmiany hasła. Prosimy spróbować ponownie.");
                            }
                        } else {
                        	showProblem("Wystąpił problem przy próbie zmiany hasła. Prosimy spróbować ponownie.");                         
                        }
						
						// Runs on every reply path; after the OK branch has already dismissed the
						// dialog, isShowing is false and this call does nothing.
						dismissProgressDialog();
					}
				};
				task.execute(url);
			} else {
				dismissProgressDialog();
				showProblem("Wystąpił problem przy próbie zmiany hasła. Prosimy spróbować ponownie.");
			}
		} else {
			// No progress dialog has been shown on this path, so there is nothing to dismiss.
			showProblem("Brak połączenia z Internetem.");
		}
	}
	
	private void showProblem(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

    /**
     * The dialog can be cancelled with back, but cancelling only hides it; the running task still
     * completes and its onPostExecute still shows a toast.
     */
    public void showProgressDialog(String text) {
		progressDialog = ProgressDialog.show(this, "", text);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissProgressDialog();
			}
		});
	}
    
    public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog.setOnCancelListener(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		resetPassword();
	}
	
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when no view has focus; the resulting exception is
			// swallowed so validation still runs.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
}
