/*
 * Posts one feed item to social networks in a fixed chain: Facebook, then VK, then Twitter, then
 * Google+. A step runs only when the seller's flag for that network is set; otherwise the chain
 * moves straight to the next step. The Facebook and VK steps advance on success, cancel or error
 * alike. After Twitter is posted, Google+ follows only through onActivityResult with the Twitter
 * request code. post must be called first, since it sets the seller, share data, view and callback
 * manager that the later steps read.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.network.FacebookHelper;
import com.valronix.fastore.network.GooglePlusHelper;
import com.valronix.fastore.network.SocialShare;
import com.valronix.fastore.network.TwitterHelper;
import com.valronix.fastore.network.VKHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;

public class SocialPosterActivity extends BaseActivity {

    private Seller seller;
    private SocialShare socialShare;
    private View view;
    private CallbackManager callbackManager;

    public void post(Seller seller, Feed feed, View view, String photoName) {
        this.socialShare = new SocialShare(this, feed, photoName);
        this.seller = seller;
        this.view = view;
        // A fresh Facebook callback manager is created for each post call, and onActivityResult
        // forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        postFB();
    }

    private void postFB() {
        if (seller.isPostFB()) {
            FacebookHelper
                    .shareNews(this, socialShare, callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            postVK();
                        }

                        @Override
                        public void onCancel() {
                            postVK();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            postVK();
                        }
                    });
        } else {
            postVK();
        }
    }

    private void postVK() {
        if (seller.isPostVK()) {
            VKHelper.shareNews(this, view, socialShare, getSupportFragmentManager(),
                    new VKShareDialog.VKShareDialogListener() {
                        @Override
                        public void onVkShareComplete(int postId) {
                            postTwitter();
                        }

                        @Override
                        public void onVkShareCancel() {
                            postTwitter();
                        }

                        @Override
                        public void onVkShareError(VKError error) {
                            postTwitter();
                        }
                    });
        } else {
            postTwitter();
        }
    }

    private void postTwitter() {
        // Google+ is not started here when Twitter posts; it waits for the Twitter result in
        // onActivityResult.
        if (seller.isPostTwitter()) {
            TwitterHelper.shareNews(this, socialShare);
        } else {
            postGP();
        }
    }

    private void postGP() {
        if (seller.isPostGP()) {
            GooglePlusHelper.shareNews(this, socialShare);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check covers results that arrive before post has created the manager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        //google plus
        if (requestCode == TwitterHelper.TWITTER_REQUEST_CODE) {
            if (seller.isPostGP()) {
                postGP();
            }
        }
    }

}
