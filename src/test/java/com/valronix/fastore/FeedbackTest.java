/*
 * These tests send feedback and reports through FeedbackActivity, then check what the test server
 * last received. The activity is reached three ways: from the drawer of the launched deals screen,
 * from a news row's popup, or from the report action on a seller's profile. dealsRow finds a deal
 * row by the start of its text, find searches a view tree depth-first, and send types, taps send,
 * waits for the confirmation snack and returns the server's copy.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 84: send feedback, or report a news item or a seller with the item attached. */
public class FeedbackTest extends AppTestCase {

    @Test
    public void drawerFeedbackRefusesAnEmptyCommentThenSendsIt() throws Exception {
        NewsActivity deals = (NewsActivity) LessonTest.open(
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        LessonTest.drawerItem(deals, R.id.nav_feedback);
        Activity feedback = LessonTest.open(shadowOf(deals).getNextStartedActivity());

        // The last feedback is read before sending, so an empty comment can be shown to leave the
        // server record unchanged.
        String before = server.lastFeedback();
        shadowOf(feedback).clickMenuItem(R.id.feedback_action_send);
        idle();
        TextInputLayout comment = feedback.findViewById(R.id.layout_feedback);
        // An empty comment sets an error on the input layout instead of sending.
        assertEquals(feedback.getString(R.string.error_feedback_message), String.valueOf(comment.getError()));
        assertEquals("nothing sent", before, server.lastFeedback());

        // The nanoTime suffix makes the text unique, so the server's last record is known to be
        // this one.
        JSONObject sent = send(feedback, "The map is great " + System.nanoTime());
        // Drawer feedback uses the first topic of the feedback array and reports the platform as
        // android.
        assertEquals(app().getResources().getStringArray(R.array.feedback)[0], sent.getString("topic"));
        assertEquals("android", sent.getJSONObject("appData").getString("platform"));
    }

    @Test
    public void reportANewsItemSendsItAttached() throws Exception {
        Seed seller = new Seed(server.url()).user("report" + System.nanoTime() + "@example.com", "secret1", "Olga")
                .seller("Reported shop", 61.2, 42.2, "fish");
        // The text gets a unique suffix, and dealsRow matches by prefix, so the row is found
        // without knowing the suffix.
        String feedId = seller.feed("Fish for free " + System.nanoTime(), "fish");
        View row = dealsRow(61.2, 42.2, "Fish for free");

        row.findViewById(R.id.icon_bottom_menu).performClick();
        idle();
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        Activity report = LessonTest.open(shadowOf(app()).getNextStartedActivity());
        // The report screen's info message names the shop of the reported item.
        assertTrue(((TextView) report.findViewById(R.id.info_message)).getText().toString().contains("Reported shop"));

        String topic = send(report, "Not true").getString("topic");
        // The topic is the first report reason followed by ", {" and the item's JSON, which
        // contains the feed id.
        assertTrue(topic, topic.startsWith(app().getResources().getStringArray(R.array.report)[0] + ", {"));
        assertTrue(topic, topic.contains(feedId));
    }

    @Test
    public void reportASellerSendsItAttached() throws Exception {
        Seed seller = new Seed(server.url()).user("report" + System.nanoTime() + "@example.com", "secret1", "Oleh")
                .seller("Suspicious shop", 61.0, 42.4, "gold");
        seller.feed("Gold for a song " + System.nanoTime(), "gold");
        View row = dealsRow(61.0, 42.4, "Gold for a song");

        // Tapping the row body opens the seller's profile, whose menu has the report action.
        row.findViewById(R.id.row_click).performClick();
        Activity profile = LessonTest.open(shadowOf(app()).getNextStartedActivity());
        shadowOf(profile).clickMenuItem(R.id.action_report);
        Activity report = LessonTest.open(shadowOf(profile).getNextStartedActivity());
        assertTrue(((TextView) report.findViewById(R.id.info_message)).getText().toString().contains("Suspicious shop"));

        String topic = send(report, "Fake gold").getString("topic");
        // A seller report puts the seller id in the topic.
        assertTrue(topic, topic.contains(seller.sellerId));
    }

    /** The launcher at the point; the row of the deal whose text starts so. */
    private static View dealsRow(double lat, double lng, final String text) throws Exception {
        deviceAt(lat, lng);
        // The app is started from its launcher intent after the device is placed at the point.
        final Activity deals = LessonTest.open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        final View[] found = new View[1];
        waitFor("the deal on the screen", new Condition() {
            @Override
            public boolean met() {
                // The whole window is searched on each check, so the deal is found once its row
                // has been bound.
                found[0] = find(deals.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        View row = found[0];
        // The match is the text view itself. Walking up the parents stops at the first view that
        // contains the bottom-menu icon, which is the whole row.
        while (row.findViewById(R.id.icon_bottom_menu) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text starts with
     * the given text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the comment, taps send, waits for the "sent" snack; returns what the server got. */
    private static JSONObject send(final Activity feedback, String text) throws Exception {
        ((EditText) feedback.findViewById(R.id.feedback_comment)).setText(text);
        // Sending is asynchronous. Waiting for the snack with the feedback_send text makes sure
        // the server has the record before it is read.
        shadowOf(feedback).clickMenuItem(R.id.feedback_action_send);
        waitFor("the sent snack", new Condition() {
            @Override
            public boolean met() {
                View snack = feedback.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
                return snack != null && ((TextView) snack).getText().toString().equals(feedback.getString(R.string.feedback_send));
            }
        });
        JSONObject sent = new JSONObject(server.lastFeedback());
        // The comment goes to the server as body, unchanged.
        assertEquals(text, sent.getString("body"));
        return sent;
    }
}
