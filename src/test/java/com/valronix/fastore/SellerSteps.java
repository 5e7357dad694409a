package com.valronix.fastore;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valronix.fastore.adapters.NewsHolder;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the seller-area tests share: a user or seller put on the server like another device would,
 * the screen a started Intent opens, the snackbar's text.
 */
final class SellerSteps {

    private static int counter;
    private static ServiceController<TransferService> transfers;
    private static int startId;

    private SellerSteps() {
    }

    static String email(String what) {
        return what + (++counter) + "." + System.nanoTime() + "@example.com";
    }

    /** A registered user with a verified e-mail (and, with a title, a published seller at the point). */
    static Seed verifiedUser(String email, String title, double lat, double lng, String... products) throws Exception {
        Seed seed = new Seed(AppTestCase.server.url()).user(email, "secret1", "Olena");
        seed.bearer("POST", "api/users/verify-email/" + AppTestCase.server.lastCode(email), "{}");
        return title == null ? seed : seed.seller(title, lat, lng, products);
    }

    /** The seller paid a month from another device: a top-up, then the subscription. */
    static void paid(Seed seed) throws Exception {
        seed.bearer("POST", "api/sellers/me/verify", "{\"productId\":\"fm_100\",\"transactionId\":\"t"
                + System.nanoTime() + "\",\"receipt\":{\"data\":\"{}\",\"signature\":\"\"}}");
        seed.bearer("POST", "api/sellers/me/buy-subscription", "{\"period\":1,\"autoProlong\":false}");
    }

    /** A verified, published seller who paid a month, signed in on this device at the point. */
    static Seed paidSeller(String what, double lat, double lng, String... products) throws Exception {
        String email = email(what);
        Seed seed = verifiedUser(email, what + " " + email, lat, lng, products);
        paid(seed);
        AppTestCase.signIn(email, "secret1", true);
        AppTestCase.deviceAt(lat, lng);
        return seed;
    }

    /** The seller's own news list as the panel opens it, its first-visit lesson closed. */
    static SellersNewsActivity ownNews() {
        SellersNewsActivity news = Robolectric.buildActivity(SellersNewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SellersNewsActivity.class)).setup().get();
        news.onBackPressed();
        return news;
    }

    /** The list's row at that position, the list laid out on a phone-sized screen. */
    static NewsHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (NewsHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Builds the activity of that class the given one started (skipping earlier, other starts). */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    static String snack(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The device trusts the AWS side's certificate (Robolectric's TLS provider is Conscrypt). */
    static void trustAwsSide() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(StubServer.trustStore());
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        transfers = null;
    }

    /**
     * Android's part for started services: the first start of the AWS TransferService creates it,
     * later starts reach that same service; other services are created as AppTestCase does.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (c != TransferService.class) {
                Robolectric.buildService(c, intent).create().startCommand(0, 1);
            } else if (transfers == null) {
                transfers = Robolectric.buildService(TransferService.class, intent).create().startCommand(0, ++startId);
            } else {
                transfers.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** A photo of the given size, as a gallery app would hand it over (a PNG file). */
    static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 120, 40));
        File file = File.createTempFile("gallery", ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The device's geocoder (a platform service): answers the address it is given here. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(addresses);
        }
    }

    /**
     * Android's part of Up (Robolectric leaves it out): the parent is started again with the up
     * Intent, as for a parent of the standard launch mode, and this screen finishes.
     */
    @Implements(Activity.class)
    public static class DeviceUp extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            activity.startActivity(upIntent);
            activity.finish();
            return true;
        }
    }
}
