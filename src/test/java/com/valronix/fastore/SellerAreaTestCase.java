package com.valronix.fastore;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.valronix.fastore.adapters.NewsHolder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the seller-area tests: the steps they share, and the device's parts Robolectric leaves out. */
public abstract class SellerAreaTestCase extends AppTestCase {

    private static ServiceController<TransferService> transfers;

    static String email(String what) {
        return what + System.nanoTime() + "@example.com";
    }

    /** A user with a verified e-mail (and, given a title, a published seller at the point). */
    static Seed verifiedUser(String email, String title, double lat, double lng, String... products) throws Exception {
        Seed seed = new Seed(server.url()).user(email, "secret1", "Olena");
        seed.bearer("POST", "api/users/verify-email/" + server.lastCode(email), "{}");
        return title == null ? seed : seed.seller(title, lat, lng, products);
    }

    /** The seller paid a month from another device: a top-up, then the subscription. */
    static void paid(Seed seed) throws Exception {
        seed.bearer("POST", "api/sellers/me/verify", "{\"productId\":\"fm_100\",\"transactionId\":\"t"
                + System.nanoTime() + "\",\"receipt\":{\"data\":\"{}\",\"signature\":\"\"}}");
        seed.bearer("POST", "api/sellers/me/buy-subscription", "{\"period\":1,\"autoProlong\":false}");
    }

    /** A verified, published, paid seller (with that change, if any), signed in on this device. */
    static Seed paidSeller(String what, double lat, double lng, String change, String... products) throws Exception {
        String email = email(what);
        Seed seed = verifiedUser(email, what + " " + email, lat, lng, products);
        paid(seed);
        if (change != null) {
            seed.bearer("PATCH", "api/sellers/" + seed.sellerId, change);
        }
        signIn(email, "secret1", true);
        deviceAt(lat, lng);
        return seed;
    }

    /** The seller as the server holds it now (null before there is one). */
    static JSONObject onServer(Seed seed) {
        try {
            String seller = seed.bearer("GET", "api/sellers/me", null);
            return "null".equals(seller) ? null : new JSONObject(seller);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A screen of the seller area, opened as the panel opens it. */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
    }

    /** The own news list, its first-visit lesson closed. */
    static SellersNewsActivity ownNews() {
        SellersNewsActivity news = open(SellersNewsActivity.class);
        news.onBackPressed();
        return news;
    }

    /** Builds the activity of that class that was started (passing over other starts). */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && expected.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(expected, intent).setup().get();
            }
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    /** Waits until the editor saved and left, creating the services it starts meanwhile. */
    static void saved(final Activity editor) {
        waitFor("the save", new Condition() {
            @Override
            public boolean met() {
                runServices();
                return editor.isFinishing();
            }
        });
    }

    static void items(final RecyclerView list, final int count) {
        waitFor(count + " items", new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    /** The list's row at that position, laid out on a phone-sized screen. */
    static NewsHolder row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (NewsHolder) list.findViewHolderForAdapterPosition(position);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String snack(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** A photo as a gallery app hands it over: a PNG file. */
    static Uri galleryPhoto(int width, int height) throws Exception {
        File file = File.createTempFile("gallery", ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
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

    /** Android creates a started service once; later starts of the AWS TransferService reach it. */
    @SuppressWarnings("unchecked")
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (c != TransferService.class) {
                    Robolectric.buildService(c, intent).create().startCommand(0, 1);
                } else if (transfers == null) {
                    transfers = Robolectric.buildService(TransferService.class, intent).create().startCommand(0, 1);
                } else {
                    transfers.withIntent(intent).startCommand(0, 2);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The device's geocoder (a platform service) answers this address. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    /**
     * Android's part of Up, which Robolectric leaves undone: the (standard launch mode) parent
     * starts again with the up Intent and the screen finishes.
     */
    @Implements(NavUtils.class)
    public static class DeviceUp {
        @Implementation
        protected static void navigateUpTo(Activity activity, Intent upIntent) {
            activity.startActivity(upIntent);
            activity.finish();
        }
    }
}
