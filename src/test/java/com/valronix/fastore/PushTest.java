/*
 * Checks that a push naming a news item shows a notification for it and that tapping the
 * notification opens the deals. The test seeds a seller and sets the seller's thumbnail to a
 * picture uploaded to the test server. It then posts a feed item and delivers a messaging intent
 * carrying that item's id to MyFirebaseMessagingService. The notification's title, text and large
 * icon are checked, and its content intent must start NewsActivity with CLEAR_TOP. Native graphics
 * mode gives real bitmap encoding and pixels, which the PNG upload and the pixel checks need.
 */
package com.valronix.fastore;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: a push with a news id shows that news with the seller's round picture; a tap opens the deals. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AppTestCase {

    @Test
    public void pushShowsTheNewsWithTheSellersRoundPictureAndTapOpensTheDeals() throws Exception {
        String title = "Push tea house " + System.nanoTime();
        // A unique shop name, so the notification title can only match this seller.
        Seed seller = new Seed(server.url()).user("push" + System.nanoTime() + "@example.com", "secret1", "Pia")
                .seller(title, 61.45, 41.52, "tea");
        // Points the seller's thumbUrl at the uploaded red picture that the notification icon is
        // built from.
        seller.bearer("PATCH", "api/sellers/" + seller.sellerId,
                new JSONObject().put("thumbUrl", upload(Color.RED)).toString());
        String feedId = seller.feed("Green tea two for one", "tea");

        // setClass sends the intent straight to the service. _id names the feed item the push is
        // about.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app(), MyFirebaseMessagingService.class)
                .putExtra("_id", feedId);
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", new Condition() {
            @Override
            public boolean met() {
                // time passes: Picasso hands its results over in batches 200 ms apart, and the
                // collector runs (Picasso holds its targets weakly)
                System.gc();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        // Takes the notification posted with id 0.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Green tea two for one", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap icon = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(app())).getBitmap();
        // A red centre with a fully transparent pixel at (1, 1) shows the picture was cut to a
        // circle.
        assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        assertEquals("outside the circle", 0, Color.alpha(icon.getPixel(1, 1)));

        shown.contentIntent.send();
        // The content intent's start is recorded on the application's shadow, not on an activity.
        Intent deals = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), deals.getComponent().getClassName());
        assertTrue((deals.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Destroys the service so it does not outlast the test.
        service.destroy();
    }

    /** Puts a 96x96 picture of one colour on the server's S3 side; returns its public URL. */
    private static String upload(int color) throws Exception {
        // ARGB_8888 keeps an alpha channel, and PNG at quality 100 is lossless, so the colour
        // arrives unchanged.
        Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Trusts the certificate in StubServer's trust store, so the HTTPS upload to the server's
        // AWS host can complete its handshake.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(StubServer.trustStore());
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(null, trust.getTrustManagers(), null);
        // A nanoTime key, so each upload gets its own object.
        String key = "push" + System.nanoTime() + ".png";
        HttpsURLConnection put = (HttpsURLConnection) new URL("https://" + server.awsHost() + "/example-bucket/" + key)
                .openConnection();
        put.setSSLSocketFactory(tls.getSocketFactory());
        put.setConnectTimeout(10000);
        put.setReadTimeout(10000);
        put.setRequestMethod("PUT");
        put.setRequestProperty("Content-Type", "image/png");
        put.setDoOutput(true);
        OutputStream out = put.getOutputStream();
        out.write(png.toByteArray());
        out.close();
        // The upload must answer 200 before its URL is handed back.
        assertEquals(200, put.getResponseCode());
        // The public URL is the server's files base followed by the same key.
        return server.filesUrl() + key;
    }
}
