package com.valronix.fastore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.support.v7.widget.SwitchCompat;

import com.valronix.fastore.models.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 73-74: create, edit and copy a news item, from the seller's own list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SellerSteps.DeviceUp.class)
public class EditNewsTest extends AppTestCase {

    @Test
    public void aNewItemWithTagsADelayedTimeAPinAndACameraPhotoIsSavedAndListedFirst() throws Exception {
        final Seed seed = SellerSteps.paidSeller("editnews", 59.5, 31.1, "bread");
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SellerSteps.trustAwsSide();
        SellersNewsActivity news = SellerSteps.ownNews();
        news.fab.performClick();
        final EditNewsActivity edit = SellerSteps.next(news, EditNewsActivity.class);

        ((EditText) edit.findViewById(R.id.news_text)).setText("Warm rye loaves at noon");
        final MultiAutoCompleteTextView tags = edit.findViewById(R.id.news_tag);
        tags.setText("bre");
        waitFor("the tags to choose from", new Condition() {
            @Override
            public boolean met() {
                return tags.getAdapter().getCount() > 0;
            }
        });
        assertEquals("bread", ((Product) tags.getAdapter().getItem(0)).getName());
        tags.setText("bread, pastry");
        edit.findViewById(R.id.pinned_switch).performClick();

        // Publication delayed to tomorrow, 10:30
        ((CheckBox) edit.findViewById(R.id.check_delay)).setChecked(true);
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
        assertEquals(View.VISIBLE, edit.findViewById(R.id.fields_container).getVisibility());
        takePhoto(edit, 320, 180);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor("the item saved", new Condition() {
            @Override
            public boolean met() {
                try {
                    SellerSteps.runServices();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return edit.isFinishing();
            }
        });

        JSONObject seller = new JSONObject(seed.bearer("GET", "api/sellers/me", null));
        JSONObject feed = new JSONObject(seed.bearer("GET", "api/feeds/" + seller.getString("pinnedFeed"), null));
        assertEquals("Warm rye loaves at noon", feed.getString("description"));
        assertTrue(feed.getBoolean("deferred"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar publish = Calendar.getInstance();
        publish.setTime(iso.parse(feed.getString("publishAt")));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR) * 10000 + 1030, publish.get(Calendar.DAY_OF_YEAR) * 10000
                + publish.get(Calendar.HOUR_OF_DAY) * 100 + publish.get(Calendar.MINUTE));
        assertEquals("[\"bread\",\"pastry\"]", names(feed.getJSONArray("products")));
        assertEquals("[\"bread\",\"pastry\"]", names(seller.getJSONArray("products")));
        Bitmap photo = android.graphics.BitmapFactory.decodeStream(new java.net.URL(feed.getString("imageUrl")).openStream());
        assertEquals(320, photo.getWidth());

        SellersNewsActivity back = SellerSteps.next(edit, SellersNewsActivity.class);
        assertEquals(app().getString(R.string.snack_news_success_added), SellerSteps.snack(back));
    }

    @Test
    public void editingAndCopyingFromTheListKeepThePinInStep() throws Exception {
        String email = SellerSteps.email("copynews");
        final Seed seed = SellerSteps.verifiedUser(email, "Mill " + email, 59.6, 31.1, "bread");
        SellerSteps.paid(seed);
        final String rye = seed.feed("Rye bread", "bread");
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, new JSONObject().put("pinnedFeed", rye).toString());
        signIn(email, "secret1", true);
        deviceAt(59.6, 31.1);

        // Edit: the pinned item loses its pin
        final EditNewsActivity edit = fromMenu(SellerSteps.ownNews(), 0);
        waitFor("the item loaded", new Condition() {
            @Override
            public boolean met() {
                return "bread".equals(text(edit, R.id.news_tag)) && "Rye bread".equals(text(edit, R.id.news_text));
            }
        });
        SwitchCompat pin = edit.findViewById(R.id.pinned_switch);
        assertTrue(pin.isChecked());
        pin.performClick();
        ((EditText) edit.findViewById(R.id.news_text)).setText("Rye bread, warm");
        final SellersNewsActivity back = save(edit);
        assertEquals(app().getString(R.string.snack_news_success_updated), SellerSteps.snack(back));
        assertEquals("Rye bread, warm", new JSONObject(seed.bearer("GET", "api/feeds/" + rye, null)).getString("description"));
        assertFalse(new JSONObject(seed.bearer("GET", "api/sellers/me", null)).has("pinnedFeed"));

        // Copy: a second item with the same text
        waitFor("the list", new Condition() {
            @Override
            public boolean met() {
                return back.recyclerView.getAdapter() != null && back.recyclerView.getAdapter().getItemCount() == 1;
            }
        });
        final EditNewsActivity copy = fromMenu(back, 1);
        waitFor("the copy loaded", new Condition() {
            @Override
            public boolean met() {
                return "Rye bread, warm".equals(text(copy, R.id.news_text));
            }
        });
        assertEquals(app().getString(R.string.snack_news_success_added), SellerSteps.snack(save(copy)));
        JSONArray all = new JSONArray(seed.bearer("GET", "api/feeds?filter=" + java.net.URLEncoder.encode(new JSONObject().put("author", seed.sellerId).toString(), "UTF-8"), null));
        assertEquals(2, all.length());
        assertEquals(all.getJSONObject(0).getString("description"), all.getJSONObject(1).getString("description"));
    }

    @Test
    public void leavingAFilledNewFormAsksBeforeDiscardingIt() throws Exception {
        SellerSteps.paidSeller("discard", 59.7, 31.1, "tea");
        SellersNewsActivity news = SellerSteps.ownNews();
        news.fab.performClick();
        EditNewsActivity edit = SellerSteps.next(news, EditNewsActivity.class);
        ((EditText) edit.findViewById(R.id.news_text)).setText("Green tea");
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.news_alert_discard), text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellerSteps.next(edit, SellersNewsActivity.class);
    }

    /** Edit (0) or copy (1) from the first row's own-item menu. */
    private static EditNewsActivity fromMenu(final SellersNewsActivity news, int item) {
        waitFor("the list", new Condition() {
            @Override
            public boolean met() {
                return news.recyclerView.getAdapter() != null && news.recyclerView.getAdapter().getItemCount() > 0;
            }
        });
        SellerSteps.row(news.recyclerView, 0).sellerSubscribe.performClick();
        ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, item, item);
        return SellerSteps.next(news, EditNewsActivity.class);
    }

    private static SellersNewsActivity save(final EditNewsActivity edit) {
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor("the item saved", new Condition() {
            @Override
            public boolean met() {
                return edit.isFinishing();
            }
        });
        return SellerSteps.next(edit, SellersNewsActivity.class);
    }

    private static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((android.app.Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void takePhoto(Activity edit, int width, int height) {
        edit.findViewById(R.id.add_photo_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        idle();
    }

    private static String names(JSONArray products) throws Exception {
        JSONArray names = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            names.put(products.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }
}
