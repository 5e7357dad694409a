/*
 * A view holder for a news feed RecyclerView that serves four row kinds, identified by the
 * constants. The constructor looks up only the views belonging to the layout for its viewType, so
 * every other field stays null. clearAnimation branches on the same stored viewType to stop
 * animations on those views, and clearViewAnimation skips any null ones. The fields are public so
 * that the code binding data can set text, images and listeners on them directly.
 */
package com.valronix.fastore.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.fastore.R;
import com.valronix.fastore.decor.CircleView;
import com.valronix.fastore.decor.FlowLayout;
import com.valronix.fastore.models.Subscription;

import static com.valronix.fastore.common.Utils.findView;

public class NewsHolder extends RecyclerView.ViewHolder {
    public CardView cardView;

    public ImageView richMedia;
    public ImageView iconDesc;
    public ImageView iconTag;
    public ImageView iconPhone;
    public ImageView iconPlace;
    public ImageView iconPhoneLink;
    public ImageView iconLocationLink;
    public ImageView sellerPlace;
    public ImageView newsDislike;
    public ImageView newsLike;
    public ImageView bottomMenu;

    public TextView sellerTitle;
    public TextView sellerLocation;
    public TextView newsDate;
    public TextView newsText;
    public TextView likeCount;
    public TextView sellerSubscribe;
    public TextView textDesc;
    public TextView textPhone;
    public TextView textPlace;
    public TextView emptyText;
    public TextView emptyTitle;

    public CircleView sellerPicture;

    public RelativeLayout sellerClick;
    public RelativeLayout locationBlock;
    public RelativeLayout phoneBlock;

    public FlowLayout tagContainer;
    public FlowLayout textTag;

    public ProgressBar progressBar;

    /**
     * Not assigned anywhere in this class.
     */
    public Subscription subscription;

    public Button emptyButton;

    /**
     * Stored so that clearAnimation knows which group of fields was looked up.
     */
    public int viewType;

    /**
     * These values are compared in the constructor and in clearAnimation. Any value outside the
     * first, second and fourth constants is handled as the empty-state row.
     */
    public static final int VIEW_PROGRESS = 0;
    public static final int VIEW_ITEM = 1;
    public static final int EMPTY_TEXT = 2;
    public static final int SELLER_DESC = 3;

    public NewsHolder(View v, int viewType) {
        super(v);
        if (viewType == VIEW_ITEM) {
            sellerTitle = findView(v, R.id.seller_title);
            sellerLocation = findView(v, R.id.seller_location);
            newsDate = findView(v, R.id.news_date);
            newsText = findView(v, R.id.news_text);
            likeCount = findView(v, R.id.count_like);
            sellerSubscribe = findView(v, R.id.icon_subscribe);
            sellerPicture = findView(v, R.id.icon_seller);
            sellerClick = findView(v, R.id.row_click);
            sellerPlace = findView(v, R.id.icon_location);
            newsDislike = findView(v, R.id.icon_dislike);
            newsLike = findView(v, R.id.icon_like);
            bottomMenu = findView(v, R.id.icon_bottom_menu);
            tagContainer = findView(v, R.id.news_tags);
            richMedia = findView(v, R.id.rich_media);
            cardView = findView(v, R.id.card_view);
        } else if (viewType == VIEW_PROGRESS) {
            progressBar = findView(v, R.id.progress_bar);
        } else if (viewType == SELLER_DESC) {
            cardView = findView(v, R.id.card_view);

            iconDesc = findView(v, R.id.image_desc);
            iconTag = findView(v, R.id.image_tag);
            iconPhone = findView(v, R.id.image_phone);
            iconPlace = findView(v, R.id.image_location);
            textTag = findView(v, R.id.seller_tags);
            iconPhoneLink = findView(v, R.id.image_link_phone);
            iconLocationLink = findView(v, R.id.image_link_location);

            textDesc = findView(v, R.id.desc_text);
            textPhone = findView(v, R.id.seller_first_phone);
            textPlace = findView(v, R.id.seller_profile_location);

            phoneBlock = findView(v, R.id.phone_block);
            locationBlock = findView(v, R.id.location_block);
        } else {
            try {
                emptyText = findView(v, R.id.empty_row_text);
                emptyTitle = findView(v, R.id.empty_row_title);
                emptyButton = findView(v, R.id.empty_row_button);
            } catch (Exception e) {
            }

        }
        this.viewType = viewType;
    }

    /**
     * The null check is needed because fields outside this holder's type are never assigned.
     */
    private void clearViewAnimation(View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    /**
     * Stops running animations only on the views listed for this holder's type. Views such as
     * cardView, bottomMenu and sellerClick are never touched.
     */
    public void clearAnimation() {
        if (viewType == VIEW_ITEM) {
            clearViewAnimation(sellerTitle);
            clearViewAnimation(sellerLocation);
            clearViewAnimation(newsDate);
            clearViewAnimation(newsText);
            clearViewAnimation(likeCount);
            clearViewAnimation(sellerSubscribe);
            clearViewAnimation(sellerPicture);
            clearViewAnimation(sellerPlace);
            clearViewAnimation(newsDislike);
            clearViewAnimation(newsLike);
            clearViewAnimation(tagContainer);
            clearViewAnimation(progressBar);
            clearViewAnimation(richMedia);
        } else if (viewType == VIEW_PROGRESS) {
            clearViewAnimation(progressBar);
        } else if (viewType == SELLER_DESC) {
            clearViewAnimation(iconDesc);
            clearViewAnimation(iconTag);
            clearViewAnimation(iconPhone);
            clearViewAnimation(iconPlace);
            clearViewAnimation(textTag);
            clearViewAnimation(textDesc);
            clearViewAnimation(textPhone);
            clearViewAnimation(textPlace);
        } else {
            // For the empty kind, only emptyText is cleared; emptyTitle and emptyButton keep any
            // animation they have.
            clearViewAnimation(emptyText);
        }
    }

}
