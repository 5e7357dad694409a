/*
 * Screen for sending general feedback or reporting a news item or a seller. Intent extras choose
 * the mode and, for reports, carry the item as JSON, which Gson parses to build an HTML notice
 * shown above the form. The user picks a theme from a spinner and types a comment. The send action
 * checks that the comment is not empty and saves a Feedback whose subject is the theme plus the
 * raw JSON. A disabled flag blocks repeated home or send presses until the save answers.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.Feedback;
import com.valronix.fastore.models.Seller;

import java.text.DateFormat;

public class FeedbackActivity extends BaseActivity {

	/**
	 * Mode codes, read from the extra "Feedback", "report_news" or "report_seller";
	 * DrawerActivity's openFeedback passes FEEDBACK under "Feedback".
	 */
	public static final int FEEDBACK = 2000;
	public static final int REPORT_NEWS = 2001;
	public static final int REPORT_SELLER = 2002;
	private String jsonString;
	private String textReport;
	private String textTheme;
	private boolean disabled;
	private Feed feed;
	private Seller seller;
	private int type;
	private TextView infoMessage;
	private EditText feedbackComment;
	private TextInputLayout layoutFeedback;
	private Spinner feedbackTheme;
	private RelativeLayout infoView;
	private MenuItem itemSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Keys are checked in this order and the first one present wins. With none of them,
			// type stays 0, which matches no branch below, so the report theme list is kept and
			// the title is not changed.
			if (extras.containsKey("Feedback")) {
				type = extras.getInt("Feedback");
			} else if (extras.containsKey("report_news")) {
				type = extras.getInt("report_news");
			} else if (extras.containsKey("report_seller")) {
				type = extras.getInt("report_seller");
			}
			// Builds textReport before any view lookup, since the type branches below display it.
			// Which report text is built depends on the JSON key, not on type.
			if (extras.containsKey("report_news_json")) {
				jsonString = extras.getString("report_news_json");
				feed = new Gson().fromJson(jsonString, Feed.class);
				initFeedbackText(REPORT_NEWS);
			} else if (extras.containsKey("report_seller_json")) {
				jsonString = extras.getString("report_seller_json");
				seller = new Gson().fromJson(jsonString, Seller.class);
				initFeedbackText(REPORT_SELLER);
			}
		}
		Toolbar toolbar = Utils.findView(this, R.id.my_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
		}
		feedbackComment = Utils.findView(this, R.id.feedback_comment);
		feedbackTheme = Utils.findView(this, R.id.feedback_theme);
		infoMessage = Utils.findView(this, R.id.info_message);
		infoView = Utils.findView(this, R.id.info_view);
		// coordinatorLayout is a field inherited from BaseActivity and is assigned here.
		coordinatorLayout = Utils.findView(this, R.id.coordinator_layout);
		layoutFeedback = Utils.findView(this, R.id.layout_feedback);
		feedbackComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit re-validates, showing or clearing the error, and re-enables send,
				// which a successful send had disabled. itemSend is null until the options menu
				// has been created.
				validateData();
				if (itemSend != null) {
					itemSend.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		// Report themes are the default list; only FEEDBACK mode switches to the feedback list.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.report, R.layout.spinner_item);
		if (type == FEEDBACK) {
			infoView.setVisibility(View.GONE);
			adapter = ArrayAdapter.createFromResource(this, R.array.feedback, R.layout.spinner_item);
			if (actionBar != null) {
				actionBar.setTitle(R.string.feedback_title);
			}
		} else if (type == REPORT_NEWS) {
			infoView.setVisibility(View.VISIBLE);
			if (actionBar != null) {
				actionBar.setTitle(R.string.report_title);
			}
			infoMessage.setText(Html.fromHtml(textReport));
		} else if (type == REPORT_SELLER) {
			infoView.setVisibility(View.VISIBLE);
			if (actionBar != null) {
				actionBar.setTitle(R.string.report_title);
			}
			infoMessage.setText(Html.fromHtml(textReport));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feedbackTheme.setAdapter(adapter);
		feedbackTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Keeps the text of the chosen theme, which sendEmail uses as the start of the
				// subject.
				textTheme = feedbackTheme.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		// Takes the first menu item as the send action, so menu_feedback must list send first.
		itemSend = menu.getItem(0);
		return true;
	}

	private void initFeedbackText(int reportType) {
		switch (reportType) {
			case REPORT_NEWS:
				// Fills report_text_news with the publish date in LONG form and the time in SHORT
				// form (both in the default locale), then the author's title.
				DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
				DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
				textReport = String.format(getString(R.string.report_text_news),
						dateFormat.format(feed.getPublishAt().getTime()),
						timeFormat.format(feed.getPublishAt().getTime()),
						feed.getAuthor().getTitle());
				break;
			case REPORT_SELLER:
				textReport = String.format(getString(R.string.report_text_seller), seller.getTitle());
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The disabled flag is shared with send, so a pending save also blocks up
				// navigation; onBackPressed clears it afterwards.
				if (!disabled) {
					disabled = true;
					onBackPressed();
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.feedback_action_send:
				if (!disabled) {
					disabled = true;
					sendEmail();
					result = true;
				} else {
					result = false;
				}
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		disabled = false;
	}

	private void sendEmail() {
		hideKeyboard(FeedbackActivity.this);
		if (validateData()) {
			// The subject is the theme alone for plain feedback, or the theme, a comma and the raw
			// JSON for a report; for example theme "Spam" with JSON {…} gives "Spam, {…}".
			Feedback feedback = new Feedback(this, jsonString == null ? textTheme : textTheme + ", " + jsonString, feedbackComment.getText().toString(),
					AppFacade.getInstance().getCurrentUser());
			feedback.save(new com.valronix.fastore.common.Callback<Boolean, AppError>() {
				@Override
				public void onCompleted(Boolean result) {
					// Send stays disabled after a successful save until the comment is edited
					// again.
					itemSend.setEnabled(false);
					disabled = false;
					showLongSnack(R.string.feedback_send);
				}

				@Override
				public void onError(AppError error) {
					Log.w("FeedbackActivity", "onError: ", error);
					disabled = false;
					showLongSnack(R.string.feedback_failed);
				}
			});
		} else {
			// An empty comment unlocks the flag immediately, so the user can edit the text and
			// send again.
			disabled = false;
		}
	}

	private void hideKeyboard(Activity activity) {
		InputMethodManager imManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		View focusedView = activity.getCurrentFocus();
		// When nothing has focus, a new View is created so that getWindowToken has an object to be
		// called on.
		if (focusedView == null) {
			focusedView = new View(activity);
		}
		imManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	}

	/**
	 * Only an empty comment fails; whitespace counts as text. On success the error is cleared and
	 * the error area is collapsed.
	 */
	private boolean validateData() {
		boolean complete;
		if (feedbackComment.getText().toString().isEmpty()) {
			layoutFeedback.setError(getString(R.string.error_feedback_message));
			complete = false;
		} else {
			layoutFeedback.setError(null);
			layoutFeedback.setErrorEnabled(false);
			complete = true;
		}
		return complete;
	}
}
