/*
 * Robolectric test of the seller's own profile screen and its editor. A user whose seller has only
 * a title fills in the description, location, phone and a gallery photo, saves with publishing on,
 * and the test then reads the seller back from the server and downloads the uploaded images.
 * Native graphics mode gives the bitmaps real pixel sizes to measure, and the base class's
 * DeviceGeocoder shadow names the picked place from the static address the test sets before the
 * picker returns.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.valronix.fastore.common.TipHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 65-67: the seller's own profile, and editing it with a photo uploaded to the AWS side. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SellerAreaTestCase.DeviceGeocoder.class, SellerAreaTestCase.DeviceUp.class})
public class SellerOwnProfileTest extends SellerAreaTestCase {

    // The editor walks through a cancelled picker, a rejected phone and the publish confirmation
    // before the save reaches the server, and the own profile then shows what was saved.
    @Test
    public void theSellerFillsInAndPublishesTheProfileWithAPhotoAndSeesItBack() throws Exception {
        String email = email("profile");
        Seed seed = verifiedUser(email, null, 0, 0);
        // The seller is created with a title only, so the editor opens with "Olena" and no
        // description.
        seed.bearer("POST", "api/sellers", "{\"title\":\"Olena\",\"published\":false}");
        signIn(email, "secret1", true);
        deviceAt(59.44, 24.75);
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        trustAwsSide();

        SellersOwnProfileActivity own = open(SellersOwnProfileActivity.class);
        assertTrue(TipHelper.isLessonShown());
        own.onBackPressed();
        // With no description yet, the profile shows the error_seller_desc text.
        assertTrue(shownTexts(own).contains(app().getString(R.string.error_seller_desc)));
        own.findViewById(R.id.fab).performClick();
        final EditSellersProfileActivity edit = next(own, EditSellersProfileActivity.class);
        assertEquals("Olena", text(edit, R.id.seller_title));
        type(edit, R.id.seller_desc, "Cakes to order");
        type(edit, R.id.seller_loc_desc, "Old town, by the square");
        // "12" is too short for a phone, and the first save below must reject it.
        type(edit, R.id.seller_phone, "12");

        // The map location from the place picker, named by the device's geocoder
        SellerAreaTestCase.DeviceGeocoder.address = new Address(Locale.US);
        SellerAreaTestCase.DeviceGeocoder.address.setAddressLine(0, "Raekoja plats 1");
        SellerAreaTestCase.DeviceGeocoder.address.setCountryName("Estonia");
        // (a first picker is cancelled)
        edit.findViewById(R.id.seller_loc_map).performClick();
        // A cancelled result must leave the editor able to start a fresh picker on the next click.
        ShadowActivity.IntentForResult cancelled = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        edit.findViewById(R.id.seller_loc_map).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "town_tallinn"));
        // Polled because the address comes from the geocoder after the result is handled.
        waitFor("the place's address", new Condition() {
            @Override
            public boolean met() {
                return "Raekoja plats 1, Estonia".equals(text(edit, R.id.seller_loc_map));
            }
        });

        // A photo from the gallery
        edit.findViewById(R.id.add_photo_click).performClick();
        // The photo source is chosen in a dialog; its gallery entry starts a GET_CONTENT request.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // galleryPhoto gives a 600×400 image whose width is checked on the server copy.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto(600, 400)));
        // Lets the picked photo load into the editor before the save.
        idle();

        // A bad phone stops the save; a good one is saved in E.164 after the publish confirmation
        edit.findViewById(R.id.publish_switch).performClick();
        // This first save stops at the phone check, so no confirmation dialog appears yet.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(app().getString(R.string.error_seller_phone_invalid),
                ((TextInputLayout) edit.findViewById(R.id.input_layout_seller_phone)).getError().toString());
        type(edit, R.id.seller_phone, "+380 44 765 4321");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(edit);
        JSONObject saved = onServer(seed);
        // The typed "+380 44 765 4321" is stored without spaces as "+380447654321".
        assertEquals("+380447654321", saved.getString("phone"));
        assertEquals("Old town, by the square", saved.getString("locationDescription"));
        // The device sits at 59.44, which is 0.003 away and outside the 0.001 tolerance, so a
        // match shows the picked place was saved, not the device position.
        assertEquals(59.437, saved.getJSONArray("location").getDouble(0), 0.001);
        assertTrue(saved.getBoolean("published"));
        // The full image keeps the gallery photo's 600-pixel width.
        assertEquals(600, download(saved.getString("imageUrl")).getWidth());
        // The thumbnail is a file of its own with its own size, here 144 pixels high.
        assertEquals(144, download(saved.getString("thumbUrl")).getHeight());

        // Back on the own profile with the notice, the photo loaded back from the server
        SellersOwnProfileActivity back = next(edit, SellersOwnProfileActivity.class);
        assertEquals(app().getString(R.string.snack_seller_success_updated), snack(back));
        waitFor("the photo from the server", new Condition() {
            @Override
            public boolean met() {
                return AppFacade.getInstance().getCurrentSeller().getImage() != null;
            }
        });
        assertEquals(View.GONE, back.findViewById(R.id.seller_no_image).getVisibility());
        // The profile shows the phone regrouped as "+380 4476 54321", not as it was typed.
        assertTrue(shownTexts(back).contains("+380 4476 54321"));
        assertTrue(shownTexts(back).contains(app().getString(R.string.profile_published)));
    }

    // Checks that the URL points under the server's files URL, then decodes whatever the URL
    // returns into a bitmap.
    private static Bitmap download(String url) throws Exception {
        assertTrue(url.startsWith(server.filesUrl()));
        return BitmapFactory.decodeStream(new URL(url).openStream());
    }
}
