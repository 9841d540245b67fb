/*
 * Collects a prepaid request form (first and last name, street, flat, optional home, postcode,
 * city, PESEL and acceptance of the rules), checks it, and sends it to a server in the background.
 * Pressing submit runs the parameterless createPrepaid, which validates every field and only then
 * calls the overload that checks the network, shows a progress dialog and posts the values from an
 * AsyncTask. A trimmed reply of exactly "OK" sets result 200 and closes the screen; any other
 * reply shows a toast and leaves the form open for another try. The submit, checkbox and postcode
 * listeners are attached in onResume and removed in onPause, while the rules text opens
 * PrepaidStatuteActivity.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PrepaidCreateActivity extends ActionBarActivity implements View.OnClickListener, DrarivioDialog.DrarivioDialogListener, CompoundButton.OnCheckedChangeListener  
{
	public static final int PREPAID_CREATE_REQUEST = 62;
	/**
	 * Result code passed to setResult when the server accepts the request.
	 */
	public static final int PREPAID_CREATE_RESULT_OK = 200;
	
	private EditText firstnameET;
	private EditText lastnameET;
	private EditText streetET;
	private EditText flatET;
	private EditText homeET;
	private EditText postcodeET;
	private EditText cityET;
	private EditText peselET;
	private AlertDialog noInternetDialog;
	private Button submitButton;
	private CheckBox acceptRules;
	private TextView acceptRulesText;
	
	private PostCodeTextWatcher postcodeWatcher;
	
	private boolean rulesDisplayed = false;
	/**
	 * Postcode length after the previous watcher pass; comparing against it tells typing (text
	 * grew) from deleting, so the dash is auto-added only while the user types forward.
	 */
	private int postcodeLength = 0;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepaid_create);
		
		final MyApplication application = MyApplication.getInstance();
		// Looks up the platform action bar title view by resource name; the lookup can fail and
		// yield no view, hence the null check before styling.
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) 
		{
		    actionbarTextView.setTextColor(getResources().getColor(R.color.White));
		    actionbarTextView.setTypeface(application.roboto_bold);
		    actionbarTextView.setTextSize(17);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("PREPAID");
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView description = (TextView) findViewById(R.id.description);
		
		firstnameET = (EditText) findViewById(R.id.name);
		lastnameET = (EditText) findViewById(R.id.lastname);
		streetET = (EditText) findViewById(R.id.street);
		postcodeET = (EditText) findViewById(R.id.postcode);
		cityET = (EditText) findViewById(R.id.city);
		flatET = (EditText) findViewById(R.id.flat);
		homeET = (EditText) findViewById(R.id.address);
		peselET = (EditText) findViewById(R.id.pesel);
		submitButton = (Button) findViewById(R.id.submit);
		acceptRules = (CheckBox) findViewById(R.id.rules_accept_chk);
		acceptRulesText = (TextView) findViewById(R.id.rules_accept_tv);
		
		title.setTypeface(application.roboto_light);
		description.setTypeface(application.roboto_light);
		
		firstnameET.setTypeface(application.roboto_light);
		lastnameET.setTypeface(application.roboto_light);
		streetET.setTypeface(application.roboto_light);
		flatET.setTypeface(application.roboto_light);
		homeET.setTypeface(application.roboto_light);
		postcodeET.setTypeface(application.roboto_light);
		cityET.setTypeface(application.roboto_light);
		peselET.setTypeface(application.roboto_light);
		
		submitButton.setTypeface(application.roboto_light);
		
		acceptRules.setTypeface(application.roboto_light);
		acceptRulesText.setTypeface(application.roboto_bold);
		
		// Created once and reused, so the same instance can be removed in onPause after being
		// added in onResume.
		postcodeWatcher = new PostCodeTextWatcher();
		
		// Set once here rather than in onResume, so the rules page can be opened at any time the
		// view is clickable.
		acceptRulesText.setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		// Listeners live only while the activity is resumed; removing the text watcher in onPause
		// keeps repeated resumes from stacking duplicate watchers on the postcode field.
		submitButton.setOnClickListener(this);
		acceptRules.setOnCheckedChangeListener(this);
		postcodeET.addTextChangedListener(postcodeWatcher);
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		submitButton.setOnClickListener(null);
		acceptRules.setOnCheckedChangeListener(null);
		postcodeET.removeTextChangedListener(postcodeWatcher);
		super.onPause();
	}

	/**
	 * Checks each required field in form order, marking every failing one with an error and moving
	 * focus to the first; home is optional and never checked. Only when all checks pass are the
	 * values handed to the sending overload.
	 */
	protected void createPrepaid()
	{
		hideKeyboard();
		View focusRequired = null;
		boolean userError = false;
		
		// Clears errors left from the previous attempt so only the current failures are shown.
		firstnameET.setError(null);
		lastnameET.setError(null);
		streetET.setError(null);
		postcodeET.setError(null);
		cityET.setError(null);
		peselET.setError(null);
		
		String firstname = firstnameET.getText().toString();
		if(TextUtils.isEmpty(firstname))
		{
			firstnameET.setError("Pole wymagane");
			focusRequired = firstnameET;
			userError = true;
		}
		
		String lastname = lastnameET.getText().toString();
		if(TextUtils.isEmpty(lastname))
		{
			lastnameET.setError("Pole wymagane");
			// Keeps focus on the earliest invalid field; later failures only add their error text.
			if(focusRequired == null)
				focusRequired = lastnameET;
			userError = true;
		}
		
		String street = streetET.getText().toString();
		if(TextUtils.isEmpty(street))
		{
			streetET.setError("Pole wymagane");
			if(focusRequired == null)
				focusRequired = streetET;
			userError = true;
		}
		
		String flat = flatET.getText().toString();
		if(TextUtils.isEmpty(flat))
		{
			flatET.setError("Pole wymagane");
			if(focusRequired == null)
				focusRequired = flatET;
			userError = true;
		}
		
		String postcode = postcodeET.getText().toString();
		if(TextUtils.isEmpty(postcode))
		{
			postcodeET.setError("Pole wymagane");
			if(focusRequired == null)
				focusRequired = postcodeET;
			userError = true;
		}
		else if(postcode.length() != 6)
		{
			postcodeET.setError("Podaj kod w formacie 00-000");
			if(focusRequired == null)
				focusRequired = postcodeET;
			userError = true;
		}
		
		String city = cityET.getText().toString();
		if(TextUtils.isEmpty(city))
		{
			cityET.setError("Pole wymagane");
			if(focusRequired == null)
				focusRequired = cityET;
			userError = true;
		}
		
		String pesel = peselET.getText().toString();
		if(TextUtils.isEmpty(pesel))
		{
			peselET.setError("Pole wymagane");
			if(focusRequired == null)
				focusRequired = peselET;
			userError = true;
		}
		else if(!isNumeric(pesel) || pesel.length() != 11)
		{
			peselET.setError("Pesel powinien składać się z 11 cyfr");
			if(focusRequired == null)
				focusRequired = peselET;
			userError = true;
		}
		
		if(!acceptRules.isChecked())
		{
			acceptRulesText.setError("Zaakceptuj Regulamin");
			if(focusRequired == null)
				focusRequired = acceptRulesText;
			userError = true;
		}
		
		// Every branch that sets userError also fills focusRequired when it is still null, so it
		// is non-null here.
		if(userError)
		{
			focusRequired.requestFocus();
		}
		else
		{
			String home = homeET.getText().toString();
			
			createPrepaid(firstname, lastname, street, flat, home, postcode, city, pesel);
		}
	}
	
	/**
	 * Matches when the whole string is made of ASCII digits; the pattern also accepts an empty
	 * string, which callers rule out beforehand.
	 */
	public static boolean isNumeric(String str) 
	{
		return str.matches("^[0-9]*$");
	}
	
	/**
	 * Sends the validated values; with no network it shows the retry dialog instead and sends
	 * nothing.
	 */
	private void createPrepaid(final String firstname, final String lastname, final String street, final String flat, final String home, final String postcode, final String city, final String pesel)
	{
		final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if(serverConnector.haveNetworkConnection())
		{
			showProgressDialog("Przetwarzanie..");
			
			URL url = null;
			try 
			{
				// If building the URL fails, url stays null and the request below is skipped.
				url = new URL(String.format("%s%s", "https://api.prepaid-service.example", "/ws/PrepaidRequest.ashx?"));
			} 
			catch (MalformedURLException e1) 
			{
				e1.printStackTrace();
			}
			
			if(url != null)
			{
				AsyncTask<URL, Void, String> task = new AsyncTask<URL, Void, String>()
				{
					@Override
					protected String doInBackground( URL... urls ) 
					{
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
						
						// User id read from shared preferences; 0 is sent when none has been
						// stored.
						nameValuePairs.add(new BasicNameValuePair("userId", Integer.toString(preferences.getInt(Constants.PREFERENCES_USERID, 0))));
						
						try 
						{
							// Every value is URL-encoded as UTF-8 before being added to the
							// request pairs.
							nameValuePairs.add(new BasicNameValuePair("Name",  URLEncoder.encode(firstname, "utf-8")));
							nameValuePairs.add(new BasicNameValuePair("Surname",  URLEncoder.encode(lastname, "utf-8")));
							nameValuePairs.add(new BasicNameValuePair("Street",  URLEncoder.encode(street, "utf-8")));
							nameValuePairs.add(new BasicNameValuePair("Flat",  URLEncoder.encode(flat, "utf-8")));
							
							// Home is optional, so the pair is left out entirely when the field is
							// empty.
							if(!TextUtils.isEmpty(home))
							{
								nameValuePairs.add(new BasicNameValuePair("Home",  URLEncoder.encode(home, "utf-8")));
							}
							
							nameValuePairs.add(new BasicNameValuePair("Postcode",  URLEncoder.encode(postcode, "utf-8")));
							nameValuePairs.add(new BasicNameValuePair("City",  URLEncoder.encode(city, "utf-8")));
							nameValuePairs.add(new BasicNameValuePair("Pesel",  URLEncoder.encode(pesel, "utf-8")));
						} 
						catch (UnsupportedEncodingException e1) 
						{
							e1.printStackTrace();
						}
						
						// Runs off the UI thread; the server's reply, as returned by
						// ServerConnector.post, becomes the argument of onPostExecute.
						return serverConnector.post(urls[0], nameValuePairs);
					}
					
					@Override
					protected void onPostExecute(String resultJson) 
					{
						// Runs on the UI thread. Success needs the trimmed reply to equal "OK"
						// exactly: "OK\n" passes after trimming, "ok" does not. The progress
						// dialog is dismissed in every path.
						if(!TextUtils.isEmpty(resultJson))
						{
							String jsonString = resultJson.trim();
							if("OK".equals(jsonString))
							{
								Toast.makeText(getApplicationContext(), "Twoje żądanie zostało przyjęte.", Toast.LENGTH_LONG).show();
								dismissProgressDialog();
								
								Intent intent = new Intent();
								setResult(PREPAID_CREATE_RESULT_OK, intent);
								// Closing here returns result 200 to whichever activity started
								// this one.
								finish();
							}
							else
							{
								Toast.makeText(getApplicationContext(), "Nie udało się przetworzyć żądania. Spróbuj ponownie lub skontaktuj się z działem Pomocy Nimbo", Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), "Nie udało się przetworzyć żądania. Spróbuj ponownie lub skontaktuj się z działem Pomocy Nimbo", Toast.LENGTH_LONG).show();
						}
						dismissProgressDialog();
					}
				};
				
				// Only urls[0] is read in doInBackground, so the two extra nulls are ignored.
				task.execute(url, null, null);
			}
		}
		else
		{
			showNoNetwork();
		}
	}
	
	/**
	 * The dialog is cancellable, but cancelling only hides it; the running request continues and
	 * its result is still handled.
	 */
	public void showProgressDialog(String message)
	{
		progressDialog = ProgressDialog.show(this, "", message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				dismissProgressDialog();
			}
		});
	}
	
	/**
	 * Guarded by null and isShowing, so calling it twice, as the success path does, is harmless;
	 * IllegalArgumentException from dismiss is caught and only logged.
	 */
	public void dismissProgressDialog()
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				progressDialog.dismiss();
				progressDialog.setOnCancelListener(null);
			}
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * This activity is passed as the dialog's listener, so its buttons land in
	 * onPositiveButtonClick and onNegativeButtonClick.
	 */
	public void showNoNetwork()
	{
		DrarivioDialog dialog = new DrarivioDialog(this);
		noInternetDialog = dialog.create(this);
		noInternetDialog.show();
	}
	
	@Override
	public void onPositiveButtonClick() 
	{
		noInternetDialog.dismiss();
		// Retry repeats the whole validation and network check, not just the send.
		createPrepaid();
	}
	
	@Override
	public void onNegativeButtonClick() 
	{
		noInternetDialog.dismiss();	
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Plays the closing animation after the default back handling finishes the activity.
		overridePendingTransition (R.anim.close_next,R.anim.close_main);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// The up arrow behaves like back, with the same closing animation.
			case android.R.id.home:
				finish();
				overridePendingTransition (R.anim.close_next,R.anim.close_main);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Any toggle of the checkbox clears the rules error; the check on submit decides again.
		acceptRulesText.setError(null);
	}

	@Override
	public void onClick(View v) 
	{
		// Dispatches by view id, since one listener serves both the submit button and the rules
		// text.
		if(v.getId() == submitButton.getId())
		{
			createPrepaid();
		}
		else if(v.getId() == acceptRulesText.getId())
		{
			Intent rulesIntent = new Intent(this, PrepaidStatuteActivity.class);
			startActivity(rulesIntent);
		}
	}
	
	// Keeps the postcode input in the 00-000 format while typing
	private final class PostCodeTextWatcher implements  TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			
		}
		
		/**
		 * Rules are tried in order and at most one applies per pass. Over 6 characters the text is
		 * cut to 6. A trailing dash at any length but 3 is removed ("1-" becomes "1"). Growing to
		 * 2 characters appends a dash ("1" then "12" becomes "12-"), while deleting from "12-" to
		 * "12" does not re-add it, because postcodeLength was 3. A third character without a dash
		 * is split, "123" becoming "12-3".
		 */
		@Override
		public void afterTextChanged(Editable s) 
		{
			String formattedString = s.toString();
			boolean formatText = false;
			
			if(formattedString.length() > 6)
			{
				formattedString = formattedString.substring(0, 6);
				formatText = true;
			}
			else if(formattedString.length() > 0 && formattedString.length() != 3 && formattedString.substring(s.length()-1).equals("-"))
			{
				formattedString = formattedString.substring(0, formattedString.length()-1);
				formatText = true;
			}
			else if(formattedString.length() > postcodeLength && formattedString.length() == 2)
			{
				formattedString = String.format("%s%s", formattedString, "-");
				formatText = true;
			}
			else if(formattedString.length() == 3 && !"-".equals(formattedString.substring(formattedString.length()-1)))
			{
				String lastChar = formattedString.substring(formattedString.length()-1);
				String start = formattedString.substring(0, formattedString.length()-1);
				
				formattedString = String.format("%s%s%s", start, "-", lastChar);
				
				formatText = true;
			}
			
			if(formatText)
			{
				// setText fires this watcher again; the nested pass sees already-formatted text,
				// matches no rule and only updates postcodeLength, so the recursion stops after
				// one level.
				postcodeET.setText(formattedString);
				// Puts the caret back at the end, since replacing the text would otherwise move
				// it.
				postcodeET.setSelection(formattedString.length());
			}
			// Records the length for the next pass's grew-or-shrank comparison.
			postcodeLength = formattedString.length();
		}
	}
	
	/**
	 * getCurrentFocus returns null when no view has focus; the resulting exception is swallowed,
	 * leaving the keyboard state unchanged.
	 */
	private void hideKeyboard() 
	{
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e1) 
		{
			// Fail silently
		}
	}
}
