/*
 * These tests cover the seller's news editor, EditNewsActivity, reached from the own list
 * (SellersNewsActivity) by the create button or by a row's edit or copy entry. Each test fills the
 * form, saves, and then reads the item and the seller back from the server with the seller's
 * bearer calls. save taps the save action, waits through saved, and returns the own list that
 * comes up next, which shows the result snack. Native graphics mode gives bitmaps real pixels, so
 * the size check on the photo and the decoded image width can be tested.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.fastore.models.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 73-74: create, edit and copy a news item from the own list; the discard confirmation. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SellerAreaTestCase.DeviceUp.class)
public class EditNewsTest extends SellerAreaTestCase {

    @Test
    public void aNewItemWithTagsADelayedTimeAPinAndACameraPhotoIsSavedAfterTheDiscardQuestion() throws Exception {
        // The seller is paid and offers the product "bread", which the tag field later suggests.
        Seed seed = paidSeller("editnews", 59.5, 31.1, null, "bread");
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trustAwsSide();
        EditNewsActivity edit = create();
        type(edit, R.id.news_text, "Warm rye loaves at noon");

        // Leaving a filled new form asks first (here the person stays)
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Leaving with home while the form holds text shows a discard question. The negative
        // button keeps the editor open.
        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.news_alert_discard), ((TextView) discard.findViewById(android.R.id.message)).getText().toString());
        discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(edit.isFinishing());

        final AutoCompleteTextView tags = edit.findViewById(R.id.news_tag);
        // Typing "bre" fills the suggestion adapter. Its first entry is the existing product
        // "bread".
        tags.setText("bre");
        waitFor("the tags offered", new Condition() {
            @Override
            public boolean met() {
                return tags.getAdapter().getCount() > 0;
            }
        });
        assertEquals("bread", ((Product) tags.getAdapter().getItem(0)).getName());
        // Tags are comma-separated. "pastry" is new, and after saving it appears in both the
        // item's and the seller's products.
        tags.setText("bread, pastry");
        // Switching the pin on makes the saved item the seller's pinnedFeed, which is how the item
        // is found on the server below.
        edit.findViewById(R.id.pinned_switch).performClick();

        // Published tomorrow at 10:30
        edit.findViewById(R.id.check_delay).performClick();
        // tomorrow is computed in the default time zone. Calendar months start at 0, as
        // DatePickerDialog's do, so the values pass straight through.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        edit.findViewById(R.id.news_date_post).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.news_time_post).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A square photo is refused, a 16:9 one taken
        takePhoto(edit, 300, 300);
        assertEquals(app().getString(R.string.error_news_image_size), text(edit, R.id.error_picture));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(edit.isFinishing());
        // 320x180 is 16:9, so this photo is taken.
        takePhoto(edit, 320, 180);
        SellersNewsActivity back = save(edit);
        assertEquals(app().getString(R.string.snack_news_success_added), snack(back));

        JSONObject seller = onServer(seed);
        JSONObject feed = new JSONObject(seed.bearer("GET", "api/feeds/" + seller.getString("pinnedFeed"), null));
        assertEquals("Warm rye loaves at noon", feed.getString("description"));
        assertTrue(feed.getBoolean("deferred"));
        // The server's publishAt is read as UTC, while tomorrow is built in local time. Both
        // become absolute instants before they are compared.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        // Dividing by 60000 compares whole minutes, because tomorrow keeps the current seconds and
        // milliseconds. For example, 10:30:42.123 and 10:30:00 give the same minute count.
        assertEquals(tomorrow.getTimeInMillis() / 60000, iso.parse(feed.getString("publishAt")).getTime() / 60000);
        assertTrue(feed.getJSONArray("products").toString().contains("\"name\":\"pastry\""));
        assertTrue(seller.getJSONArray("products").toString().contains("\"name\":\"pastry\""));
        // The stored image is downloaded and decoded. It keeps the 320 pixel width of the taken
        // photo.
        assertEquals(320, BitmapFactory.decodeStream(new URL(feed.getString("imageUrl")).openStream()).getWidth());
    }

    @Test
    public void editingAndCopyingFromTheListKeepThePinInStep() throws Exception {
        String email = email("copynews");
        Seed seed = verifiedUser(email, "Mill " + email, 59.6, 31.1, "bread");
        paid(seed);
        String rye = seed.feed("Rye bread", "bread");
        // The only item is pinned on the server before sign-in, so the editor opens with the pin
        // switch on.
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, new JSONObject().put("pinnedFeed", rye).toString());
        signIn(email, "secret1", true);
        deviceAt(59.6, 31.1);

        // Edit: the pinned item loses its pin
        final EditNewsActivity edit = fromMenu(ownNews(), 0);
        loaded(edit, "Rye bread");
        assertEquals("bread", text(edit, R.id.news_tag));
        assertTrue(((Checkable) edit.findViewById(R.id.pinned_switch)).isChecked());
        // Turning the pin off and saving removes pinnedFeed from the seller.
        edit.findViewById(R.id.pinned_switch).performClick();
        type(edit, R.id.news_text, "Rye bread, warm");
        SellersNewsActivity back = save(edit);
        assertEquals(app().getString(R.string.snack_news_success_updated), snack(back));
        assertEquals("Rye bread, warm", new JSONObject(seed.bearer("GET", "api/feeds/" + rye, null)).getString("description"));
        assertFalse(onServer(seed).has("pinnedFeed"));

        // Copy: a second item
        items(back.recyclerView, 1);
        // Menu entry 1 copies the item, and saving the copy reports an addition rather than an
        // update.
        EditNewsActivity copy = fromMenu(back, 1);
        loaded(copy, "Rye bread, warm");
        assertEquals(app().getString(R.string.snack_news_success_added), snack(save(copy)));
        // All items of this author are fetched through a URL-encoded JSON filter. There are two,
        // and both carry the same description, so the first one can be checked whatever the order.
        JSONArray all = new JSONArray(seed.bearer("GET", "api/feeds?filter="
                + URLEncoder.encode(new JSONObject().put("author", seed.sellerId).toString(), "UTF-8"), null));
        assertEquals(2, all.length());
        assertEquals("Rye bread, warm", all.getJSONObject(0).getString("description"));
    }

    @Test
    public void anItemDeletedElsewhereBeforeItLoadedIsSavedAsANewOne() throws Exception {
        Seed seed = paidSeller("lostnews", 59.7, 31.1, null, "bread");
        String gone = seed.feed("Rye bread", "bread");
        seed.bearer("DELETE", "api/feeds/" + gone, null);
        // The editor is opened directly with the id of an item already deleted on the server.
        // waitForAnswers waits for the refused load before the form is filled.
        EditNewsActivity edit = Robolectric.buildActivity(EditNewsActivity.class,
                new Intent(app(), EditNewsActivity.class).putExtra("news_id", gone)).setup().get();
        waitForAnswers("the refused load");
        type(edit, R.id.news_text, "Oat loaves");
        type(edit, R.id.news_tag, "bread");
        // Since the item no longer exists, saving reports an addition.
        assertEquals(app().getString(R.string.snack_news_success_added), snack(save(edit)));
    }

    private static EditNewsActivity create() {
        SellersNewsActivity news = ownNews();
        // The create button on the own list starts the editor, and next returns that activity.
        news.fab.performClick();
        return next(news, EditNewsActivity.class);
    }

    /** Edit (0) or copy (1) from the first row's menu of an own item. */
    private static EditNewsActivity fromMenu(SellersNewsActivity news, int item) {
        // Waits for one row, then taps that row's seller icon to open its popup.
        items(news.recyclerView, 1);
        row(news.recyclerView, 0).sellerSubscribe.performClick();
        ((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        return next(news, EditNewsActivity.class);
    }

    private static void loaded(final Activity edit, final String text) {
        waitFor("the item loaded", new Condition() {
            @Override
            public boolean met() {
                // Both fields are filled by the load, so the text must equal the expected one and
                // the tag field must be non-empty.
                return text.equals(text(edit, R.id.news_text)) && !text(edit, R.id.news_tag).isEmpty();
            }
        });
    }

    private static SellersNewsActivity save(EditNewsActivity edit) {
        // The save action is sent as a menu item, just as the toolbar would send it.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        saved(edit);
        return next(edit, SellersNewsActivity.class);
    }

    private static void takePhoto(Activity edit, int width, int height) {
        edit.findViewById(R.id.add_photo_click).performClick();
        // The photo dialog's camera choice must start an image-capture intent for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result is given as a blank ARGB bitmap of the requested size in the "data"
        // extra. idle then lets the editor handle it.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data",
                android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)));
        idle();
    }
}
