package com.valronix.fastore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.valronix.fastore.common.TipHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 65-67: the seller's own profile, and editing it with a photo uploaded to the AWS side. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SellerSteps.DeviceGeocoder.class, SellerSteps.DeviceUp.class})
public class SellerOwnProfileTest extends AppTestCase {

    @Test
    public void theSellerFillsInAndPublishesTheProfileWithAPhotoAndSeesItBack() throws Exception {
        String email = SellerSteps.email("profile");
        final Seed seed = SellerSteps.verifiedUser(email, null, 0, 0);
        seed.bearer("POST", "api/sellers", "{\"title\":\"Olena\",\"published\":false}");
        signIn(email, "secret1", true);
        deviceAt(59.44, 24.75);
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SellerSteps.trustAwsSide();

        SellersOwnProfileActivity own = Robolectric.buildActivity(SellersOwnProfileActivity.class,
                new Intent(app(), SellersOwnProfileActivity.class)).setup().get();
        assertTrue(TipHelper.isLessonShown());
        own.onBackPressed();
        assertTrue(shownTexts(own).contains(app().getString(R.string.error_seller_desc)));
        assertTrue(shownTexts(own).contains(app().getString(R.string.profile_not_published)));
        own.findViewById(R.id.fab).performClick();
        final EditSellersProfileActivity edit = SellerSteps.next(own, EditSellersProfileActivity.class);
        assertEquals("Olena", text(edit, R.id.seller_title));

        ((EditText) edit.findViewById(R.id.seller_desc)).setText("Cakes to order");
        ((EditText) edit.findViewById(R.id.seller_loc_desc)).setText("Old town, by the square");
        ((EditText) edit.findViewById(R.id.seller_phone)).setText("12");

        // The map location through the place picker; the device's geocoder names it
        SellerSteps.DeviceGeocoder.addresses.clear();
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Raekoja plats 1");
        address.setCountryName("Estonia");
        SellerSteps.DeviceGeocoder.addresses.add(address);
        edit.findViewById(R.id.seller_loc_map).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "town_tallinn"));
        waitFor("the picked place's address", new Condition() {
            @Override
            public boolean met() {
                return "Raekoja plats 1, Estonia".equals(text(edit, R.id.seller_loc_map));
            }
        });

        // A photo from the gallery
        edit.findViewById(R.id.add_photo_click).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(SellerSteps.photo(600, 400))));
        idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.drop_photo).getVisibility());

        // A bad phone stops the save; a good one is saved in E.164 after the publish confirmation
        ((SwitchCompat) edit.findViewById(R.id.publish_switch)).setChecked(true);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(app().getString(R.string.error_seller_phone_invalid),
                ((TextInputLayout) edit.findViewById(R.id.input_layout_seller_phone)).getError().toString());
        ((EditText) edit.findViewById(R.id.seller_phone)).setText("+380 44 765 4321");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof AlertDialog);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final JSONObject[] saved = new JSONObject[1];
        waitFor("the seller saved with both photos", new Condition() {
            @Override
            public boolean met() {
                try {
                    SellerSteps.runServices();
                    saved[0] = new JSONObject(seed.bearer("GET", "api/sellers/me", null));
                    return saved[0].has("thumbUrl") && edit.isFinishing();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals("+380447654321", saved[0].getString("phone"));
        assertEquals("Cakes to order", saved[0].getString("description"));
        assertEquals("Old town, by the square", saved[0].getString("locationDescription"));
        assertEquals(59.437, saved[0].getJSONArray("location").getDouble(0), 0.001);
        assertTrue(saved[0].getBoolean("published"));
        assertEquals(600, size(saved[0].getString("imageUrl")).getWidth());
        assertEquals(144, size(saved[0].getString("thumbUrl")).getHeight());
        assertTrue(saved[0].getString("imageUrl").startsWith(server.filesUrl()));

        // Back on the own profile with the notice, the photo loaded back from the server
        final SellersOwnProfileActivity back = SellerSteps.next(edit, SellersOwnProfileActivity.class);
        assertEquals(app().getString(R.string.snack_seller_success_updated), SellerSteps.snack(back));
        waitFor("the photo from the server", new Condition() {
            @Override
            public boolean met() {
                return AppFacade.getInstance().getCurrentSeller().getImage() != null;
            }
        });
        assertEquals(View.GONE, back.findViewById(R.id.seller_no_image).getVisibility());
        assertEquals(600, AppFacade.getInstance().getCurrentSeller().getImage().getWidth());
        assertTrue(shownTexts(back).contains("+380 4476 54321"));
        assertTrue(shownTexts(back).contains(app().getString(R.string.profile_published)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap size(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        assertNotNull(url, bitmap);
        return bitmap;
    }
}
