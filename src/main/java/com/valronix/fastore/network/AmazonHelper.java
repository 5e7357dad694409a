/*
 * Uploads a Bitmap to S3 and reports a URL built from its object key, and scales bitmaps to a size
 * limit. Three lazily created statics form a chain: Cognito credentials feed the S3 client, and
 * the client feeds the TransferUtility. Each is built once, with the first Context passed in, and
 * then shared. uploadImage writes the bitmap to a temp file on an AsyncTask and hands the file to
 * the TransferUtility with a listener. Once the transfer completes, that listener deletes the file
 * and calls back with the URL.
 */
package com.valronix.fastore.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class AmazonHelper {
    private static final String TAG = "AmazonHelper";

    /**
     * Created on the first call of getAmazonCredentials and kept for the process; the S3 client
     * below is built from it.
     */
    private static CognitoCachingCredentialsProvider amazonCredentials;
    private static AmazonS3Client client;
    private static TransferUtility utility;

    private static CognitoCachingCredentialsProvider getAmazonCredentials(Context context) {
        if (amazonCredentials == null) {
            amazonCredentials = new CognitoCachingCredentialsProvider(
                    context,
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.EU_WEST_1 // Region
            );
        }
        return amazonCredentials;
    }

    /**
     * Builds the S3 client from the shared credentials and sets it to EU_WEST_1, the same region
     * as the identity pool. Once the client exists, later Context arguments are ignored.
     */
    private static AmazonS3 getAmazonClient(Context context) {
        if (client == null) {
            client = new AmazonS3Client(getAmazonCredentials(context));
            client.setRegion(Region.getRegion(Regions.EU_WEST_1));
        }
        return client;
    }

    /**
     * uploadImage starts transfers on this instance, and the listener looks them up by id on it,
     * so both must see the same object; the cache guarantees that.
     */
    private static TransferUtility getTransferUtility(Context context) {
        if (utility == null) {
            utility = new TransferUtility(getAmazonClient(context), context);
        }
        return utility;
    }

    public static void uploadImage(final Context context, final Bitmap bitmap, final Callback<String, AppError> callback) {
        // Decimal digits of the millisecond time, then height, then width, joined with no
        // separator. For example, time 1234 ms, height 480 and width 640 give the key 1234480640.
        final String key = "" + new Date().getTime() + bitmap.getHeight() + bitmap.getWidth();

        // Forwards errors and completion to the caller; progress updates are ignored.
        final TransferListener listener = new TransferListener() {
            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.w(TAG, ex);
                // Transfer errors reach the caller as an AppError, after being logged.
                callback.onError(new AppError(ex));
            }

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED produces a result; other states such as IN_PROGRESS give no
                // callback from here.
                if (state == TransferState.COMPLETED) {
                    // The uploaded temp file is no longer needed.
                    new File(getTransferUtility(context).getTransferById(id).getAbsoluteFilePath()).delete();
                    // The base URL comes from the system property fastore.files.url, with a fixed
                    // default, and the object key is appended directly to it.
                    callback.onCompleted(System.getProperty("fastore.files.url", "https://files.example/") + key);
                }
            }
        };
        // Compression and file writing run off the main thread; execute() queues the task on
        // AsyncTask's default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                File file = null;
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so Bitmap.compress ignores the quality argument of 0.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    // The key is used as both prefix and part of the suffix in the default temp
                    // directory. createTempFile needs a prefix of at least three characters, which
                    // the digit key always has.
                    file = File.createTempFile(key, key + ".jpeg");
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(bitmapdata);
                        fos.flush();
                    } finally {
                        // Closing in finally releases the stream even if the write throws, so the
                        // catch below can still delete the file.
                        fos.close();
                    }
                } catch (final IOException e) {
                    Log.w(TAG, e);
                    // Nothing is uploaded: the partial file is dropped and the caller gets the
                    // error on the main thread, as the listener's callbacks arrive there.
                    if (file != null) {
                        file.delete();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(new AppError(e));
                        }
                    });
                    // Returning here means upload is never reached after an IO failure.
                    return null;
                }

                // The listener is passed to upload, so it is attached before the transfer starts.
                AmazonHelper.getTransferUtility(context).upload(
                        "example-bucket",     /* имя бакета */
                        key,    /* имя файла */
                        file,       /* файл который юадим */
                        new ObjectMetadata(),
                        null,
                        listener
                );
                return null;
            }
        }.execute();
    }

    /**
     * Scales proportionally so that the chosen side is at most needSize: the longer side when
     * maximum is true, the shorter one otherwise. It never enlarges. For example, 1200x800 with
     * needSize 600 and maximum true gives size 1200, scale 0.5 and a 600x400 result. With maximum
     * false, size is 800, scale is 0.75 and the result is 900x600. The int casts truncate any
     * fractional pixels.
     */
    public static Bitmap resizeImage(Bitmap img, int needSize, boolean maximum) {
        double scale = 1;
        double size;
        if (maximum)
            size = Math.max(img.getWidth(), img.getHeight());
        else
            size = Math.min(img.getWidth(), img.getHeight());

        // When the side is already within the limit, scale stays 1 and createScaledBitmap is asked
        // for the same dimensions.
        if (size > needSize)
            scale = needSize / size;

        return Bitmap.createScaledBitmap(img,
                (int) (img.getWidth() * scale),
                (int) (img.getHeight() * scale),
                true);
    }
}
