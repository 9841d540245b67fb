/*
 * Registration form. When the register button is pressed, it validates every field, hashes the
 * password and sends the details as query parameters of a GET request in an AsyncTask. The JSON
 * reply is parsed on the UI thread. On success the user data is put as "USER" into the launching
 * intent, returned with RESULT_OK, and the activity finishes, while failures show a toast. A push
 * registration starts in onCreate, and its id goes into the request if it is available by then.
 * Click and checked listeners are attached in onResume and removed in onPause.
 */
package com.drarivio.wallpaper.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.activities.StatuteActivity;
import com.drarivio.wallpaper.gcm.GcmHelper;
import com.drarivio.wallpaper.helpers.HintAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateAccountActivity extends ActionBarActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "Debugger "
			+ CreateAccountActivity.class.getSimpleName();

	
	/**
	 * Started in onCreate. register reads its id later and sends an empty Push_ID if none is
	 * stored yet.
	 */
	private GcmHelper gcmHelper;
	private EditText passwordET;
	private EditText repeatPasswordET;
	private EditText firstNameET;
	private EditText lastNameET;
	private EditText emailET;
	private CheckBox acceptRules;
	private TextView acceptRulesText;
	private Button buttonRegister;
	private RadioButton radioMen;
	private RadioButton radioWomen;
	private Spinner yearSpinner;
	private HintAdapter adapter;

	/**
	 * Shared by showProgressDialog and dismissProgressDialog; each show replaces the reference.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		MyApplication application = MyApplication.getInstance();
		final int actionbarTitleId = getResources().getIdentifier(
				"action_bar_title", "id", "android");

		final TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(
					R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("REJESTRACJA");

		TextView title = (TextView) findViewById(R.id.title);
		firstNameET = (EditText) findViewById(R.id.caa_name_et);
		lastNameET = (EditText) findViewById(R.id.caa_surname_et);
		emailET = (EditText) findViewById(R.id.caa_email_et);
		passwordET = (EditText) findViewById(R.id.caa_pass_et);
		repeatPasswordET = (EditText) findViewById(R.id.caa_repeat_pass_et);
		yearSpinner = (Spinner) findViewById(R.id.year_spinner);
		acceptRules = (CheckBox) findViewById(R.id.rules_accept_chk);
		acceptRulesText = (TextView) findViewById(R.id.rules_accept_tv);
		buttonRegister = (Button) findViewById(R.id.caa_register_btn);
		radioMen = (RadioButton) findViewById(R.id.radio_men);
		radioWomen = (RadioButton) findViewById(R.id.radio_women);
		gcmHelper = new GcmHelper(this);
		gcmHelper.registerGcm();

		
		title.setTypeface(application.roboto_light);
		firstNameET.setTypeface(application.roboto_light);
		lastNameET.setTypeface(application.roboto_light);
		emailET.setTypeface(application.roboto_light);
		passwordET.setTypeface(application.roboto_light);
		repeatPasswordET.setTypeface(application.roboto_light);
		buttonRegister.setTypeface(application.roboto_light);
		acceptRules.setTypeface(application.roboto_light);
		acceptRulesText.setTypeface(application.roboto_bold);
		radioMen.setTypeface(application.roboto_light);
		radioWomen.setTypeface(application.roboto_light);

		acceptRulesText.setOnClickListener(this);
		
		// The list holds "Wcześniej", then the years 1920 to 2015 (96 entries), then the hint text
		// last, 98 items in all.
		List<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add("Wcześniej");
		for(int i = 1920; i <= 2015; i++) {
			spinnerArray.add(Integer.toString(i));
		}
		spinnerArray.add("Rok urodzenia..");

		adapter = new HintAdapter(this, spinnerArray, R.layout.spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		yearSpinner.setAdapter(adapter);
		// Selects by the adapter's reported count to show the hint item. registerUser refuses to
		// proceed while the hint text is still selected.
		yearSpinner.setSelection(adapter.getCount());
	}

	@Override
	protected void onResume() {
		buttonRegister.setOnClickListener(this);
		acceptRules.setOnCheckedChangeListener(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		buttonRegister.setOnClickListener(null);
		acceptRules.setOnCheckedChangeListener(null);
		super.onPause();
	}

	/**
	 * Validation collects every error before stopping. Each failing field gets its own error text,
	 * and focusView keeps only the first failing field in form order, so focus lands on the
	 * top-most problem.
	 */
	protected void registerUser() {
		hideKeyboard();

		// Errors from an earlier attempt are cleared first so that only the current problems show.
		firstNameET.setError(null);
		lastNameET.setError(null);
		emailET.setError(null);
		passwordET.setError(null);
		repeatPasswordET.setError(null);
		radioMen.setError(null);

		boolean cancel = false;
		View focusView = null;

		String firstName = firstNameET.getText().toString();
		if (TextUtils.isEmpty(firstName)) {
			firstNameET.setError("Pole wymagane");
			focusView = firstNameET;
			cancel = true;
		}
		
		String lastName = lastNameET.getText().toString();
		if (TextUtils.isEmpty(lastName)) {
			lastNameET.setError("Pole wymagane");
			focusView = (focusView == null) ? lastNameET : focusView;
			cancel = true;
		}
		
		String email = emailET.getText().toString();
		if (TextUtils.isEmpty(email)) {
			emailET.setError("Pole wymagane");
			focusView = (focusView == null) ? emailET : focusView;
			cancel = true;
		}
		// This check runs even when the field is empty, so an empty email ends with the
		// invalid-address text, replacing the "Pole wymagane" set just above.
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailET.setError("Nieprawidłowy adres e-mail");
			focusView = (focusView == null) ? emailET : focusView;
			cancel = true;
		}

		String password = passwordET.getText().toString();
		String repeatPassword = repeatPasswordET.getText().toString();
		if (TextUtils.isEmpty(password)) {
			passwordET.setError("Pole wymagane");
			focusView = (focusView == null) ? passwordET : focusView;
			cancel = true;
		}
		// An empty repeat field or any mismatch flags the repeat field. The first password field
		// is flagged only when it is empty.
		if (TextUtils.isEmpty(repeatPassword)
				|| !password.equals(repeatPassword)) {
			repeatPasswordET.setError("Hasła muszą się zgadzać");
			focusView = (focusView == null) ? repeatPasswordET : focusView;
			cancel = true;
		}
		
		// The default of true matters only when neither button is checked. In that case cancel is
		// set and the value is never sent.
		boolean men = true;
		if(!(radioMen.isChecked() || radioWomen.isChecked())) {
			radioMen.setError("Wybierz płeć");
			focusView = (focusView == null) ? radioMen : focusView;									
			cancel = true;
		}
		else {
			men = radioMen.isChecked();
		}

		if (!acceptRules.isChecked()) {
			acceptRulesText.setError("Zaakceptuj Regulamin");
			focusView = (focusView == null) ? acceptRulesText : focusView;
			cancel = true;
		}
		
		// Checked only when everything else passed, so the year toast appears on its own. The hint
		// item is the spinner's last entry.
		if(!cancel && "Rok urodzenia..".equals(yearSpinner.getSelectedItem())) {
			Toast.makeText(getApplicationContext(), "Wybierz rok urodzenia", Toast.LENGTH_SHORT).show();
			cancel = true;
		}
		
		if (cancel) {
			if (focusView != null) {
				focusView.requestFocus();
			}
		} else {
			// proceeding with registration:
			String pwd;
			try {
				pwd = MyApplication.SHA1(password);
				// Dashes are removed and the digest is lowercased with an English locale, so the
				// value sent does not change with the device language.
				password = pwd.replace("-", "").toLowerCase(Locale.ENGLISH);
				register(firstName, lastName, email, password, men, (String)yearSpinner.getSelectedItem());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	protected void register(String firstName, String lastName, String username,
			String password, boolean men, String year) {
		ServerConnector serverConnector = new ServerConnector(
				getApplicationContext());
		// Connectivity is checked before any dialog or request. When offline, the form only shows
		// a connection toast.
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Rejestruję..");
			if (!(firstName == null || lastName == null || username == null)) {
				URL url;
				try {
					
					DisplayMetrics displaymetrics = new DisplayMetrics();
				    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				    // The screen size in pixels is sent as Device_width and Device_height.
				    int height = displaymetrics.heightPixels;
				    int width = displaymetrics.widthPixels;
					String gcmId = "";
					if (!TextUtils.isEmpty(gcmHelper.getGcmRegistrationId())) {
						gcmId = gcmHelper.getGcmRegistrationId();
					}
					
					// First and last name are encoded separately and joined with an encoded space
					// into Name. "Wcześniej" is sent as 1919, one year before the first listed
					// year. Gender is 1 for men and 0 for women, and From_Facebook is fixed at 0.
					// The password is the lowercased hash from registerUser and is appended
					// without further encoding.
					url = new URL(
							"https://api.service.example/ws/RegisterUser.ashx?Email="
									+ URLEncoder.encode(username, "utf-8")
									+ "&Name="
									+ URLEncoder.encode(firstName, "utf-8")
									+ "%20"
									+ URLEncoder.encode(lastName, "utf-8")
									+ "&Password="
									+ password
									+ "&Age_ID="
									+ ("Wcześniej".equals(year) ? "1919" : year)
									+ "&Gender="
									+ (men ? "1" : "0")
									+ "&From_Facebook="
									+ "0"
									+ "&Device_width="
									+ width
									+ "&Device_height="
									+ height
									+ "&Push_ID="
									+ gcmId);
					
					// doInBackground runs the blocking fetch off the UI thread. onPostExecute runs
					// on the UI thread, where dialogs, toasts and finish are allowed.
					AsyncTask<URL, Void, String> registerTask = new AsyncTask<URL, Void, String>() {

						@Override
						protected String doInBackground(URL... params) {
							return serverConnector.getJSON(params[0]);
						}

						@Override
						protected void onPostExecute(String result) {
							// A null or empty body means no usable reply, which is handled with
							// the generic help-desk message.
							if (result == null || "".equals(result)) {
								dismissProgressDialog();
								showRegistrationProblems("Wystąpił problem z rejestracją. Prosimy o skontaktowanie się z Działem Pomocy ExampleApp");
							} else {
								
								// parsing JSON:
								try {
									JsonElement jelement = new JsonParser()
											.parse(result);
									JsonObject jobject = jelement.getAsJsonObject();

									String success = jobject.get("Success")
											.getAsString();

									// Success must be the string "true"; anything else counts as a
									// failure. Only the server's duplicate-account message is
									// shown verbatim, and every other message is replaced by the
									// generic one.
									if (success == null || !"true".equals(success)) {
										String message = jobject.get("Message")
												.getAsString();
										if (message != null
												&& "Konto z podanym adresem email już istnieje"
														.equals(message)) {
											showRegistrationProblems(message);
										} else {
											showRegistrationProblems("Wystąpił problem z rejestracją. Prosimy o skontaktowanie się z Działem Pomocy ExampleApp");
										}
										dismissProgressDialog();
									} else {
										// UserData is rebuilt from the nested UserData object with
										// Gson and handed back through the same intent that
										// started this activity.
										Gson gson = new Gson();
										String userDataString = jobject
												.getAsJsonObject("UserData")
												.toString();
										UserData userData = gson.fromJson(
												userDataString, 
												UserData.class);
										
										dismissProgressDialog();
										showUserRegistered();
										Intent intent = getIntent();
										intent.putExtra("USER", userData);
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								} catch (RuntimeException e) {
									// not JSON, or a field is missing
									showRegistrationProblems("Wystąpił problem z rejestracją. Prosimy o skontaktowanie się z Działem Pomocy ExampleApp");
								}
							}

							// Runs after every branch. Earlier calls have usually closed the
							// dialog already, and this repeat does nothing once isShowing is
							// false.
							dismissProgressDialog();

						}
					};
					// doInBackground reads only params[0]; the two null arguments are ignored.
					registerTask.execute(url, null, null);
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else
		// no connection
		{
			dismissProgressDialog();
			showConnectionProblems();
		}
	}
	
	private void showConnectionProblems() {
		Toast.makeText(this, "Brak połączenia z Internetem.",
				Toast.LENGTH_LONG).show();
	}
	
	private void showRegistrationProblems(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();		
	}

	public void showProgressDialog(String text) {
		progressDialog = ProgressDialog.show(this, "", text);
		progressDialog.setCancelable(true);
		// Cancelling the dialog with Back routes through dismissProgressDialog, which also drops
		// this listener.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dismissProgressDialog();
					}
				});
	}

	public void dismissProgressDialog() {
		// The isShowing check makes extra calls do nothing, such as the second call in
		// onPostExecute after an earlier dismiss.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog.setOnCancelListener(null);
		}
	}

	private void showUserRegistered() {
		Toast.makeText(this, "Użytkownik poprawnie zarejestrowany",
				Toast.LENGTH_LONG).show();
	}

	// handling the event that user clicks the up button on the action bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		// Up finishes without setting a result, so the caller receives the default canceled
		// result.
		case android.R.id.home:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;

	}

	@Override
	public void onClick(View v) {
		// The register button and the rules text both route here; the view id decides between
		// validating the form and opening the rules screen.
		if (v.getId() == buttonRegister.getId()) {
			registerUser();
		} else if (v.getId() == acceptRulesText.getId()) {
			Intent rulesIntent = new Intent(this, StatuteActivity.class);
			startActivity(rulesIntent);
		}
	}

	/**
	 * Toggling the rules checkbox clears the "Zaakceptuj Regulamin" error that registerUser sets
	 * on the rules text.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		acceptRulesText.setError(null);
	}

	/**
	 * getCurrentFocus returns null when no view has focus. The resulting exception is swallowed,
	 * so registration still goes on.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}
}
