/*
 * Screen showing the user's transaction history in a list with sticky headers, plus a button that
 * opens RepayActivity. onCreate styles the action bar, inflates the layout and calls
 * getAccountHistory. That method checks the network, shows a progress dialog, reads the stored
 * user id and starts AccountHistoryTask, whose result fills the list through setHistoryAdapter.
 * Without a network a retry dialog appears, the empty-list text becomes a retry button, and the
 * dialog's buttons come back through the DrarivioDialogListener callbacks. Click listeners are
 * attached only while the activity is resumed.
 */
package com.drarivio.wallpaper.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.Constants;
import com.drarivio.wallpaper.DrarivioDialog;
import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.activities.RepayActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AccountHistoryActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, DrarivioDialog.DrarivioDialogListener{

	private StickyListHeadersListView listview;
	private Button repayButton;

	private ProgressDialog progress;
	private AlertDialog noInternetDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyApplication application = MyApplication.getInstance();

		// Looks up the platform's action bar title view by name; if it is not found, the title
		// keeps its default style.
		int actionbarTitleId = getResources().getIdentifier("action_bar_title",
				"id", "android");
		TextView actionbarTextView = (TextView) findViewById(actionbarTitleId);
		if (actionbarTextView != null) {
			actionbarTextView.setTextColor(getResources().getColor(
					R.color.White));
			actionbarTextView.setTypeface(application.roboto_bold);
			actionbarTextView.setTextSize(17f);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("MOJE ZAROBKI");

		setContentView(R.layout.activity_account_history);		

		listview = (StickyListHeadersListView) findViewById(R.id.listview);
		TextView empty = (TextView) findViewById(R.id.empty_text);
		empty.setTypeface(application.roboto_regular);

		// Must follow setContentView, because showNoNetwork and setHistoryAdapter find empty_text
		// in this layout. repayButton is assigned after this call but first used in onResume.
		getAccountHistory();
		
		repayButton = (Button)findViewById(R.id.repay);
		repayButton.setTypeface(application.roboto_light);
	}
	
	/**
	 * The progress dialog is shown before the user id is checked, so every error branch below has
	 * to dismiss it again.
	 */
	private void getAccountHistory() {
		ServerConnector serverConnector = new ServerConnector(
				getApplicationContext());
		URL url = null;
		if (serverConnector.haveNetworkConnection()) {
			showProgressDialog("Pobieranie historii transakcji..");

			SharedPreferences pref = getSharedPreferences(
					Constants.PREFERENCES_NAME, MODE_PRIVATE);
			int userId = pref
					.getInt(Constants.PREFERENCES_USERID, 0);
			// A user id of 0, the default when none is stored, counts as missing. For id 42 the
			// request path is "/ws/Balance.ashx?UserId=42".
			if (userId > 0) {
				try {
					url = new URL(String.format("%s%s%d",
							"https://api.wallcast.example",
							"/ws/Balance.ashx?UserId=", userId));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				if (url != null) {
					AccountHistoryTask task = new AccountHistoryTask();
					task.execute(new URL[] { url });
				} else {
					Toast.makeText(
							this,
							"Błąd aplikacji. Spróbuj ponownie lub skontaktuj się z działem Pomocy Wallcast",
							Toast.LENGTH_LONG).show();

					dismissProgressDialog();
				}
			} else {
				// brak userId
				Toast.makeText(
						this,
						"Błąd aplikacji. Spróbuj ponownie lub skontaktuj się z działem Pomocy Wallcast",
						Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			}
		} else {
			showNoNetwork();
		}
	}

	/**
	 * Listeners are set here and cleared in onPause, so clicks are handled only while the screen
	 * is in the foreground.
	 */
	@Override
	public void onResume() {
		listview.setOnItemClickListener(this);
		repayButton.setOnClickListener(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		listview.setOnItemClickListener(null);
		repayButton.setOnClickListener(null);
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}

	/**
	 * The dialog can be cancelled with back. Cancelling only hides it; the task keeps running and
	 * onPostExecute still fills the list.
	 */
	private void showProgressDialog(String message) {
		progress = ProgressDialog.show(this, "", message, true);
		progress.setCancelable(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissProgressDialog();
			}
		});
	}

	/**
	 * Checks isShowing, so it can run more than once, for example after a cancel and again from
	 * onPostExecute.
	 */
	private void dismissProgressDialog() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress.setOnCancelListener(null);
		}
	}

	/**
	 * A new dialog is built on every call. The empty text becomes the retry control and stays
	 * clickable until setHistoryAdapter clears its listener.
	 */
	private void showNoNetwork() {
		DrarivioDialog dialog = new DrarivioDialog(this);
		noInternetDialog = dialog.create(this);
		noInternetDialog.show();
		TextView empty = (TextView) findViewById(R.id.empty_text);
		empty.setVisibility(View.VISIBLE);
		empty.setText("Błąd połączenia z internetem");
		empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAccountHistory();
			}
		});
	}

	private class AccountHistoryTask extends AsyncTask<URL, Void, String> {
		@Override
		protected String doInBackground(URL... params) {
			ServerConnector serverConnector = new ServerConnector(
					getApplicationContext());
			return serverConnector.getJSON(params[0]);
		}

		@Override
		protected void onPostExecute(String json) {
			// Expects a JSON object whose "History" member is an array of transactions; a body of
			// another shape throws while parsing. An empty or null body leaves the list as it was
			// and only closes the dialog.
			if (!TextUtils.isEmpty(json)) {
				Gson gson = new Gson();
				JsonElement jelement = new JsonParser().parse(json);
				JsonArray jsonTransactions = jelement.getAsJsonObject()
						.getAsJsonArray("History");

				ArrayList<AccountHistoryListItemTransaction> transactionItems = gson
						.fromJson(
								jsonTransactions,
								new TypeToken<List<AccountHistoryListItemTransaction>>() {
								}.getType());

				if (transactionItems != null) {
					setHistoryAdapter(transactionItems);
				}
			}
			dismissProgressDialog();
		}
	}

	/**
	 * Replaces the adapter on each call. With zero items the empty text reads "Brak elementów" and
	 * is shown, otherwise it is hidden; either way its retry listener is removed.
	 */
	public void setHistoryAdapter(
			ArrayList<AccountHistoryListItemTransaction> transactionsItems) {

		AccountHistoryAdapter adapter = new AccountHistoryAdapter(
				getApplicationContext(), transactionsItems);
		listview.setAdapter(adapter);

		TextView empty = (TextView) findViewById(R.id.empty_text);
		if (transactionsItems.size() == 0) {
			empty.setText("Brak elementów");
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
		empty.setOnClickListener(null);
	}

	/**
	 * The up arrow closes the screen with the same closing animation as back.
	 */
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
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.close_next, R.anim.close_main);
	}

	/**
	 * Only repayButton registers this listener, so every click here opens RepayActivity with the
	 * forward animation.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, RepayActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.open_next, R.anim.open_main);		
	}

	/**
	 * Positive button of the no-network dialog: closes it and retries the fetch. The negative
	 * button below only closes it.
	 */
	@Override
	public void onPositiveButtonClick() {
		noInternetDialog.dismiss();
		getAccountHistory();
	}

	@Override
	public void onNegativeButtonClick() {
		noInternetDialog.dismiss();
	}
}
