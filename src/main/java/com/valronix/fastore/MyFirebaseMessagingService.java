/*
 * Turns each incoming push message into a system notification about a feed item. The item id is
 * read from the message data, and an asynchronous chain then loads the feed item and its author's
 * thumbnail. The thumbnail is cropped to a circle, and a notification that opens the news screen
 * is posted. Each chain step fills part of a shared NotificationModel. An error at any step skips
 * the rest and is only logged.
 */
package com.valronix.fastore;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chain.Done;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.Seller;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "pushNotification";
    /** Holds the author image's download target while it loads (Picasso keeps targets weakly). */
    private View iconView;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String newsId = remoteMessage.getData().get("_id");
        loadNotificationModel(newsId);
    }

    private void showNotification(NotificationModel model) {
        // Opens the news screen. CLEAR_TOP reuses an existing news screen in the task and closes
        // the activities above it.
        Intent i = new Intent(this, NewsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(model.getTitle())
                .setContentText(model.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(model.getMessage()))
                .setSmallIcon(R.drawable.ic_fastore_notify)
                .setLargeIcon(model.getSellerIcon())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed notification id of 0 means each new push replaces the previous notification
        // instead of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Mutable holder that the chain steps fill one field at a time; showNotification reads it only
     * after every step has succeeded.
     */
    private class NotificationModel {
        private String title;
        private String message;
        private Bitmap sellerIcon;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Bitmap getSellerIcon() {
            return sellerIcon;
        }

        public void setSellerIcon(Bitmap sellerIcon) {
            this.sellerIcon = sellerIcon;
        }
    }

    private void loadNotificationModel (final String id) {
        final NotificationModel model = new NotificationModel();
        // Each step's execute receives the next step's callback and the shared done handler, and
        // returns the handler for the previous step's result. Data thus flows id, then Feed, then
        // Bitmap, then done.
        new Chainer()
                .when(new Chain<Runnable, Callback<Feed, AppError>>() {
                    @Override
                    public Runnable execute(final Callback<Feed, AppError> next, Done done) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                Feed.findOne(id, next);
                            }
                        };
                    }
                })
                .then(new Chain<Callback<Feed, AppError>, Callback<Bitmap, AppError>>() {
                    @Override
                    public Callback<Feed, AppError> execute(final Callback<Bitmap, AppError> next, final Done done) {
                        return new Callback<Feed, AppError>() {
                            @Override
                            public void onCompleted(Feed result) {
                                model.setMessage(result.getDescription());
                                model.setTitle(result.getAuthor().getTitle());
                                // A new View is created for every message and replaces the field,
                                // so only the most recent image load keeps a strong reference to
                                // its target.
                                iconView = new View(getApplicationContext());
                                result.getAuthor().loadImage(Seller.TYPE_THUMB, getApplicationContext(), iconView, next);
                            }

                            @Override
                            public void onError(AppError e) {
                                done.done(e);
                            }
                        };
                    }
                })
                .then(new Chain<Callback<Bitmap, AppError>, Done>() {
                    @Override
                    public Callback<Bitmap, AppError> execute(final Done next, final Done done) {
                        return new Callback<Bitmap, AppError>() {
                            @Override
                            public void onCompleted(Bitmap result) {
                                // A missing thumbnail falls back to the bundled account icon, so
                                // the notification always has a large icon.
                                if (result == null) {
                                    result = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_account_circle_black_48dp);
                                }
                                result = getCroppedBitmap(result);
                                model.setSellerIcon(result);
                                // Success is reported through done rather than next, so the chain
                                // ends here and the final handler posts the notification.
                                done.done(null);
                            }

                            @Override
                            public void onError(AppError e) {
                                done.done(e);
                            }
                        };
                    }
                })
                .done(new Done() {
                    @Override
                    public void done(Throwable e) {
                        // Any error from the feed lookup or the image load arrives here, and no
                        // notification is shown.
                        if (e != null) {
                            Log.w(TAG, e);
                        } else {
                            showNotification(model);
                        }
                    }
                });
    }

    /**
     * Returns a same-sized ARGB_8888 copy in which only a circle keeps the image and everything
     * outside it is transparent. The circle is centred at width/2 and height/2 with radius
     * width/2. For a 96x96 image that gives centre (48,48) and radius 48, which leaves the four
     * corners clear. For a 100x60 image the radius of 50 is larger than half the height, so the
     * top and bottom of the circle are cut off.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Under SRC_IN only the alpha of this circle matters; its grey colour never appears in the
        // output.
        paint.setColor(0xff424242);
        // Draw circle or any shape
        canvas.drawCircle(bitmap.getWidth() / 2 , bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        // SRC_IN keeps source pixels only where the destination is already opaque, that is inside
        // the circle just drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
