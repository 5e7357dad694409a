/*
 * Handles VK login with a fixed scope list, logout with session-cookie clearing, and sharing a
 * post through VKShareDialog. When the post has an image URL, Picasso loads the bitmap first and
 * the dialog is shown from the Target callback. The image is attached on success and left out on
 * failure. With no image URL, the dialog is shown at once.
 */
package com.valronix.fastore.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;

public class VKHelper {

    public static final String TAG = "VKHelper";

    /**
     * The same permission list is used by login and by shareNews when it has to log in.
     */
    public static final String scope[] = {"email", "friends", "wall", "photos", "nohttps", "offline"};

    public static void login(final Activity activity) {
        VKSdk.login(activity, scope);
    }

    public static void logout(Context context) {
        VKSdk.logout();
        // As in the Facebook logout, only WebView session cookies are removed after the SDK
        // logout.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }

    public static void shareNews(Activity activity, View view, SocialShare shared, final FragmentManager fragmentManager, VKShareDialog.VKShareDialogListener listener) {
        VKSdk.initialize(activity);
        // Login is launched but not awaited; the dialog is still built and shown right after.
        if (!VKSdk.isLoggedIn())
            VKSdk.login(activity, scope);
        final VKShareDialog dialog = new VKShareDialog();
        dialog.setText(shared.getTitle() + "\n" + shared.getDescription())
                .setAttachmentLink("Fastore", shared.getContentUrl());
        dialog.setShareDialogListener(listener);

        if (shared.getImageUrl() != null) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap is sent as a PNG upload image, the only attachment.
                    dialog.setAttachmentImages(new VKUploadImage[]{
                            new VKUploadImage(bitmap, VKImageParameters.pngImage())
                    });
                    try {
                        // Any exception from show is discarded, so the dialog may simply not
                        // appear.
                        dialog.show(fragmentManager, "");
                    } catch (Exception e) {}
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // Shared without the image that could not be loaded.
                    try {
                        dialog.show(fragmentManager, "");
                    } catch (Exception e) {}
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
            };
            // Loading is asynchronous; the dialog appears only when one of the Target callbacks
            // runs.
            Picasso.with(activity).load(shared.getImageUrl()).into(target);
            // keeps a strong reference so Picasso's weakly held target is not collected
            view.setTag(target);
        } else
            dialog.show(fragmentManager, "");
    }

}
