/*
 * Signs a user in either with an email and password checked by a web service or through Facebook,
 * and on success passes the profile returned by the server to HomeActivity as the USER extra, then
 * finishes this screen. The password flow hashes the password with SHA-1 and calls the validation
 * endpoint. The Facebook flow waits for the SDK session to open, fetches the user's Graph profile
 * and sends its fields to the registration endpoint. Both requests run in AsyncTasks whose
 * onPostExecute parses the JSON reply on the UI thread. One progressDialog field serves every
 * flow, and the Facebook button stays disabled until the rules checkbox is ticked.
 */
package com.drarivio.wallpaper.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.activities.StatuteActivity;
import com.drarivio.wallpaper.gcm.GcmHelper;
import com.drarivio.wallpaper.home.HomeActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for the rules checkbox and for the clickable views; the password login
 * button gets a separate SimpleOnClickListener instead.
 */
public class LoginActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Shared by every flow: showProgressDialog keeps it while it is showing, and
	 * dismissProgressDialog hides it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Forwards this activity's lifecycle calls to the Facebook SDK, which reports session changes
	 * to callback.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * The foreground button lies over the Facebook button while the rules are unaccepted and
	 * receives the taps that would otherwise reach it.
	 */
	private Button simpleLoginButton, loginButtonForeground;
	private CheckBox rulesAccept;
	private TextView rulesAcceptText;
	private MyApplication myApplication;
	private LoginButton loginButton;
	private GcmHelper gcmHelper;	
	private ServerConnector serverConnector;
	public EditText loginET, passET;
	private TextView createAccountTV, recoverPasswordTV;
	/**
	 * Tells a CreateAccountActivity result apart from the Facebook results that onActivityResult
	 * also receives.
	 */
	protected static final int CREATE_ACCOUNT_REQUEST_CODE = 10;
	/**
	 * Set once the Graph profile arrives and registration starts, so repeated session-open events
	 * (from onResume and from callback) send a single registration; every failure path clears it
	 * so the user can retry.
	 */
	private boolean isFbRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		myApplication = MyApplication.getInstance();

		// Screen size is stored in the application object for other screens to read.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		myApplication.setDisplayWidth(displaymetrics.widthPixels);
		myApplication.setDisplayHeight(displaymetrics.heightPixels);

		serverConnector = new ServerConnector(getApplicationContext());
		gcmHelper = new GcmHelper(getApplicationContext());
		// The registration id is read later in registerWithFbAccountInformation; if it is still
		// empty then, no Push_ID is sent.
		gcmHelper.registerGcm();
		// Any Facebook session left from an earlier run is closed and its token cleared, so
		// Facebook login starts afresh.
		callFacebookLogout(this);

		isFbRegistered = false;
		
		simpleLoginButton = (Button) findViewById(R.id.la_login_btn);
		TextView title = (TextView) findViewById(R.id.la_title_tv);
		createAccountTV = (TextView) findViewById(R.id.la_no_account_tv);
		recoverPasswordTV = (TextView) findViewById(R.id.la_remember_tv);
		rulesAccept = (CheckBox) findViewById(R.id.rules_accept_chk);
		rulesAcceptText = (TextView) findViewById(R.id.rules_accept_tv);
		loginET = (EditText) findViewById(R.id.la_username_et);
		passET = (EditText) findViewById(R.id.la_password_et);

		loginButton = (LoginButton) findViewById(R.id.la_fb_login_button);
		loginButtonForeground = (Button) findViewById(R.id.la_fb_foreground);
		// Stays disabled until onCheckedChanged sees the rules accepted.
		loginButton.setEnabled(false);
		loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday" , "user_location"));

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		title.setTypeface(myApplication.roboto_light);
		createAccountTV.setTypeface(myApplication.roboto_light);
		recoverPasswordTV.setTypeface(myApplication.roboto_light);
		loginET.setTypeface(myApplication.roboto_light);
		rulesAccept.setTypeface(myApplication.roboto_light);
		rulesAcceptText.setTypeface(myApplication.roboto_bold);
		simpleLoginButton.setTypeface(myApplication.roboto_light);
		passET.setTypeface(myApplication.roboto_light);
		passET.setTransformationMethod(new PasswordTransformationMethod());

		// These two listeners stay for the life of the activity; the others are attached in
		// onResume and removed in onPause.
		rulesAcceptText.setOnClickListener(this);
		loginButtonForeground.setOnClickListener(this);
	}

	/**
	 * When no session is active, a new one is made active before being cleared, so
	 * Session.getActiveSession() returns a non-null, closed session afterwards.
	 */
	public static void callFacebookLogout(Context context) {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			session = new Session(context);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
		session.getState();
		session.close();
	}

	@Override
	protected void onResume() {
		Session session = Session.getActiveSession();
		// Replays a session that opened or closed while the activity was in the background; an
		// opened one leads to registerFbAccount, where isFbRegistered blocks a second
		// registration.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();

		rulesAccept.setOnCheckedChangeListener(this);
		createAccountTV.setOnClickListener(this);
		recoverPasswordTV.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		// A new SimpleOnClickListener is created on each resume.
		simpleLoginButton.setOnClickListener(new SimpleOnClickListener());

		super.onResume();
	}

	@Override
	protected void onPause() {
		uiHelper.onPause();

		// Detaching listeners while paused keeps clicks and checkbox changes from starting work.
		rulesAccept.setOnCheckedChangeListener(null);
		createAccountTV.setOnClickListener(null);
		recoverPasswordTV.setOnClickListener(null);
		loginButton.setOnClickListener(null);
		simpleLoginButton.setOnClickListener(null);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		uiHelper.onDestroy();
		// The registration flow builds its own local connector, so it does not read this field.
		serverConnector = null;
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Used for every network failure (no connection, empty reply, unparsable reply) and also
	 * closes the progress dialog.
	 */
	private void showConnectionProblems() {
		Toast.makeText(this, "Brak połączenia z Internetem.",
				Toast.LENGTH_LONG).show();
		dismissProgressDialog();
	}

	/**
	 * A dialog already showing is kept, so its message is not replaced by the new one; otherwise a
	 * new dialog is shown. The cancel listener lets the back key close it through
	 * dismissProgressDialog.
	 */
	public void showProgressDialog(String message) {
		if ((progressDialog != null) && (!progressDialog.isShowing())) {
			progressDialog = ProgressDialog.show(this, "", message);
		} else if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", message);
		}
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Returns true only when a showing dialog was dismissed; an IllegalArgumentException from
	 * dismiss is logged and gives false.
	 */
	public boolean dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog.setOnCancelListener(null);
				return true;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CREATE_ACCOUNT_REQUEST_CODE with RESULT_OK carries the new user's profile under USER and
		// goes straight to HomeActivity; every other code goes to the active Facebook session so
		// the SDK can finish its login.
		switch (requestCode) {
		case CREATE_ACCOUNT_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Intent mainActivity = new Intent(getApplicationContext(),
						HomeActivity.class);
				mainActivity.putExtra("USER", data.getExtras()	.getSerializable("USER"));
				startActivity(mainActivity);
				overridePendingTransition(R.anim.open_next, R.anim.open_main);
				finish();
			}
			break;
		default:
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			break;
		}
	}
	
	// Writes each byte as two lowercase hex digits
	private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Two passes per byte: the high nibble, then the low one. For the byte 0xA3 (-93), (b
            // >>> 4) & 0x0F is 10, giving 'a', and b & 0x0F is 3, giving '3', so "a3" is written;
            // the mask drops the sign bits left by widening to int.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
	
	/**
	 * ISO-8859-1 gives one byte per char, so text.length() equals the byte count; characters
	 * outside that set become '?' before hashing. The 20-byte digest becomes 40 lowercase hex
	 * characters.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

	/**
	 * Only an opened state does anything: it closes the dialog shown by the Facebook button's
	 * click and requests the Graph profile. Closed states are ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			dismissProgressDialog();
			registerFbAccount(session);
		} else if (state.isClosed()) {
		}
	}

	private void registerFbAccount(Session session) {
		// The profile is fetched asynchronously; the callback does nothing when the user is null
		// or registration has already started.
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null && !isFbRegistered) {
							// Set before the network call, so a second callback that arrives in
							// the meantime is ignored.
							isFbRegistered = true;
							
							// Fields the user did not grant or fill stay null and are later left
							// out of the request URL.
							String email = null;
							if (user.getProperty("email") != null) {
								email = user.getProperty("email").toString();
							}
							String birthday = null;
							if (user.getBirthday() != null) {
								birthday = user.getBirthday();
							}
							String address = null;
							if (user.getLocation() != null && user.getLocation().getProperty("name") != null) {
								address = user.getLocation().getProperty("name").toString();
							}					
							String gender = null;
							if (user.getProperty("gender") != null) {
								gender = user.getProperty("gender").toString();
							}				
							
							// getNetworkOperator gives the numeric MCC+MNC of the current network,
							// or an empty string when there is none, in which case Operator is
							// omitted.
							registerWithFbAccountInformation(user.getId(), user.getFirstName(), user.getLastName(), email, birthday, gender, Build.MANUFACTURER, Build.VERSION.SDK_INT, ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperator(), address);
						}
					}
				});
		request.executeAsync();
	}
	
	// Upper-cases the first letter of every word and lower-cases the rest
	private static String capitalizeAllWords(String c)
	{
		try
		{
			// For "SAMSUNG electronics" this step gives "Samsung electronics", and the space at
			// index 7 then yields "Samsung Electronics". An empty string makes charAt(0) throw,
			// and the catch returns it unchanged.
			c = String.valueOf(c.charAt(0)).toUpperCase()+c.subSequence(1, c.length()).toString().toLowerCase();
			for(int i=0;i<c.length();i++)
			{
				// After each space, the next char is upper-cased and the rest of the string
				// lower-cased again. A trailing space makes charAt(i+1) throw, and the catch
				// returns the string as rewritten so far.
				if(String.valueOf(c.charAt(i)).contains(" "))
				{
					c = c.subSequence(0, i+1)+String.valueOf(c.charAt(i+1)).toUpperCase()+c.subSequence(i+2, c.length()).toString().toLowerCase();
				}
			}
			return c;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    return c;
	}

	/**
	 * Builds a GET query for the registration endpoint from whichever profile values are
	 * non-empty, always adding screen size and SDK level, and runs it in an AsyncTask. Success
	 * opens HomeActivity with the returned profile.
	 */
	protected void registerWithFbAccountInformation(String fbId, String firstname, String surname,  
			String email, String birthday, String gender, String deviceManufacturer, int deviceOS, String provider, String address) {
		// This local connector shadows the field and is the one the task below uses.
		ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Rejestracja..");
			
			// Measures the display again rather than reading the values saved in onCreate.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int deviceHeight = displaymetrics.heightPixels;
			int deviceWidth = displaymetrics.widthPixels;
			String gcmId = "";
			if(!TextUtils.isEmpty(gcmHelper.getGcmRegistrationId()))
			{
				gcmId = gcmHelper.getGcmRegistrationId();
			}
			
			StringBuilder url = new StringBuilder();
			url.append("https://api.wallpaper.example");
			url.append("/ws/RegisterUser.ashx?");
			
			// Only the free-text values are URL-encoded; the Facebook id, numbers, GCM id,
			// birthday and operator are appended as they are. Names are joined by an encoded space
			// and sent only when both are present.
			try {
				if(!TextUtils.isEmpty(email))
				{
					url.append("Email="); //DODANIE EMAIL
					url.append(URLEncoder.encode(email, "utf-8"));
				}
				if(!TextUtils.isEmpty(firstname) && (!TextUtils.isEmpty(surname)))
				{
					url.append("&Name="); //DODANIE NAME + SURNAME
					url.append(URLEncoder.encode(firstname, "utf-8")+"%20"+URLEncoder.encode(surname, "utf-8"));
				}
				if(!TextUtils.isEmpty(deviceManufacturer))
				{
					url.append("&Device_Name=");
					// Device name and city are title-cased by capitalizeAllWords before encoding.
					url.append(URLEncoder.encode(capitalizeAllWords(deviceManufacturer), "utf-8"));
				}
				if(!TextUtils.isEmpty(address))
				{
					url.append("&City=");
					url.append(URLEncoder.encode(capitalizeAllWords(address), "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(!TextUtils.isEmpty(fbId)) {
				url.append("&Facebook_id=");
				url.append(fbId);
				url.append("&From_Facebook=");
				url.append(1);
			}
			url.append("&Device_width=");
			url.append(deviceWidth);
			url.append("&Device_height=");
			url.append(deviceHeight);
			url.append("&Device_OS=");
			url.append(deviceOS);
			if(!TextUtils.isEmpty(gcmId)) {
				url.append("&Push_ID=");
				url.append(gcmId);
			}
			if(!TextUtils.isEmpty(birthday))
			{
				url.append("&Birthday="); //DODANIE BIRTHDAY
				url.append(birthday);
			}
			if(!TextUtils.isEmpty(gender))
			{
				url.append("&Gender="); //DODANIE GENDER
				// Gender is sent as 1 for "male" in any letter case and as 0 for every other
				// value.
				url.append((gender.equalsIgnoreCase("male") ? 1 : 0));
			}
			if(!TextUtils.isEmpty(provider))
			{
				url.append("&Operator=");
				url.append(provider);
			}
			
			// If the URL cannot be built, destinationURL stays null and no request is sent.
			URL destinationURL = null;
			try {
				destinationURL = new URL(url.toString());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			AsyncTask<URL, Void, String> registerTask = new AsyncTask<URL, Void, String>() {
				@Override
				protected String doInBackground(URL... args) {
					// The result may be null or empty; onPostExecute on the UI thread handles both
					// as a connection problem.
					return serverConnector.getJSON(args[0]);
				}

				protected void onPostExecute(String json) {
					if (json != null && !"".equals(json)) {
						try {
							JsonParser parser = new JsonParser();
							JsonElement jelement = parser.parse(json);
							JsonObject object = jelement.getAsJsonObject();
							// Success is compared as the string "true"; a missing field makes get
							// return null, and the resulting exception is caught below as a
							// RuntimeException.
							String success = object.get("Success").getAsString();
							if (success != null && "true".equals(success)) {
								Gson gson = new Gson();
								// The nested UserData object is serialised again and mapped by
								// Gson onto UserData, which is handed to HomeActivity under USER.
								UserData userData = gson.fromJson(object.getAsJsonObject("UserData").toString(), UserData.class);
								Intent mainActivity = new Intent(LoginActivity.this, HomeActivity.class);
								mainActivity.putExtra("USER", userData);
								startActivity(mainActivity);
								overridePendingTransition(R.anim.open_next, R.anim.open_main);
								finish();
							}
							else
							{
								// A refused registration clears the flag so another Facebook
								// attempt can register, and shows the server's Message when one is
								// given.
								isFbRegistered = false;
								dismissProgressDialog();
								String message = object.has("Message") ? object.get("Message").getAsString() : null;
								if(message != null) {
									Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
								}
							}
						} catch (RuntimeException e) {
							// not JSON, or a field is missing
							isFbRegistered = false;
							showConnectionProblems();
						}
					} else {
						isFbRegistered = false;
						dismissProgressDialog();
						showConnectionProblems();
					}
					// Runs on every path, so the dialog is also closed after success.
					dismissProgressDialog();
				}
			};
			if(destinationURL != null) {
				registerTask.execute(destinationURL, null, null);
			}
		} else {
			isFbRegistered = false;
			showConnectionProblems();
		}
	}

	/**
	 * The OK handler is installed in onShow, replacing the default one, so invalid input keeps the
	 * dialog open and shows an error instead of closing it.
	 */
	protected void recoverPassword() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Odzyskaj hasło");
		alert.setMessage("Podaj adres email, aby odzyskać hasło");
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", null);
		alert.setNegativeButton("Anuluj",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		final AlertDialog dialog = alert.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dial) {

				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String tmp = input.getText().toString();
						if (TextUtils.isEmpty(tmp)) {
							input.setError("Podaj adres email");
							input.requestFocus();
						} else {
							Pattern pattern = Patterns.EMAIL_ADDRESS;
							// Only an address matching Patterns.EMAIL_ADDRESS is sent; unlike the
							// registration flow, this check uses the activity's serverConnector
							// field.
							if (pattern.matcher(tmp).matches()) {
								if (serverConnector.haveNetworkConnection()) {
									showProgressDialog("Odzyskiwanie hasła..");
									try {
										URL url = new URL(
												"http://api.wallpaper.example/ws/RecoverPassword.ashx?email="
														+ URLEncoder
																.encode(input
																		.getText()
																		.toString(),
																		"utf-8"));
										AsyncTask<URL, Void, String> recoverTask = new AsyncTask<URL, Void, String>() {
											@Override
											protected String doInBackground(
													URL... args) {
												return serverConnector
														.getJSON(args[0]);
											}

											protected void onPostExecute(
													String json) {
												// Only the plain text "OK", ignoring surrounding
												// whitespace, counts as success; any other reply,
												// including null, shows the failure toast.
												if (json != null
														&& "OK".equals(json.trim())) {
													dismissProgressDialog();
													Toast.makeText(
															LoginActivity.this,
															"Na podany adres email został wysłane hasło",
															Toast.LENGTH_LONG)
															.show();
												} else {
													dismissProgressDialog();
													Toast.makeText(
															LoginActivity.this,
															"Problem przetwarzania!",
															Toast.LENGTH_LONG)
															.show();
												}
												// The prompt closes only after the server has
												// answered, whatever the result.
												dialog.dismiss();
											};
										};
										recoverTask.execute(url, null, null);
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else {
									showConnectionProblems();
								}
							} else {
								input.setError("Niepoprawny adres email!");
								input.requestFocus();
							}
						}
					}
				});
			}
		});
		dialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Ticking enables the Facebook button and hides its cover. Unticking restores the cover,
		// so taps reach loginButtonForeground, which only shows an error. Either way any rules
		// error is cleared.
		if (isChecked) {
			loginButton.setEnabled(true);
			loginButtonForeground.setVisibility(View.INVISIBLE);
			loginButtonForeground.setEnabled(false);

		} else {
			loginButton.setEnabled(false);
			loginButtonForeground.setVisibility(View.VISIBLE);
			loginButtonForeground.setEnabled(true);
		}
		rulesAcceptText.setError(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == createAccountTV.getId()) {
			Intent createAccountActivity = new Intent(getApplicationContext(),
					CreateAccountActivity.class);
			startActivityForResult(createAccountActivity,
					CREATE_ACCOUNT_REQUEST_CODE);
			overridePendingTransition(R.anim.open_next, R.anim.open_main);
		} else if (v.getId() == recoverPasswordTV.getId()) {
			recoverPassword();
		} else if (v.getId() == loginButton.getId()) {
			// Only the dialog is shown here: the SDK performs the login itself, and
			// onSessionStateChange dismisses the dialog once the session opens.
			if (!serverConnector.haveNetworkConnection()) {
				showConnectionProblems();
			} else {
				showProgressDialog("Logowanie..");
			}
		} else if (v.getId() == loginButtonForeground.getId()) {
			// Reached while the rules are unaccepted, since the cover is disabled once they are
			// ticked.
			if (!rulesAccept.isChecked()) {
				rulesAcceptText.setError("Zaakceptuj Regulamin");
				rulesAcceptText.requestFocus();
			}
		} else if (v.getId() == rulesAcceptText.getId()) {
			rulesAcceptText.setError(null);
			Intent rulesIntent = new Intent(this, StatuteActivity.class);
			startActivity(rulesIntent);
		}
	}

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// getCurrentFocus() is null when nothing has focus; the resulting exception is
			// swallowed and the keyboard is left as it is.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Checks the login field first, then the password, and only then sends the login and a SHA-1
	 * hash of the password to the validation endpoint.
	 */
	private class SimpleOnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) { hideKeyboard();
			String login = loginET.getText().toString();
			String pass = passET.getText().toString();
			if (TextUtils.isEmpty(login)) {
				loginET.setError("Podaj nazwę użytkownika");
				loginET.requestFocus();
			} else if (TextUtils.isEmpty(pass)) {
				passET.setError("Wprowadź hasło");
				passET.requestFocus();
			} else {
				if (serverConnector.haveNetworkConnection()) {
					showProgressDialog("Logowanie..");
					try {
						// The server receives 40 hex characters of the hash instead of the typed
						// password.
						pass = SHA1(pass).replace("-", "").toLowerCase(Locale.ENGLISH);
						
						// Only the login is URL-encoded, because the hex hash contains only
						// URL-safe characters.
						URL url = new URL("https://api.wallpaper.example/ws/ValidateLogin.ashx?email="	+ URLEncoder.encode(login, "utf-8") + "&pass=" + pass);
						AsyncTask<URL, Void, String> loginTask = new AsyncTask<URL, Void, String>() {
							@Override
							protected String doInBackground(URL... args) {
								return serverConnector.getJSON(args[0]);
							}

							protected void onPostExecute(String json) {
								if (json != null && !"".equals(json)) {
									try {
										JsonParser parser = new JsonParser();
										JsonElement jelement = parser.parse(json);
										JsonObject object = jelement.getAsJsonObject();
										// IsValid is compared as the string "true"; any other
										// value marks the login field with an error and keeps the
										// user on this screen.
										String valid = object.get("IsValid").getAsString();
										if (valid != null && "true".equals(valid)) {
											Gson gson = new Gson();
											UserData userData = gson.fromJson(object.getAsJsonObject("UserData").toString(), UserData.class);
											dismissProgressDialog();
											Intent mainActivity = new Intent(LoginActivity.this, HomeActivity.class);						
											mainActivity.putExtra("USER", userData);
											startActivity(mainActivity);
											overridePendingTransition(R.anim.open_next, R.anim.open_main);
											finish();
										} else {
											loginET.setError("Niepoprawny login lub hasło");
											loginET.requestFocus();
										}
										// Closes the dialog on both branches; the catch closes it
										// through showConnectionProblems.
										dismissProgressDialog();
									} catch (RuntimeException e) {
										// not JSON, or a field is missing
										showConnectionProblems();
									}
								} else {
									showConnectionProblems();
								}
							}
						};
						loginTask.execute(url, null, null);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					showConnectionProblems();
				}
			}
		}
	}

	/**
	 * Receives each session state change that the SDK reports through uiHelper and routes it to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
}
