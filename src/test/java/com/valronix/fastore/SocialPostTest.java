/*
 * Checks the order in which a newly saved news item is offered to the social networks the seller
 * switched on. addNews seeds a paid seller with a JSON map of network switches, then writes and
 * saves an item in EditNewsActivity. It returns the SellersNewsActivity the editor starts next,
 * and that activity then launches each network's share flow in turn. Every test consumes queued
 * starts from the Robolectric shadow and fakes each network's result, which triggers the next
 * network. The DeviceUp shadow is applied to the whole class through @Config.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.vk.sdk.dialogs.VKShareDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 70: a saved new item is offered to each network the seller switched on, in turn. */
@Config(shadows = SellerAreaTestCase.DeviceUp.class)
public class SocialPostTest extends SellerAreaTestCase {

    @Test
    public void theNewItemGoesToFacebookVkTwitterAndGooglePlusInTurn() throws Exception {
        SellersNewsActivity news = addNews("{\"postFB\":true,\"postVK\":true,\"postTwitter\":true,\"postGP\":true}");

        // Facebook's share dialog (the real SDK); the person closes it
        ShadowActivity.IntentForResult facebook = shadowOf(news).getNextStartedActivityForResult();
        // The real Facebook SDK routes sharing through FacebookActivity, with the "feed" protocol
        // action.
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        assertEquals("feed", facebook.intent.getStringExtra(NativeProtocol.EXTRA_PROTOCOL_ACTION));
        // A canceled result built by the SDK's own protocol helper, so the app sees the person
        // closing the dialog and moves on to VK.
        shadowOf(news).receiveResult(facebook.intent, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(
                facebook.intent, null, new FacebookOperationCanceledException()));
        idle();

        // VK's share dialog (the real SDK), its sign-in asked first; the person cancels it
        VKShareDialog vk = (VKShareDialog) news.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(vk.getDialog().isShowing());
        // VK's sign-in activity must have been started before sharing can go ahead.
        assertTrue(shadowOf(news).getNextStartedActivityForResult().intent.getComponent().getClassName().startsWith("com.vk.sdk"));
        vk.getDialog().cancel();
        idle();

        // Twitter's composer; Google+ once Twitter is back
        ShadowActivity.IntentForResult twitter = shadowOf(news).getNextStartedActivityForResult();
        // Twitter's composer is started for result with request code 1001, and its text carries
        // the item text plus the tag as a hashtag.
        assertEquals(1001, twitter.requestCode);
        assertTrue(twitter.intent.getStringExtra(Intent.EXTRA_TEXT).contains("Flat white for 2 #coffee"));
        // While Twitter is open no other network has been started, so the next queued start is
        // still the list's own.
        assertNothingElseAsked(news);
        shadowOf(news).receiveResult(twitter.intent, Activity.RESULT_OK, null);
        // Only a returned Twitter result (here RESULT_OK) starts the next share, the one with
        // request code 1002.
        assertEquals(1002, shadowOf(news).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void onlyTheSwitchedOnNetworkIsOffered() throws Exception {
        SellersNewsActivity news = addNews("{\"postGP\":true}");
        // With just postGP on, the first and only share start is the one with request code 1002.
        assertEquals(1002, shadowOf(news).getNextStartedActivityForResult().requestCode);
        assertNothingElseAsked(news);
    }

    @Test
    public void vkIsOfferedWithoutAPhotoThatCannotBeLoaded() throws Exception {
        paidSeller("vkphoto", 59.8, 31.2, "{\"postVK\":true}", "tea");
        // The image URL points to a file the server does not have, so loading the photo fails, and
        // the VK dialog must still appear.
        String feed = "{\"description\":\"Green tea\",\"imageUrl\":\"" + server.filesUrl() + "missing" + System.nanoTime()
                + "\",\"author\":{\"_id\":\"a1\",\"title\":\"Tea shop\"},\"products\":[]}";
        // Opens the list directly with the extras the editor would pass, skipping the editor.
        Intent added = new Intent(app(), SellersNewsActivity.class).putExtra("addedNews", true).putExtra("shareSocial", feed);
        final SellersNewsActivity news = Robolectric.buildActivity(SellersNewsActivity.class, added).setup().get();
        waitFor("VK's share dialog", new Condition() {
            @Override
            public boolean met() {
                return news.getSupportFragmentManager().findFragmentByTag("") instanceof VKShareDialog;
            }
        });
    }

    /** The latest start left is the list's own (by the editor). */
    private static void assertNothingElseAsked(Activity news) {
        // Passes only when the next queued start is the list activity itself, meaning no network
        // start is waiting ahead of it.
        assertEquals(SellersNewsActivity.class.getName(),
                shadowOf(news).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A paid seller with those networks switched on adds "Flat white for 2" from the own list. */
    private static SellersNewsActivity addNews(String networks) throws Exception {
        paidSeller("social", 59.8, 31.1, networks, "coffee");
        // Granted when the app was installed (a normal permission the manifest asks for)
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
        SellersNewsActivity list = ownNews();
        list.fab.performClick();
        EditNewsActivity edit = next(list, EditNewsActivity.class);
        type(edit, R.id.news_text, "Flat white for 2");
        type(edit, R.id.news_tag, "coffee");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Waits until the editor reports the item saved. Only then is the list's restart queued.
        saved(edit);
        return next(edit, SellersNewsActivity.class);
    }
}
