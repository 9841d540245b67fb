/*
 * Loads one poll for the current user and shows it as a list of typed rows. onCreate reads the
 * poll id from the "ID" extra and the user id from shared preferences, and starts getPoll only
 * when both are positive. getPoll fetches JSON on an AsyncTask through ServerConnector, parses it
 * by hand into PollListItem rows and hands them to PollListAdapter together with both ids. A
 * response with a non-positive ID opens a closed-poll dialog instead of the list. One listener
 * serves both the no-internet dialog and the closed-poll dialog, and tells them apart by which one
 * is showing.
 */
package com.drarivio.wallpaper.poll;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PollActivity extends ActionBarActivity implements DrarivioDialog.DrarivioDialogListener {
	
	/**
	 * Taken from the "ID" extra, 0 when absent, and kept so that retries can request the same
	 * poll.
	 */
	private long pollId;
	private ProgressDialog progressDialog;
	private ListView listView;
	private TextView emptyTV;
	/**
	 * Closed-poll dialog; onPositiveButtonClick treats it as the fallback when the no-internet
	 * dialog is not showing.
	 */
	protected AlertDialog noPollDialog;
	private AlertDialog noInternetDialog;
	private int userId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.poll_activity);
		
		MyApplication flApp = MyApplication.getInstance();
	    int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
	    TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
	    if (actionbarTextView != null) {
	      	actionbarTextView.setTextColor(getResources().getColor(R.color.White));
	      	actionbarTextView.setTypeface(flApp.roboto_bold);
	      	actionbarTextView.setTextSize(17);
	    }
	    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("ANKIETA");
		
		pollId = getIntent().getLongExtra("ID", 0);
		
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		userId = prefs.getInt(Constants.PREFERENCES_USERID, -1);
		
		boolean fromNotification = getIntent().getBooleanExtra("FROM_NOTIFICATION", false);
		// When opened from a notification, both Up and the home icon are hidden, and the stored
		// count is lowered by one, e.g. 5 is saved as 4.
		if (fromNotification) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			int count = prefs.getInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(Constants.PREFERENCES_LAST_MESSAGES_COUNT, --count).commit();
		}
		
		// Uses the standard android list id. The empty text below becomes the retry target in
		// showNoNetwork.
		listView = (ListView) findViewById(android.R.id.list);
		
		emptyTV = (TextView) findViewById(R.id.empty_text);
		emptyTV.setTypeface(flApp.roboto_regular);

		// With a missing poll id (0) or no stored user (-1), nothing is requested and the screen
		// stays as the layout defines it.
		if (pollId > 0L && userId > 0)
		{
			getPoll(pollId, userId);
		}
	}
	
	private void getPoll(final long pollId, final int userId) {
		final ServerConnector serverConnector = new ServerConnector(getApplicationContext());
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Pobieranie ankiety..");
			// Create URL
			URL url = null;
			try {
				// For user 42 and poll 7 the path is /ws/PollItem.ashx?UserId=42&ID=7 on the API
				// host.
				url = new URL(String.format("%s%s%d%s%d", "http://api.example",
						"/ws/PollItem.ashx?UserId=", userId, "&ID=", pollId));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (url != null) {
				AsyncTask<URL, Void, String> pollsTask = new AsyncTask<URL, Void, String>() {
					@Override
					protected String doInBackground(URL... params) {
						return serverConnector.getJSON(params[0]);
					}
			
					@Override
					protected void onPostExecute(String result) {
						Gson gson = new Gson();
						
						if (result != null && !"".equals(result)) {
							
							ArrayList<PollListItem> items = new ArrayList<PollListItem>();
							
							JsonParser parser = new JsonParser();
							// The response is read as a JSON object, and its ID field decides
							// between showing the poll and showing the closed-poll dialog.
							JsonElement jelement = parser.parse(result);
							JsonObject jobject = jelement.getAsJsonObject();
							
							long parsedId = jobject.get("ID").getAsLong();
							if (parsedId > 0)
							{
								String parsedTitle = jobject.get("Title").getAsString();				// Get poll title
								JsonElement subtitle = jobject.get("Subtitle");
								// An absent or JSON-null Subtitle becomes null, so the
								// TextUtils.isEmpty check below skips the subtitle row.
								String parsedSubTitle = subtitle == null || subtitle.isJsonNull() ? null : subtitle.getAsString();
								double parsedPrice = jobject.get("Price").getAsDouble();
								if (parsedTitle != null && !"".equals(parsedTitle)) {
									items.add(new PollListItem(PollListItem.ELEMENT_TYPE_POLL_TITLE, parsedTitle));
								}
								if (!TextUtils.isEmpty(parsedSubTitle)) {
									// The price appears only in the subtitle row and uses a comma
									// decimal: 19.9 becomes "19,9 PLN" and 20 becomes "20,0 PLN".
									items.add(new PollListItem(PollListItem.ELEMENT_TYPE_POLL_SUBTITLE, parsedSubTitle, String.format("%s%s", Double.toString(parsedPrice).replace(".", ","), " PLN")));
								}
							
								JsonArray jArray = jobject.getAsJsonArray("Questions");					// Get questions array
								// Gson maps each element of Questions to a PollQuestion, and each
								// one becomes a row after the header rows, in array order.
								ArrayList<PollQuestion> pollQuestions = gson.fromJson(jArray, new TypeToken<List<PollQuestion>>(){}.getType());
								for (PollQuestion pq : pollQuestions) {
									items.add(new PollListItem(pq));
								}
								// The submit row is appended after every question row, so it is
								// the final item handed to the adapter.
								items.add(new PollListItem(PollListItem.ELEMENT_TYPE_POLL_SUBMIT));
								setListAdapter(items, userId, pollId);	
							}
							else
							{
								// Built from the same DrarivioDialog listener as the no-internet
								// dialog; onPositiveButtonClick tells the two apart.
								DrarivioDialog builder = new DrarivioDialog(PollActivity.this);			// Show no poll dialog
								noPollDialog = builder.create(PollActivity.this, "Przykro nam, ale " +
										"ankieta została zamknięta.", "", "OK");
								noPollDialog.show();
							}
						} else {
							Toast.makeText(
									PollActivity.this,
									"Nie udało się pobrać ankiety. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix",
									Toast.LENGTH_LONG).show();
						}
						// Runs for every outcome, including the closed-poll dialog and the failure
						// toast.
						dismissProgressDialog();
					}
				};
				pollsTask.execute(url, null, null);
			} else {
				// The URL could not be built, so the progress dialog just shown is closed before
				// the toast.
				dismissProgressDialog();
				Toast.makeText(
						this,
						"Nie udało się pobrać ankiety. Spróbuj ponownie lub skontaktuj się z działem Pomocy Tapetix",
						Toast.LENGTH_LONG).show();
			}
		} else {
			showNoNetwork();
		}
	}

	/**
	 * Swaps the empty text for the list and clears any retry listener, and the adapter receives
	 * both ids. The list has no divider, and FOCUS_AFTER_DESCENDANTS lets views inside rows take
	 * focus before the ListView itself does.
	 */
	protected void setListAdapter(ArrayList<PollListItem> items, long userId, long pollId) {
		
		PollListAdapter adapter = new PollListAdapter(this, items);
		adapter.setUserId(userId);
		adapter.setPollId(pollId);
		emptyTV.setVisibility(View.GONE);
		emptyTV.setOnClickListener(null);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void showConnectionProblems() {
		Toast.makeText(this,
				"Brak połączenia z Internetem.",
				Toast.LENGTH_LONG).show();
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
	
	/**
	 * The dialog can be cancelled with back, which only dismisses it; the AsyncTask still runs and
	 * fills the list when it returns.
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
	 * onPostExecute can call it. An IllegalArgumentException thrown by dismiss when the dialog's
	 * window is no longer attached is caught and printed.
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
	 * INVISIBLE keeps the list's layout space while it is hidden. The empty text becomes visible
	 * and, when tapped, retries getPoll with the stored ids.
	 */
	private void showNoNetwork() {
		DrarivioDialog builder = new DrarivioDialog(this);
		noInternetDialog = builder.create(this);
		noInternetDialog.show();
		listView.setVisibility(View.INVISIBLE);
		emptyTV.setVisibility(View.VISIBLE);
		emptyTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPoll(pollId, userId);
			}
		});
	}

	/**
	 * The checks run in order. A showing no-internet dialog means retry: the list is restored and
	 * the empty text's retry listener removed before refetching. Otherwise an existing closed-poll
	 * dialog is dismissed and the activity finishes.
	 */
	@Override
	public void onPositiveButtonClick() {
		if (noInternetDialog != null && noInternetDialog.isShowing())
		{
			noInternetDialog.dismiss();
			listView.setVisibility(View.VISIBLE);
			emptyTV.setOnClickListener(null);
			emptyTV.setVisibility(View.GONE);
			getPoll(pollId, userId);
		}
		else
			if (noPollDialog != null)
			{
				noPollDialog.dismiss();
				finish();
			}
	}
	
	/**
	 * Only the no-internet dialog is dismissed here.
	 */
	@Override
	public void onNegativeButtonClick() {
		noInternetDialog.dismiss();
	}
}
