/*
 * Lets a user request a payout of their balance, either to a bank account typed into the form or
 * to a foundation picked from a spinner. onCreate binds the form, starts loading the current
 * balance in a background task and prefills the fields from the details saved after the last
 * successful request. onResume attaches the click, spinner and formatting listeners, and onPause
 * removes them again. The watchers keep the postcode as 00-000 and the account number in
 * space-separated groups, and they switch the submit button on and off. Pressing the button
 * validates every field and then posts the form in a second background task; on an OK reply the
 * details are saved, REPAY_RESULT_OK is set and the activity finishes.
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
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.helpers.HintAdapter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RepayActivity extends ActionBarActivity implements DrarivioDialog.DrarivioDialogListener{

    /**
     * Request code that callers can pass when starting this screen for a result; inside this class
     * only REPAY_RESULT_OK is used, and it is set on a successful request.
     */
    public static final int REPAY_REQUEST = 61;
    public static final int REPAY_RESULT_OK = 200;
	
	/**
	 * Raw "Amount" text from the balance reply, with a dot as decimal separator; it stays null
	 * until that call succeeds, and validation then treats it as 0.
	 */
	private String userBalance;
	
	private EditText firstnameET;
	private EditText lastnameET;
	private EditText streetET;
	private EditText flatET;
	private EditText homeET;
	private EditText postcodeET;
	private EditText cityET;
	private EditText amountET;
	private EditText accountNumberET;
	private Button repayButton;
	private Spinner fundationSpinner;
	
	private HintAdapter adapter;
	/**
	 * Set just before the initial programmatic selection in onResume, so the callback that
	 * selection fires is ignored and only a user's choice counts as picking a foundation.
	 */
	private boolean isFirstSelection;
	/**
	 * Together with isAccountSet this decides the button state: a non-empty account or a picked
	 * foundation is enough to enable it.
	 */
	private boolean isFundationSelected = false;
	private boolean isAccountSet = false;
	
	private TextWatcher textWatcher;
    /**
     * Length of the account text after the previous edit; comparing against it separates typing
     * (text grew) from deleting, so a space is appended only while the text grows.
     */
    public int accountLength = 0;
    
    private TextWatcher postcodeWatcher;
	/**
	 * Plays the same role as accountLength, but for the postcode field.
	 */
	public int postcodeLength = 0;
	
	private ProgressDialog progressDialog;
	
	private AlertDialog noInternetDialog;
	/**
	 * Records which call was blocked by missing network: true for sending the request, false for
	 * loading the balance; onPositiveButtonClick reads it to decide what to retry.
	 */
	private boolean repayRequest;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repay_activity);
        
        MyApplication application = MyApplication.getInstance();
		// Looks up the platform's own action bar title view by resource name; the view may not
		// exist with this action bar, hence the null check.
		int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);	
			actionbarTextView.setTextSize(17);
		} 
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("WYPŁATA SRODKÓW");
        
        TextView balance = (TextView) findViewById(R.id.repay_balance);
        balance.setTypeface(application.roboto_light);
        
		firstnameET = (EditText) findViewById(R.id.repay_name);
		lastnameET = (EditText) findViewById(R.id.repay_lastname);
		streetET = (EditText) findViewById(R.id.repay_street);
		flatET = (EditText) findViewById(R.id.repay_flat);
		homeET = (EditText) findViewById(R.id.repay_home);
		postcodeET = (EditText) findViewById(R.id.repay_postcode);
		cityET = (EditText) findViewById(R.id.repay_city);
		amountET = (EditText) findViewById(R.id.repay_amount);
		accountNumberET = (EditText) findViewById(R.id.repay_account_number);
		repayButton = (Button) findViewById(R.id.repay_button);	
		fundationSpinner = (Spinner) findViewById(R.id.repay_fundations_spinner);
		
		TextView accountTV = (TextView) findViewById(R.id.repay_account_number_tv);
		TextView fundationTV = (TextView) findViewById(R.id.choose_fundation_tv);
        
	    //ustawiamy wszystkie elementy na roboto light
		firstnameET.setTypeface(application.roboto_light);
		lastnameET.setTypeface(application.roboto_light);
		streetET.setTypeface(application.roboto_light);
		flatET.setTypeface(application.roboto_light);
		homeET.setTypeface(application.roboto_light);
		postcodeET.setTypeface(application.roboto_light);
		cityET.setTypeface(application.roboto_light);
		amountET.setTypeface(application.roboto_light);
		accountNumberET.setTypeface(application.roboto_light);
		repayButton.setTypeface(application.roboto_light);
		accountTV.setTypeface(application.roboto_light);
		fundationTV.setTypeface(application.roboto_light);
		
		// Stays disabled until an account number is present or a foundation is picked;
		// getUserLastRepayInfo may enable it again straight away.
		repayButton.setEnabled(false);
		
		// Watchers are created once here but attached only in onResume, so the setText calls in
		// getUserLastRepayInfo run without any reformatting or button toggling.
		textWatcher = new RepayTextWatcher();
		postcodeWatcher = new PostCodeTextWatcher();
		
		// The balance loads asynchronously; the prefill on the next line runs at once and does not
		// wait for it.
		getUserBalance();
		getUserLastRepayInfo();
    }

	/**
	 * Missing keys give empty fields. A saved account number both fills its field and enables the
	 * button directly, because no watcher is attached yet to do it.
	 */
	private void getUserLastRepayInfo() {
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		firstnameET.setText(prefs.getString(Constants.PREFERENCES_REPAY_NAME, ""));
		lastnameET.setText(prefs.getString(Constants.PREFERENCES_REPAY_SURNAME, ""));
		streetET.setText(prefs.getString(Constants.PREFERENCES_REPAY_STREET, ""));
		flatET.setText(prefs.getString(Constants.PREFERENCES_REPAY_FLAT, ""));
		homeET.setText(prefs.getString(Constants.PREFERENCES_REPAY_HOME, ""));
		postcodeET.setText(prefs.getString(Constants.PREFERENCES_REPAY_POSTCODE, ""));
		cityET.setText(prefs.getString(Constants.PREFERENCES_REPAY_CITY, ""));
		
		String accountNumber = prefs.getString(Constants.PREFERENCES_REPAY_ACCOUNT, "");
		if(!TextUtils.isEmpty(accountNumber)){
			accountNumberET.setText(accountNumber);
			repayButton.setEnabled(true);
		}
	}

	private void getUserBalance() {
    	
    	final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
    	if(serverConnector.haveNetworkConnection()){
    		
    		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    		// The user id defaults to 0 when none was stored and is appended to the query as a
    		// plain decimal.
    		int userId = prefs.getInt(Constants.PREFERENCES_USERID, 0);
    		
    		URL url = null;
    		
    		try {
				url = new URL(String.format("%s%s%d", "https://api.wallpaper-service.example", "/ws/Balance.ashx?UserId=", userId));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

    		if(url != null){
    			
    			// This dialog can be cancelled, but cancelling only hides it; the task keeps
    			// running and onPostExecute still updates the screen.
    			showProgressDialog("Synchronizacja..");
    			AsyncTask<URL, Void, String> task = new AsyncTask<URL, Void, String>(){
    				 			
    				@Override
    				protected String doInBackground(URL... params) {
    					// Runs on the worker thread; an empty result is treated as a failure in
    					// onPostExecute.
    					return serverConnector.getJSON(params[0]);
    				}
    			 	
    				@Override
    				protected void onPostExecute(String json) {
    					// An empty reply shows an error toast and closes the screen.
    					if(!TextUtils.isEmpty(json)){
    				        JsonElement jelement = new JsonParser().parse(json);
    				        JsonObject  jobject = jelement.getAsJsonObject();
    				        // Assumes the reply is a JSON object with an "Amount" member. The raw
    				        // string keeps its dot so repayUser can parse it; only the displayed
    				        // copy swaps the dot for a comma, e.g. "12.5" is shown in bold as
    				        // 12,5.
    				        userBalance = jobject.get("Amount").getAsString();
    				        
    				        TextView balanceTV = (TextView)findViewById(R.id.repay_balance);
    				        balanceTV.setText(Html.fromHtml(String.format("%s%s%s", "Dostępne środki: <b>", userBalance.replace('.', ','), "</b>")));
    					}else{
    						Toast.makeText(RepayActivity.this, "Błąd synchronizacji", Toast.LENGTH_LONG).show();
    						finish();
    					}
    					// Runs on both branches, so the dialog is hidden even after finish() has
    					// been called.
    					dismissProgressDialog();
    				}
    			};
    			task.execute(url, null, null);		
    		}        	
    	}else{
    		
    		//wyswietlamy dialog - brak netu
    		showNoNetwork(false);
    	}
	}
	
    @Override
    protected void onResume() {
        
    	// Listeners are attached on every resume and detached in onPause, so they are never
    	// registered twice.
    	repayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				repayUser();
			}
		});
    	
    	// The adapter is rebuilt on each resume, which also puts the spinner back to its starting
    	// position.
    	List<String> list = Arrays.asList(getResources().getStringArray(R.array.fundations_array));
    	adapter = new HintAdapter(this, list, R.layout.spinner_item);
    	adapter.setDropDownViewResource(R.layout.spinner_item);    	
    	fundationSpinner.setAdapter(adapter);
		isFirstSelection = true;
		// Position adapter.getCount() lies one past the last counted entry. This programmatic
		// selection fires onItemSelected once, and isFirstSelection absorbs that call.
		fundationSpinner.setSelection(adapter.getCount()); //Setting to Last Item  

    	accountNumberET.addTextChangedListener(textWatcher);
    	postcodeET.addTextChangedListener(postcodeWatcher);
    	
    	fundationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// Any later selection marks a foundation as chosen. The button is switched here
				// only when no account is typed, because a typed account has already enabled it.
				if(!isFirstSelection){				
					isFundationSelected = true;		
					if(!isAccountSet){
						repayButton.setEnabled(true);
					}			
				}else{
					isFirstSelection = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Without a foundation the button stays on if an account number is present.
				isFundationSelected = false;
				if(!isAccountSet){
					repayButton.setEnabled(false);
				}
			}
		});
    	
        super.onResume();
    }
    
    /**
     * Keeps the postcode in the 00-000 shape that the validation message asks for: it caps the
     * length at 6, inserts the dash after the second character while typing and drops a stray
     * trailing dash.
     */
    private final class PostCodeTextWatcher implements TextWatcher{


		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			//Do nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//Do nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			boolean change = false;
			// At most one branch rewrites the text per call, checked in this order.
			if(text.length() > 6){
				text = text.substring(0, 6);
				change = true;
			}			 
			else if(text.length() > 0 && text.length() != 3 && text.substring(s.length() - 1).equals("-")){
				//usuwamy myslnik z konca
				text = text.substring(0, text.length() - 1);
				change = true;
			} 
			else if(text.length() > postcodeLength && text.length() == 2){
				text = String.format("%s%s", text, "-");
				change = true;
			}
			else if(text.length() == 3){
				
				String lastChar = text.substring(text.length() - 1);
				if(!"-".equals(lastChar)){
					String start = text.substring(0, text.length() - 1);
					text = String.format("%s%s%s", start, "-", lastChar);
					change = true;
				}				
			}
			
			if(change){
				// setText re-enters afterTextChanged with the new text. That nested call finds
				// nothing to change and sets postcodeLength, which this call then sets to the same
				// value. The cursor is moved to the end because setText resets it.
				postcodeET.setText(text);
				postcodeET.setSelection(text.length());					
			}
			postcodeLength = text.length();
			
		}
		
	}
    
    
    /**
     * Rozpisanie pól numeru konta bankowego: 2 znaki, potem po 4 znaki, oddzielone spacjami.
     */
	private final class RepayTextWatcher implements TextWatcher{

		/**
		 * Keeps the button in step with the field: any text enables it, and clearing the field
		 * leaves the button on only if a foundation was picked.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s)){
				isAccountSet = true;
				repayButton.setEnabled(true);
			}else{
				//moze usunelismy
				isAccountSet = false;
				if(!isFundationSelected){
					repayButton.setEnabled(false);
				}else{
					repayButton.setEnabled(true);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			String text = s.toString();
			if((text.length() == 2 ||
					text.length() == 7 || 
					text.length() == 12 || 
					text.length() == 17 || 
					text.length() == 22 || 
					text.length() == 27) && count != 0){			
			}
		}

		@Override
		public void afterTextChanged(Editable s) { 
			
			String text = s.toString();
			boolean change = false;
			// The account layout is two characters, then groups of four, each group preceded by a
			// space: 26 characters plus 5 spaces give 31, and the trailing space the watcher adds
			// when the last group starts makes the 32 cap, which repayUser also requires for a
			// non-empty account.
			if(text.length() > 32){
				text = text.substring(0, 32);
				change = true;
			}			 
			else if(text.length() > 0 && text.length() != 3 && text.length() != 8 && text.length() != 13
					&& text.length() != 18 && text.length() != 23 && text.length() != 28 && text.substring(s.length() - 1).equals(" ")){
				//usuwamy spacje z konca
				text = text.trim();
				change = true;
			} 
			else if(text.length() > accountLength && (text.length() == 2 || 
					text.length() == 7 || 
					text.length() == 12 || 
					text.length() == 17 || 
					text.length() == 22 || 
					text.length() == 27)){
				text = String.format("%s%s", text, " ");
				change = true;
			}
			else if(text.length() == 3 ||
					text.length() == 8 || 
					text.length() == 13 || 
					text.length() == 18 || 
					text.length() == 23 || 
					text.length() == 28){
				
				String lastChar = text.substring(text.length() - 1);
				if(!" ".equals(lastChar)){
					String start = text.substring(0, text.length() - 1);
					text = String.format("%s%s%s", start, " ", lastChar);
					change = true;
				}				
			}
			
			if(change){
				// As with the postcode, setText re-enters this watcher and onTextChanged, which
				// find the text already formatted.
				accountNumberET.setText(text);
				accountNumberET.setSelection(text.length());				
			}
			accountLength = text.length();
		}	
		
		
	}
	
	/**
	 * Checks the fields in form order and marks each failing one with an error; focus goes to the
	 * first failure and nothing is sent. The house field is never checked, and the account field
	 * is optional.
	 */
	protected void repayUser() {
		
		hideKeyboard();
		
		firstnameET.setError(null);
		lastnameET.setError(null);
		amountET.setError(null);
		accountNumberET.setError(null);
		streetET.setError(null);
		flatET.setError(null);
		homeET.setError(null);
		postcodeET.setError(null);
		cityET.setError(null);
		
		
		boolean cancel = false;
		View focusView = null;
		
		String firstName = firstnameET.getText().toString();
		String lastName = lastnameET.getText().toString();
		String street = streetET.getText().toString();
		String flat = flatET.getText().toString();
		String home = homeET.getText().toString();
		String postcode = postcodeET.getText().toString();
		String city = cityET.getText().toString(); 
		String amount = amountET.getText().toString();
		String account = accountNumberET.getText().toString();
		
		if (TextUtils.isEmpty(firstName)) {
			firstnameET.setError("Pole wymagane");
			focusView = firstnameET;
			cancel = true;
		}
		
		if(TextUtils.isEmpty(lastName)){
			lastnameET.setError("Pole wymagane");
			// The ternary keeps the first failing field as the focus target; later failures only
			// add their own error messages.
			focusView = focusView == null ? lastnameET : focusView;
			cancel = true;
		}
		
		if(TextUtils.isEmpty(street)){
			streetET.setError("Pole wymagane");
			focusView = focusView == null ? streetET : focusView;
			cancel = true;
		}
		
		if(TextUtils.isEmpty(flat)){
			flatET.setError("Pole wymagane");
			focusView = focusView == null ? flatET : focusView;
			cancel = true;		
		}
		
		if(TextUtils.isEmpty(postcode)){
			postcodeET.setError("Pole wymagane");
			focusView = focusView == null ? postcodeET : focusView;
			cancel = true;
		}else if(postcode.length() != 6){
			postcodeET.setError("Podaj kod w formacie 00-000");
			focusView = focusView == null ? postcodeET : focusView;
			cancel = true;		
		}
		
		if(TextUtils.isEmpty(city)){
			cityET.setError("Pole wymagane");
			focusView = focusView == null ? cityET : focusView;
			cancel = true;
		}
		
		
		if(TextUtils.isEmpty(amount)){
			amountET.setError("Pole wymagane");
			focusView = focusView == null ? amountET : focusView;
			cancel = true;
		}else if(!isNumeric(amount)){
			amountET.setError("Podaj kwotę w formacie 0.00");
			focusView = focusView == null ? amountET : focusView;
			cancel = true;		
		}
		else{
			double requestedAmount = Double.parseDouble(amount.replace(',', '.'));
			// If the balance call never succeeded, userBalance is null and counts as 0, so any
			// positive amount is refused as too large. With a balance of "25.00", an amount of
			// "30" is refused here as well.
			double availableBalance = userBalance == null ? 0 : Double.parseDouble(userBalance);
			if(requestedAmount > availableBalance){
				amountET.setError("Zbyt duża kwota");
				focusView = focusView == null ? amountET : focusView;
				cancel = true;
			}else if(requestedAmount < Constants.MIN_REPAY_AMOUNT){
				// The minimum is shown with a comma, since Double.toString produces a dot.
				amountET.setError(String.format("%s%s%s", "Kwota musi być większa niż ", Double.toString(Constants.MIN_REPAY_AMOUNT).replace(".", ","), " PLN"));
				focusView = focusView == null ? amountET : focusView;
				cancel = true;
			}				
		}

		// An empty account means the foundation route is used; a non-empty account must have the
		// full formatted length of 32.
		if(!TextUtils.isEmpty(account) && account.length() != 32){
			accountNumberET.setError("Nieprawidłowy nr konta");
			focusView = focusView == null ? accountNumberET : focusView;
			cancel = true;
		}
		
		if(cancel){
			// focusView is non-null whenever cancel is true, because every failing check sets it.
			focusView.requestFocus();
		}else{
			// The spinner position is passed so the background task can look up the foundation
			// name when no account was given.
			repayUser(firstName, lastName, street, flat, home, postcode, city, amount, account, fundationSpinner.getSelectedItemPosition());
		}
		
	}

	public static boolean isNumeric(String str)
	{
		// Accepts an optional minus, then digits and an optional dot fraction: "10" and "10.5"
		// pass, while ".5", "10." and "10,5" fail.
		return str.matches("-?\\d+(\\.\\d+)?"); //match a number with optional '-' and decimal.
	}
	
	private void repayUser(final String firstname, final String lastname, final String street, final String flat, final String home, final String postcode, 
			final String city, final String amount, final String account, final int position) {
		
		final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if(serverConnector.haveNetworkConnection()){
			
			showProgressDialog("Przetwarzanie..");
			URL url = null;
			try {
				url = new URL(String.format("%s%s", "https://api.wallpaper-service.example", "/ws/bill_request.ashx?"));
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			
			if(url != null){
				AsyncTask<URL, Void, String> task = new AsyncTask<URL, Void, String>(){
					
					@Override
					protected String doInBackground(URL... params) {
						
						// Each text value is URL-encoded here before it reaches
						// ServerConnector.post; userId and Bill are added unencoded.
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						
						SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
						parameters.add(new BasicNameValuePair("userId", Integer.toString(prefs.getInt(Constants.PREFERENCES_USERID, 0)))); 
					
						try {
							parameters.add(new BasicNameValuePair("Name", URLEncoder.encode(firstname, "utf-8")));
							parameters.add(new BasicNameValuePair("Surname", URLEncoder.encode(lastname, "utf-8")));
							parameters.add(new BasicNameValuePair("Street", URLEncoder.encode(street, "utf-8")));
							parameters.add(new BasicNameValuePair("Flat", URLEncoder.encode(flat, "utf-8")));
							// The house number is optional and is left out of the request when
							// empty.
							if(!TextUtils.isEmpty(home)){
								parameters.add(new BasicNameValuePair("Home", URLEncoder.encode(home, "utf-8")));								
							}
							parameters.add(new BasicNameValuePair("Postcode", URLEncoder.encode(postcode, "utf-8")));
							parameters.add(new BasicNameValuePair("City", URLEncoder.encode(city, "utf-8")));
							// Exactly one of Iban or Opp is sent at most. The account wins when
							// present; otherwise the selected spinner entry's text is sent, but
							// only if the position lies within the adapter's range.
							if(!TextUtils.isEmpty(account)){
								parameters.add(new BasicNameValuePair("Iban", URLEncoder.encode(account, "utf-8")));
							}else{
								if(position >= 0 && position < adapter.getCount()){
									parameters.add(new BasicNameValuePair("Opp", URLEncoder.encode(adapter.getItem(position), "utf-8")));									
								}
							}
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						parameters.add(new BasicNameValuePair("Bill", amount));
						
						return serverConnector.post(params[0], parameters);
					}
					
					@Override
					protected void onPostExecute(String json) {
						if(!TextUtils.isEmpty(json)){
							// Only a reply whose trimmed text is exactly OK counts as success; any
							// other non-empty body takes the failure toast.
							if("OK".equals(json.trim())){
								Toast.makeText(getApplicationContext(), "Twoje żądanie zostało przyjęte.", Toast.LENGTH_LONG).show();
								dismissProgressDialog();								
								// The details are saved only after success, so the next opening
								// prefills them.
								saveUserLastRepayInfo(firstname, lastname, street, flat, home, postcode, city, account);
								Intent intent = new Intent();
								setResult(REPAY_RESULT_OK, intent);
								finish();
							}else{
								Toast.makeText(getApplicationContext(), "Nie udało się przetworzyć żądania. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix", Toast.LENGTH_LONG).show();
							}
						}else{
							Toast.makeText(getApplicationContext(), "Nie udało się przetworzyć żądania. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix", Toast.LENGTH_LONG).show();
						}
						// This also runs after the success branch; the second call does nothing,
						// because dismissProgressDialog checks isShowing first.
						dismissProgressDialog();
					}
				};
				task.execute(url, null, null);		 
			}
		}else{
			// Passing true makes the retry button rerun validation and sending.
			showNoNetwork(true);
		}
	}
	
	/**
	 * Stores the values that getUserLastRepayInfo reads back. An empty home removes its key; an
	 * empty account is stored as an empty string, so the next opening leaves the button disabled.
	 */
	protected void saveUserLastRepayInfo(String firstname, String lastname, String street,
			String flat, String home, String postcode, String city,
			String account) {
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(Constants.PREFERENCES_REPAY_NAME, firstname);
		editor.putString(Constants.PREFERENCES_REPAY_SURNAME, lastname);
		editor.putString(Constants.PREFERENCES_REPAY_STREET, street);
		editor.putString(Constants.PREFERENCES_REPAY_FLAT, flat);
		if(!TextUtils.isEmpty(home)){
			editor.putString(Constants.PREFERENCES_REPAY_HOME, home);			
		}else{
			editor.remove(Constants.PREFERENCES_REPAY_HOME);
		}
		editor.putString(Constants.PREFERENCES_REPAY_POSTCODE, postcode);
		editor.putString(Constants.PREFERENCES_REPAY_CITY, city);
		editor.putString(Constants.PREFERENCES_REPAY_ACCOUNT, account);
		// commit writes synchronously, before the caller reaches finish().
		editor.commit();
	}

	public void showProgressDialog(String text) {
		progressDialog = ProgressDialog.show(this, "", text);
		// Cancelling with back only hides the dialog; the running task is not cancelled.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	dismissProgressDialog();
		    }
		});
	}
	
	public void dismissProgressDialog(){
		try{
			// The guards make repeated calls harmless. dismiss can throw IllegalArgumentException
			// when the dialog's window is no longer attached; that exception is caught and
			// printed.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog.setOnCancelListener(null);
			}
			
		} catch (java.lang.IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog reports back through onPositiveButtonClick and onNegativeButtonClick, which this
	 * activity implements as the DrarivioDialogListener.
	 */
	public void showNoNetwork(boolean repayRequest){
		
		DrarivioDialog fDialog = new DrarivioDialog(this);
		
		//show dialog
		noInternetDialog = fDialog.create(this);
		noInternetDialog.show();
		this.repayRequest = repayRequest;
	}
	
	
    @Override
    protected void onPause() {
    	// Mirrors onResume, so listeners do not pile up on the same views across repeated resumes.
    	accountNumberET.removeTextChangedListener(textWatcher);
    	postcodeET.removeTextChangedListener(postcodeWatcher);
    	fundationSpinner.setOnItemSelectedListener(null);
    	repayButton.setOnClickListener(null);
    	
    	

    	super.onPause();
    }

	@Override
	public void onPositiveButtonClick() {	
		// Retries whichever call was blocked; if there is still no network, the same dialog
		// appears again.
		noInternetDialog.dismiss();
		if(repayRequest){
			repayUser();
		}else{
			getUserBalance();
		}
	}
	
	@Override
	public void onNegativeButtonClick() {
		noInternetDialog.dismiss();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same closing transition as the up button in onOptionsItemSelected.
		overridePendingTransition(R.anim.close_next, R.anim.close_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The up arrow, enabled in onCreate, finishes the screen just like back.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.close_next, R.anim.close_main);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
		
	}
	
	/**
	 * Metoda zamykająca klawiaturę
	 */
	private void hideKeyboard() {

		try{
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when no view has focus; the resulting exception is
			// swallowed by the catch, and nothing happens.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		
		}catch(Exception e){
		}
	}
	
}
