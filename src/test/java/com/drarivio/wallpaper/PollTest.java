/*
 * Tests PollActivity, whose list holds question rows and a final row with the submit button.
 * Answers are joined into one AnswerData string, "question:answer" parts separated by ';' and
 * multiple choices by ','. Blank text answers are left out, and a form with nothing given is
 * refused. A submitted poll returns RESULT_POLL_SUBMITTED, which makes the feed reload. Offline
 * submits, closed polls and server refusals keep the activity open and store nothing.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivio.wallpaper.account.UserData;
import com.drarivio.wallpaper.home.HomeActivity;
import com.drarivio.wallpaper.home.model.HomeItem;
import com.drarivio.wallpaper.poll.PollActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PollTest extends AppTestCase {

	/**
	 * Toast shown when no question has an answer.
	 */
	private static final String NONE = "Odpowiedź przynajmniej na jedno pytanie!";

	private PollActivity open(long id) {
		storeUser(1, "Jan Kowalski");
		return Robolectric.buildActivity(PollActivity.class,
				new Intent(context(), PollActivity.class).putExtra("ID", id)).setup().get();
	}

	private static ListView list(PollActivity activity) {
		// The adapter is set only after the poll loads, so callers wait here before reading rows.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** The answer area of a question row, built by the poll's adapter: title, divider, answers. */
	private static ViewGroup answers(ListView list, int position) {
		// Builds a fresh row view; in its answer container the widgets the tests use start at
		// child index 2.
		return (ViewGroup) list.getAdapter().getView(position, null, list).findViewById(R.id.sa_ll);
	}

	private static void submit(ListView list) {
		// The submit button sits in the last adapter row.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.sa_submit_btn).performClick();
	}

	private JsonArray answers() {
		return state().getAsJsonArray("PollAnswers");
	}

	private static boolean hasPoll(ListView feed, long id) {
		for (int i = 0; i < feed.getCount(); i++) {
			Object item = feed.getItemAtPosition(i);
			// Feed items of type 3 are polls; the id picks a specific one.
			if (item instanceof HomeItem && ((HomeItem) item).getType() == 3 && ((HomeItem) item).getId() == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void answersPollFromFeedAndFeedRefreshes() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context(), HomeActivity.class)
				.putExtra("USER", new UserData(1, "Jan Kowalski", "24.5", "/gfx/avatars/1.jpg"))).setup().get();
		ListView feed = (ListView) home.findViewById(R.id.home_list);
		waitFor(() -> hasPoll(feed, 1));
		for (int i = 0; i < feed.getCount(); i++) {
			if (feed.getItemAtPosition(i) instanceof HomeItem && ((HomeItem) feed.getItemAtPosition(i)).getType() == 3) {
				feed.performItemClick(null, i, 0);
				break;
			}
		}
		Intent started = nextStarted(home);
		PollActivity poll = Robolectric.buildActivity(PollActivity.class, started).setup().get();
		ListView list = list(poll);
		((EditText) answers(list, 2).getChildAt(2)).setText(" Lidl; Biedronka ");
		((ViewGroup) answers(list, 3).getChildAt(2)).getChildAt(1).performClick();
		answers(list, 4).getChildAt(2).performClick();
		// Checking two boxes of question 3 gives the comma-joined "31,33".
		answers(list, 4).getChildAt(4).performClick();
		submit(list);
		waitFor(poll::isFinishing);
		assertEquals("Twoja odpowiedź została zarejestrowana.", ShadowToast.getTextOfLatestToast());
		assertEquals("1:Lidl Biedronka;2:22;3:31,33", answers().get(0).getAsJsonObject().get("AnswerData").getAsString());
		assertEquals(HomeActivity.RESULT_POLL_SUBMITTED, shadowOf(poll).getResultCode());

		// Delivering the poll's result to home must reload the feed, removing poll 1 and bringing
		// in poll 2.
		shadowOf(home).receiveResult(started, shadowOf(poll).getResultCode(), shadowOf(poll).getResultIntent());
		waitFor(() -> hasPoll(feed, 2) && !hasPoll(feed, 1));
	}

	@Test
	public void joinsOnlyGivenAnswers() throws Exception {
		ListView list = list(open(1));
		httpsOnly();
		((EditText) answers(list, 2).getChildAt(2)).setText("Lidl");
		((EditText) answers(list, 2).getChildAt(2)).setText(" ; ");
		submit(list);
		assertEquals(NONE, ShadowToast.getTextOfLatestToast());
		assertEquals(0, answers().size());

		ViewGroup radios = (ViewGroup) answers(list, 3).getChildAt(2);
		radios.getChildAt(0).performClick();
		// In the radio group the last choice wins, giving 22.
		radios.getChildAt(1).performClick();
		answers(list, 4).getChildAt(2).performClick();
		// Clicking the same box twice unchecks it, so question 3 is sent as "3:" with no choices,
		// while the blank question 1 is left out entirely.
		answers(list, 4).getChildAt(2).performClick();
		submit(list);
		waitFor(() -> answers().size() == 1);
		assertEquals("2:22;3:", answers().get(0).getAsJsonObject().get("AnswerData").getAsString());
	}

	@Test
	public void showsPollWithoutSubtitle() {
		synchronized (server.state()) {
			// A null Subtitle must still give five rows.
			server.state().getAsJsonArray("Polls").get(0).getAsJsonObject().add("Subtitle", JsonNull.INSTANCE);
		}
		ListView list = list(open(1));
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void closedPollShowsDialogAndCloses() {
		// Poll 3 is closed on the server: the activity shows a dialog and finishes when it is
		// confirmed.
		PollActivity activity = open(3);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Przykro nam, ale ankieta została zamknięta.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void withoutNetworkOrOnRefusalSendsNothingAndStays() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		PollActivity activity = open(2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The dialog's positive button retries the load once the network is back.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = list(activity);

		((ViewGroup) answers(list, 2).getChildAt(2)).getChildAt(0).performClick();
		shadowOf(cm).setActiveNetworkInfo(null);
		// An offline submit is refused locally with a toast and nothing is sent.
		submit(list);
		assertEquals("Brak połączenia z Internetem.", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		synchronized (server.state()) {
			// Closing poll 2 on the server makes the next submit be refused by the server: no
			// answer is stored and the activity stays open.
			server.state().getAsJsonArray("Polls").get(1).getAsJsonObject().addProperty("Closed", true);
		}
		submit(list);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Nie udało się zarejestrować"));
		assertEquals(0, answers().size());
		assertFalse(activity.isFinishing());
	}
}
