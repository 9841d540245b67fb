/*
 * Lets the user recommend the app to someone by email. A button tap, which only works while
 * resumed, validates the address and checks connectivity. It then sends the user id and the
 * URL-encoded email as a GET query on a background task while a progress dialog shows. The Success
 * flag of the JSON reply chooses between a thank-you toast followed by RESULT_OK and finish, or a
 * toast with the server's Message. With no network a dialog offers a retry, handled through the
 * listener callbacks at the end.
 */
package com.drarivio.wallpaper.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ShareActivity extends ActionBarActivity implements View.OnClickListener, DrarivioDialog.DrarivioDialogListener {

    /**
     * Kept as a field so the listener callbacks can dismiss the no-network dialog.
     */
    private AlertDialog noInternetDialog;
    private ProgressDialog progressDialog;
    private EditText input;
    private Button shareButton;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        MyApplication application = MyApplication.getInstance();
        int actionbarTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionbarTextView = (TextView) findViewById( actionbarTitleId);
        if (actionbarTextView != null) {
            actionbarTextView.setTextColor(getResources().getColor(R.color.White));
            actionbarTextView.setTypeface(application.roboto_bold);
            actionbarTextView.setTextSize(17);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("POLEĆ ZNAJOMYM");

        TextView title = (TextView) findViewById(R.id.share_title);
        TextView text = (TextView) findViewById(R.id.share_text);
        input = (EditText) findViewById(R.id.share_et);
        shareButton = (Button) findViewById(R.id.share_btn) ;

        title.setTypeface(application.roboto_light);
        text.setTypeface(application.roboto_light);
        input.setTypeface(application.roboto_light);
        shareButton.setTypeface(application.roboto_light);
    }

    private void showNoNetwork() {
        DrarivioDialog dialog = new DrarivioDialog(this);
        noInternetDialog = dialog.create(this);
        noInternetDialog.show();
    }

    public void showProgressDialog(String message) {

        // Each call replaces the field. The dialog can be cancelled with back, but cancelling only
        // closes it and does not stop a running request.
        progressDialog = ProgressDialog.show(this, "", message);

        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dismissProgressDialog();
            }
        });

    }

    public void dismissProgressDialog() {

        try {
            // The null and isShowing checks make repeated calls harmless; the success path calls
            // this twice.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog.setOnCancelListener(null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Taps are handled only between onResume and onPause, because the listener is removed
        // again on pause.
        shareButton.setOnClickListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        shareButton.setOnClickListener(null);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.close_next, R.anim.close_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = true;
                finish();
                overridePendingTransition(R.anim.close_next, R.anim.close_main);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        postShareRequest();
    }

    private void postShareRequest() {
        EditText shareET = (EditText) findViewById(R.id.share_et);
        // -1 when no user id is stored; it is still sent unchanged in the query.
        int userId = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE).getInt(Constants.PREFERENCES_USERID, -1);

        final String email = shareET.getText().toString();

        // An empty text or one not matching Patterns.EMAIL_ADDRESS marks the field with an error
        // and focuses it, and no request is made.
        if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            final ServerConnector serverConnector = new ServerConnector(getApplicationContext()) ;
            if (serverConnector.haveNetworkConnection()) {
                showProgressDialog("Przetwarzanie..");

                URL url = null;

                try {
                    // Joins base, path, numeric id and encoded email. For example, user id 42
                    // gives UserId=42, and UTF-8 URL encoding turns '@' into %40 and '+' into %2B
                    // so the address cannot break the query.
                    url = new URL(String.format("%s%s%d%s%s", "http://share-api.example",
                            "/ws/Share.ashx?UserId=",
                            userId, "&email=", URLEncoder.encode(email, "utf-8")));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // url stays null only when one of the two exceptions was caught. In that case the
                // else branch shows the failure toast and closes the progress dialog.
                if (url != null) {


                    @SuppressWarnings("unchecked")
					AsyncTask<URL, Void, String> task = new AsyncTask<URL, Void, String>() {

                        @Override
                        protected String doInBackground(URL... params) {

                            // Runs off the main thread, and its string result is handed to
                            // onPostExecute on the main thread.
                            return serverConnector.getJSON(params[0]);
                        }

                        @Override
                        protected void onPostExecute(String response) {

                            // A non-empty reply is read as a JSON object whose Success boolean
                            // picks the branch. A null or empty reply shows the generic failure
                            // toast.
                            if (!TextUtils.isEmpty(response)) {


                                JsonElement jelement = new JsonParser().parse(response);
                                JsonObject object = jelement.getAsJsonObject();
                                boolean success = object.get("Success").getAsBoolean();

                                if (success) {
                                    Toast.makeText(ShareActivity.this, "Dziękujemy za polecenie aplikacji Drarivio", Toast.LENGTH_LONG).show();

                                    dismissProgressDialog();

                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    // On a refusal the activity stays open, so the user can change
                                    // the address and tap again.
                                    String message = object.get("Message").getAsString();

                                    Toast.makeText(ShareActivity.this, message, Toast.LENGTH_LONG).show();

                                }

                            } else {
                                Toast.makeText(ShareActivity.this, "Nie udało się polecić aplikacji Drarivio. Spróbuj ponownie lub skontaktuj się z działem Pomocy Drarivio", Toast.LENGTH_LONG).show();
                            }

                            // Runs on every path, so the progress dialog closes whatever the
                            // outcome.
                            dismissProgressDialog();
                        }
                    };

                    // Only the first argument reaches doInBackground as params[0]; the two nulls
                    // are unused extra entries.
                    task.execute(url, null, null);
                } else {
                    Toast.makeText(this, "Nie udało się polecić aplikacji Drarivio. Spróbuj ponownie lub skontaktuj się z działem Pomocy Drarivio", Toast.LENGTH_LONG).show();
                    dismissProgressDialog();
                }


            } else {
                showNoNetwork();
            }

        } else {
            shareET.setError("Niepoprawny adres email");
            shareET.requestFocus();
        }
    }

    @Override
    public void onPositiveButtonClick() {
        noInternetDialog.dismiss();
        postShareRequest();
    }

    @Override
    public void onNegativeButtonClick() {
        noInternetDialog.dismiss();
    }
}
