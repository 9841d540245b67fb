/*
 * Renders a poll as a list of rows (title, subtitles, one row per question, and a submit row) and
 * gathers the user's answers while they type or tick options. getView builds every question row
 * from scratch and restores its widgets from listHashMap, keyed by row position and option index.
 * Each edit writes one "questionId:answer" string per question into answerHashMap. The submit row
 * sorts those strings by question ID, joins them with ';' and hands them to postAnswer, which
 * sends them with the IDs given to setUserId and setPollId. Both setters must therefore run before
 * the user can submit. On an "OK" reply the hosting activity finishes with a result that carries
 * the poll ID.
 */
package com.drarivio.wallpaper.poll;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivio.wallpaper.MyApplication;
import com.drarivio.wallpaper.R;
import com.drarivio.wallpaper.ServerConnector;
import com.drarivio.wallpaper.home.HomeActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adapter for poll list.
 */
public class PollListAdapter extends BaseAdapter {
	/**
	 * The hosting activity, used for inflating rows, showing toasts, managing the progress dialog,
	 * and setting the result and finishing after a successful post.
	 */
	private PollActivity context;
	private MyApplication application;
	private List<PollListItem> items;
	/**
	 * Widget state that survives row rebuilds: "editText_<position>" holds the trimmed typed text,
	 * and "checkBox_<position>_<option>" holds "true" or "false" for radio and check options.
	 */
	private HashMap<String,String> listHashMap;
	/**
	 * At most one entry per question, keyed by question ID, with the value
	 * "<questionId>:<answer>"; the values of this map are exactly what the submit button sends.
	 */
	private HashMap<Integer, String> answerHashMap;
	/**
	 * Both IDs stay 0 until their setters are called, and 0 is what gets posted if they never are.
	 */
	private long userId;
	private long pollId;

	public PollListAdapter(PollActivity context, List<PollListItem> objects) {
		this.context = context;
		items = objects;
		listHashMap = new HashMap<String,String>();
		answerHashMap = new HashMap<Integer, String>();
		application = MyApplication.getInstance();
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setPollId(long pollId) {
		this.pollId = pollId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PollListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item ID, because items carry no ID of their own.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Placeholder returned unchanged when the item's type matches none of the branches below.
		View rowView = new View(context);

		// This >= test works only because the three question types are the highest constants (3, 4
		// and 5) in PollListItem; types 0 to 2 fall through to the else-if chain.
		if (getItem(position).getType() >= PollListItem.ELEMENT_TYPE_POLL_TEXT_QUESTION) {
			final PollQuestion question = getItem(position).getQuestion();
			// convertView is never reused, so each call inflates a fresh row and any entered state
			// must be restored from listHashMap.
			rowView = inflater.inflate(R.layout.survey_title_row, parent,
					false);
			LinearLayout ll = (LinearLayout) rowView
					.findViewById(R.id.sa_ll);

			ll.removeAllViews();

			TextView questionTV = new TextView(context);
			questionTV.setText(question.getTitle());
			questionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowView
					.getResources().getDimensionPixelSize(
							R.dimen.sa_question_text_size));
			questionTV.setTypeface(application.roboto_bold);
			LinearLayout.LayoutParams lp_question = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp_question.setMargins(rowView.getResources().getDimensionPixelSize(
					R.dimen.sa_title_margin_left_right), rowView
					.getResources().getDimensionPixelSize(
							R.dimen.sa_question_margin_top), rowView
					.getResources().getDimensionPixelSize(
							R.dimen.sa_title_margin_left_right), 0);
			questionTV.setLayoutParams(lp_question);
			questionTV.setTextColor(rowView.getResources().getColor(
					R.color.sm_bottom_layout_color));
			ll.addView(questionTV);

			// Converts 1dp to pixels for the divider height; for example, at a display density of
			// 2.0 the line is 2px tall.
			float hLine = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					1, rowView.getResources().getDisplayMetrics());

			View line = new View(context);
			LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, (int) hLine);
			line_lp.setMargins(rowView.getResources().getDimensionPixelSize(
					R.dimen.sa_divider_left_right), rowView
					.getResources().getDimensionPixelSize(
							R.dimen.sa_question_line_margin_top), rowView
					.getResources().getDimensionPixelSize(
							R.dimen.sa_divider_left_right), 0);
			line.setLayoutParams(line_lp);
			line.setBackgroundColor(rowView.getResources().getColor(
					R.color.sm_bottom_layout_color));
			ll.addView(line);

			if (getItem(position).getType() == PollListItem.ELEMENT_TYPE_POLL_TEXT_QUESTION) {
				EditText answerET = new EditText(context);
				answerET.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowView
						.getResources().getDimensionPixelSize(
								R.dimen.sa_question_text_size));
				LinearLayout.LayoutParams lp_answer = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp_answer.setMargins(rowView.getResources()
						.getDimensionPixelSize(R.dimen.sa_title_margin_left_right),
						rowView.getResources().getDimensionPixelSize(
								R.dimen.sa_checkbox_margin_top), rowView
								.getResources().getDimensionPixelSize(
										R.dimen.sa_title_margin_left_right), 0);
				answerET.setSingleLine(true);
				answerET.setImeOptions(EditorInfo.IME_ACTION_DONE);
				answerET.setTextColor(rowView.getResources().getColor(
						R.color.tab_selected_background));
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					answerET.setBackground(context.getResources().getDrawable(
							R.drawable.edit_text));
				} else {
					answerET.setBackgroundDrawable(context.getResources()
							.getDrawable(R.drawable.edit_text));
				}
				answerET.setLayoutParams(lp_answer);
				ll.addView(answerET);

				// The watcher is attached before setText runs below, so restoring saved text also
				// passes through afterTextChanged and rebuilds this question's answer entry.
				answerET.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The display copy keeps any semicolons, so a restored field shows exactly
						// what was typed (trimmed).
						listHashMap.put("editText_"+position, s.toString().trim());

						// Semicolons are removed because the submit button separates answers with
						// ';'. Empty text removes the answer.
						String text = s.toString().trim().replace(";", "");
						// For question ID 7, typing "  a;b " stores the answer "7:ab"; clearing
						// the field removes question 7 from the answers.
						if (text != null && !"".equals(text)) {
							answerHashMap.put(question.getID(), question.getID()+":"+text);
						} else {
							answerHashMap.remove(question.getID());
						}
					}
				});

				// When nothing has been typed yet the key is absent, so the field starts empty.
				answerET.setText(listHashMap.get("editText_"+position));
				answerET.setTypeface(application.roboto_regular);
			} else if (getItem(position).getType() == PollListItem.ELEMENT_TYPE_POLL_RADIO_QUESTION) {
				RadioButton[] rb = new RadioButton[question.getItems().size()];
				RadioGroup rg = new RadioGroup(context);
				rg.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < rb.length; i++) {
					final int subPosition = i;
					rb[i] = new RadioButton(context);
					rb[i].setText(question.getItems().get(i).getTitle());
					rb[i].setTypeface(application.roboto_regular);
					// Offsetting by 100 gives each option a distinct view ID within the group,
					// which RadioGroup relies on to keep only one button checked.
					rb[i].setId(i + 100);
					rb[i].setTextColor(rowView.getResources().getColor(
							R.color.tab_selected_background));
					rg.addView(rb[i]);

					rb[i].setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									// Only a newly checked button writes an answer; the button
									// that loses its check records only "false". The entry
									// therefore holds the last chosen option, e.g. "4:17" for
									// question 4 and option ID 17.
									if (isChecked) {
										listHashMap.put("checkBox_"
												+ position + "_"
												+ subPosition, "true");
										answerHashMap.put(question.getID(),
												question.getID()
														+ ":"
														+ question
																.getItems()
																.get(subPosition)
																.getID());
									} else {
										listHashMap.put("checkBox_"
												+ position + "_"
												+ subPosition, "false");
									}
								}
							});

					// Restoring a saved "true" runs the listener above, which re-creates the
					// answer entry for the rebuilt row.
					if ("true".equals(listHashMap.get("checkBox_"
							+ position + "_" + subPosition))) {
						rb[i].setChecked(true);
					} else {
						rb[i].setChecked(false);
					}
				}
				LinearLayout.LayoutParams lp_answer = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp_answer.setMargins(rowView.getResources()
						.getDimensionPixelSize(R.dimen.sa_title_margin_left_right),
						rowView.getResources().getDimensionPixelSize(
								R.dimen.sa_checkbox_margin_top), rowView
								.getResources().getDimensionPixelSize(
										R.dimen.sa_title_margin_left_right), 0);
				rg.setLayoutParams(lp_answer);
				ll.addView(rg);
			} else if (getItem(position).getType() == PollListItem.ELEMENT_TYPE_POLL_CHECK_QUESTION) {
				// A single LayoutParams instance is shared by every checkbox in this row.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(rowView.getResources().getDimensionPixelSize(
						R.dimen.sa_title_margin_left_right), rowView
						.getResources().getDimensionPixelSize(
								R.dimen.sa_checkbox_margin_top), rowView
						.getResources().getDimensionPixelSize(
								R.dimen.sa_title_margin_left_right), 0);

				for (int i = 0; i < question.getItems().size(); i++) {
					final int subPosition = i;
					CheckBox checkBox = new CheckBox(context);
					checkBox.setText(question.getItems().get(i).getTitle());
					checkBox.setTypeface(application.roboto_regular);
					checkBox.setLayoutParams(lp);
					checkBox.setTextColor(rowView.getResources().getColor(
							R.color.tab_selected_background));
					ll.addView(checkBox);
					checkBox.setTag("checkBox_" + position + "_" + i);
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView, boolean isChecked) {
									if (isChecked) {
										listHashMap.put("checkBox_"
												+ position + "_"
												+ subPosition, "true");
									} else {
										listHashMap.put("checkBox_"
												+ position + "_"
												+ subPosition, "false");
									}

									// Rebuilds the whole answer from the saved state of every
									// option, not just the toggled one. For question 5 with option
									// IDs 11, 12 and 13, ticking the first and third gives
									// "5:11,13". Unticking all of them leaves the entry in place
									// as "5:".
									String answer = "";
									boolean isFirst = true;
									// POL_ID_1:ITEM_ID_1,ITEM_ID_3
									for (int k = 0; k < question.getItems()
											.size(); k++) {
										if ("true"
												.equals(listHashMap
														.get("checkBox_"
																+ position
																+ "_" + k))) {
											if (isFirst) {
												answer += question.getItems()
														.get(k).getID();
												isFirst = false;
											} else {
												answer += ","
														+ question.getItems()
																.get(k).getID();
											}
										}
									}

									answerHashMap.put(question.getID(),
											question.getID() + ":" + answer);
								}
							});

					// setChecked(true) on the new box fires the listener and so rebuilds the
					// answer; false matches the new box's initial state, so that call fires
					// nothing.
					if ("true".equals(listHashMap.get("checkBox_"
							+ position + "_" + subPosition))) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				}
			}

		} else if (getItem(position).getType() == PollListItem.ELEMENT_TYPE_POLL_SUBMIT) {
			rowView = inflater.inflate(R.layout.survey_submit_row, parent,
					false);
			Button submit = (Button) rowView.findViewById(R.id.sa_submit_btn);
			submit.setTypeface(application.roboto_light);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String post = "";
					// A copy of the map values is taken so that it can be sorted.
					List<String> answers = new ArrayList<String>(
							answerHashMap.values());
					// Sorts by the question ID before the ':' of each "ID:answer" entry. For
					// example, "3:..." comes before "12:...".
					Collections.sort(answers, new Comparator<String>() {
						@Override
						public int compare(final String object1,
								final String object2) {
							// The ID prefix is always numeric because it comes from the Integer
							// key used in answerHashMap. The result is the difference of the two
							// parsed IDs.
							return Integer.parseInt(object1.substring(0, object1.indexOf(':')))
									- Integer.parseInt(object2.substring(0, object2.indexOf(':')));
						}
					});

					// Every answer is followed by ';', and the trailing one is cut off below; for
					// example, ["3:a", "12:7"] becomes "3:a;12:7".
					for (String answer : answers) {
						post += answer + ";";
					}
					// post is empty only when answerHashMap has no entries.
					if (post != null && !"".equals(post)) {
						post = post.substring(0, post.length() - 1);
						postAnswer(post, userId, pollId);
					} else {
						// Shown when answerHashMap is empty.
						Toast.makeText(context,
								"Odpowiedź przynajmniej na jedno pytanie!", Toast.LENGTH_LONG)
								.show();
					}
				}
			});

		} else if (getItem(position).getType() == PollListItem.ELEMENT_TYPE_POLL_TITLE) {
			rowView = inflater.inflate(R.layout.survey_title_row_new,
					parent, false);
			TextView title = (TextView) rowView.findViewById(R.id.sa_title_tv);
			rowView.setEnabled(false);
			rowView.setOnClickListener(null);
			title.setText(getItem(position).getTitle());
			title.setTypeface(application.roboto_light);
		} else if (getItem(position).getType() == PollListItem.ELEMENT_TYPE_POLL_SUBTITLE) {
			rowView = inflater.inflate(R.layout.survey_subtitle_row_new,
					parent, false);
			TextView title = (TextView) rowView.findViewById(R.id.sa_title_tv);
			TextView price = (TextView) rowView.findViewById(R.id.price);
			rowView.setEnabled(false);
			rowView.setOnClickListener(null);
			title.setText(getItem(position).getTitle());
			price.setText(getItem(position).getPrice());
			title.setTypeface(application.roboto_light);
			price.setTypeface(application.roboto_regular);
		}
		

		return rowView;
	}
	/**
	 * Posts the joined answers in the background, but only when the connector reports a network
	 * connection. The progress dialog opens before the task starts, and onPostExecute, which runs
	 * on the UI thread, reports the outcome and closes the dialog.
	 */
	protected void postAnswer(final String post, final long userId, final long pollId) {
		final ServerConnector serverConnector = new ServerConnector(context.getApplicationContext());
		if(serverConnector.haveNetworkConnection()) {
			context.showProgressDialog("Rejestruję odpowiedź..");
			try {
				// new URL declares MalformedURLException, which the catch below handles by
				// printing the stack trace without posting.
				URL url = new URL("https://poll-api.example/ws/PollAnswer.ashx?");
				AsyncTask<URL, Void, String> pollsTask = new AsyncTask<URL, Void, String>() {
					@Override
					protected String doInBackground(URL... params) {
						// The server receives three form fields: userId, ID (the poll ID) and
						// AnswerData (the ';'-joined answers).
						List<NameValuePair> parameters = new ArrayList<NameValuePair>();
						parameters.add(new BasicNameValuePair("userId", ""+userId));
						parameters.add(new BasicNameValuePair("ID", ""+pollId));
						parameters.add(new BasicNameValuePair("AnswerData", post));		
						return serverConnector.post(params[0], parameters);
					}
					@Override
					protected void onPostExecute(String result) {
						// A null or empty reply and any reply other than "OK" after trimming show
						// the same failure toast, and the activity stays open so the user can
						// retry.
						if (!TextUtils.isEmpty(result)) {
							if ("OK".equals(result.trim())) {
								Toast.makeText(
										context,
										"Twoja odpowiedź została zarejestrowana.",
										Toast.LENGTH_LONG).show();
								context.dismissProgressDialog();
								Intent intent = new Intent();
								intent.putExtra("ID", pollId);
								// RESULT_POLL_SUBMITTED, with the poll ID under "ID", tells the
								// caller which poll was answered.
								context.setResult(HomeActivity.RESULT_POLL_SUBMITTED, intent);
								context.finish();
							} else {
								Toast.makeText(
										context,
										"Nie udało się zarejestrować Twojej odpowiedzi. Spróbuj "
												+ "ponownie lub skontaktuj się z działem Pomocy Nimbra",
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									context,
									"Nie udało się zarejestrować Twojej odpowiedzi. Spróbuj "
											+ "ponownie lub skontaktuj się z działem Pomocy Nimbra",
									Toast.LENGTH_LONG).show();
						}

						// Reached on every outcome, so the dialog is closed even when the post
						// failed.
						context.dismissProgressDialog();
					}
				};

				// Only params[0] is read in doInBackground, so the two trailing nulls are ignored.
				pollsTask.execute(url, null, null);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else {
			// Without a connection no request is made and the dialog is never shown.
			context.showConnectionProblems();
		}
	}
}
