/*
 * Shows a list of Feed items in a RecyclerView. When a seller is given, the seller's profile
 * appears as a header row at position 0. A null or empty list shows a single empty-state row, and
 * a null entry shows a progress row. getItemViewType and getItemCount decide the row kinds and the
 * one-row header offset. onCreateViewHolder picks a layout for each kind, and onBindViewHolder
 * fills it through the init helpers. A scroll listener set up in the constructor asks the
 * OnLoadMoreListener for more items. Votes, subscriptions and deletes run through asynchronous
 * callbacks that update the Feed, the holder and the adapter. All rows share the disabled flag to
 * throttle clicks.
 */
package com.valronix.fastore.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.EditNewsActivity;
import com.valronix.fastore.FeedbackActivity;
import com.valronix.fastore.LoginActivity;
import com.valronix.fastore.R;
import com.valronix.fastore.SellerPublicProfileActivity;
import com.valronix.fastore.SellersNewsActivity;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.SubscribeHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.FlowLayout;
import com.valronix.fastore.decor.OnLoadMoreListener;
import com.valronix.fastore.decor.PressedEffectStateListDrawable;
import com.valronix.fastore.events.FilterProductEvent;
import com.valronix.fastore.events.OpenLoginEvent;
import com.valronix.fastore.events.SubscriptionEvent;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.models.Subscription;
import com.valronix.fastore.models.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsHolder> {

    private static final String TAG = "NewsAdapter";
    /**
     * Character budget for the product names shown as tags on one row. getTagsCount sums name
     * lengths against it to decide how many tags fit before a "..." button is added.
     */
    private static final int MAX_TAGS_STRING_SIZE = 70;

    /**
     * Row kinds returned by getItemViewType and mapped to layouts by getResId. VIEW_PROGRESS is
     * used for a null list entry or for a position with no entry in the list.
     */
    private static final int VIEW_PROGRESS = 0;
    private static final int VIEW_ITEM = 1;
    private static final int VIEW_EMPTY = 2;
    private static final int VIEW_HEADER = 3;

    /**
     * Used for the instanceof check in the edit and copy screens and for overridePendingTransition
     * after starting an activity.
     */
    private Activity activity;
    private List<Feed> news;
    /**
     * When non-null, position 0 is the seller's profile header and every feed row sits one
     * position after its list index. Pinning, the empty layout, the login parent and the
     * post-subscription refresh also depend on it.
     */
    private Seller seller;
    /**
     * Read once in the constructor, so isVoted, isLiked, isSubscribed and saveSubscription all use
     * the user who was current when the adapter was built.
     */
    private User user;
    /**
     * Only consulted by isPinned, and only when ownNews is true.
     */
    private Seller currentSeller;
    /**
     * The popup that is showing now. showPopupMenu replaces it, and the item listeners call
     * dismiss on it through this field.
     */
    private ListPopupWindow menu;
    private OnLoadMoreListener onLoadMoreListener;

    private String emptyTextContent;
    private String emptyTitleContent;
    private boolean emptyButton;
    /**
     * Shared click throttle for every row. A handler sets it before it starts work, and the work's
     * callback, a delayed Handler, or showPopupMenu sets it back to false.
     */
    private boolean disabled;
    /**
     * Taken from the first inflated view in onCreateViewHolder. Every binding helper uses it, so
     * nothing here can bind before a holder has been created.
     */
    private Context context;
    private boolean ownNews;

    /**
     * Checked by the scroll listener before it requests another page. setLoaded clears it.
     */
    private boolean loading;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * How many rows from the end the last visible row must reach before a page is requested.
     */
    private int visibleThreshold = 2;
    private int size = 19;

    /**
     * These three are reloaded at the start of every bind. Asynchronous image and vote callbacks
     * read them later.
     */
    private Animation animation;
    private int paddingUp;
    private int paddingRight;

    /**
     * Stores the display settings, reads the current user and seller from AppFacade, and registers
     * paging on the given list.
     */
    public NewsAdapter(
            Activity activity,
            List<Feed> news,
            Seller seller,
            String emptyTextContent,
            String emptyTitleContent,
            boolean emptyButton,
            RecyclerView recyclerView,
            boolean ownNews) {
        this.activity = activity;
        this.news = news;
        this.seller = seller;
        this.emptyTextContent = emptyTextContent;
        this.emptyTitleContent = emptyTitleContent;
        this.emptyButton = emptyButton;
        this.ownNews = ownNews;
        user = AppFacade.getInstance().getCurrentUser();
        currentSeller = AppFacade.getInstance().getCurrentSeller();
        // Paging is attached only for a LinearLayoutManager, because the listener needs
        // findLastVisibleItemPosition. A list with any other layout manager never calls
        // onLoadMore.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView,
                                       int dx,
                                       int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Both values are read fresh on every scroll event, so the check below always
                    // uses the current item count and scroll position.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (NewsAdapter.this.news != null
                            && recyclerView.getAdapter() == NewsAdapter.this) {
                        // Paging fires only while the list shows this adapter (the listener of an
                        // adapter it replaced stays on the list), when the list has grown past the
                        // current threshold, no load is in flight and the last visible row is
                        // within visibleThreshold of the end. After each request the threshold
                        // grows by 20, so with size 19 the first request needs at least 20 items
                        // and the next at least 40.
                        if (NewsAdapter.this.news.size() > size
                                && !loading
                                && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // The threshold rises even when no listener is set, so the next
                            // request needs 20 more items either way.
                            size = size + 20;
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks run in order: header first, then the empty state, then item or progress. With a
     * seller and three items, position 0 is the header and positions 1 to 3 map to list indexes 0
     * to 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return VIEW_HEADER;
        } else if (isEmptyRow()) {
            return VIEW_EMPTY;
        }

        int pos;
        // Subtracts the header row so that pos is the list index. An empty list never reaches here
        // because the empty check above returns first.
        if (seller != null) {
            pos = position - 1;
        } else {
            pos = position;
        }

        // A null entry, or an index past the end of the list, falls through to a progress row.
        if (news.size() > pos && news.get(pos) != null) {
            return VIEW_ITEM;
        }

        return VIEW_PROGRESS;
    }

    /**
     * Only position 0 is a header, and only when a seller is set.
     */
    private boolean isPositionHeader(int position) {
        return position == 0 && seller != null;
    }

    /**
     * Captures the context here because every later binding step needs it and the constructor does
     * not receive one.
     */
    @Override
    public NewsHolder onCreateViewHolder(ViewGroup viewGroup,
                                         int viewType) {
        int resId = getResId(viewType);
        View v = inflateView(viewGroup, resId);
        context = v.getContext();
        return new NewsHolder(v, viewType);
    }

    /**
     * Both the empty kind and any unknown kind use the profile empty layout when a seller header
     * is shown, and the plain empty layout otherwise.
     */
    private int getResId(int viewType) {
        switch (viewType) {
            case VIEW_EMPTY: {
                if (seller != null) {
                    return R.layout.list_item_profile_empty;
                }
                return R.layout.list_item_empty;
            }
            case VIEW_HEADER: {
                return R.layout.list_item_seller_profile;
            }
            case VIEW_PROGRESS: {
                return R.layout.progress_item;
            }
            case VIEW_ITEM: {
                return R.layout.list_item_news;
            }
            default: {
                if (seller != null) {
                    return R.layout.list_item_profile_empty;
                }
                return R.layout.list_item_empty;
            }
        }
    }

    private View inflateView(ViewGroup viewGroup, int id) {
        return LayoutInflater.from(viewGroup.getContext()).
            inflate(id, viewGroup, false);
    }

    /**
     * Dispatches on the holder's view type. The empty case is tested before VIEW_ITEM, so an empty
     * list always gets the empty row.
     */
    @Override
    public void onBindViewHolder(final NewsHolder viewHolder, int i) {
        // These values are refreshed on each bind because the animation needs the context captured
        // in onCreateViewHolder.
        paddingUp = Utils.convertDpToPixel(4);
        paddingRight = Utils.convertDpToPixel(10);
        animation = AnimationUtils.loadAnimation(context, R.anim.fast_fade_in);
        // The header icons are set without animation, and the header text comes from the seller's
        // own fields and product list.
        if (viewHolder.viewType == VIEW_HEADER) {
            fillImage(viewHolder.iconDesc, R.drawable.ic_description_black_24dp, false);
            fillImage(viewHolder.iconTag, R.drawable.ic_local_offer_black_24dp, false);
            fillImage(viewHolder.iconPhone, R.drawable.ic_local_phone_black_24dp, false);
            fillImage(viewHolder.iconPlace, R.drawable.ic_place_black_24dp, false);
            fillImage(viewHolder.iconPhoneLink, R.drawable.ic_open_in_new_black_18dp, false);
            fillImage(viewHolder.iconLocationLink, R.drawable.ic_open_in_new_black_18dp, false);
            initSellerDescriptionField(viewHolder);
            initSellerPhoneField(viewHolder);
            initSellerLocationField(viewHolder);
            initTagField(viewHolder.textTag, seller.getProducts());
        } else if (isEmptyRow()) {
            setEmptyRow(viewHolder);
        } else if (viewHolder.viewType == VIEW_ITEM) {
            int headerOffset;
            if (seller == null) {
                headerOffset = 0;
            } else {
                headerOffset = 1;
            }
            // Example: with a seller header, position 3 reads news.get(2).
            final Feed feed = news.get(i - headerOffset);
            fillImage(viewHolder.sellerPlace, R.drawable.ic_place_black_18dp, false);
            initSellerSubscriptionField(viewHolder, feed);
            initFeedPicture(viewHolder, feed);
            initSellerPicture(viewHolder, feed);
            initBottomMenu(viewHolder, feed);
            initPinnedFeed(viewHolder, feed);
            initFeedsAuthorTitle(viewHolder, feed);
            initFeedLocationField(viewHolder, feed);
            initVoteField(viewHolder, feed, i);
            initTagField(viewHolder.tagContainer, feed.getProducts());
            // The Subscription record is fetched only for authors the user follows. It is kept on
            // the holder so that unsubscribe can delete it later.
            if (isSubscribed(feed.getAuthorId())) {
                initSubscription(feed.getAuthorId(), viewHolder);
            }
            viewHolder.newsText.setText(feed.getDescription());
            viewHolder.newsDate.setText(getDate(feed));
            viewHolder.likeCount.setText(countRaiting(feed));
        } else {
            // A progress row only spins and fades in. It has no data to bind.
            viewHolder.progressBar.setIndeterminate(true);
            viewHolder.progressBar.startAnimation(animation);
        }
    }

    /**
     * A null list and a list with zero items both count as empty.
     */
    private boolean isEmptyRow() {
        return news == null || news.size() == 0;
    }

    /**
     * Sets the author title. The click that opens the author's profile is attached only when the
     * adapter has no seller header.
     */
    private void initFeedsAuthorTitle(
            final NewsHolder viewHolder,
            final Feed feed) {
        viewHolder.sellerTitle.setText(feed.getAuthor().getTitle());
        if (seller == null) {
            viewHolder.sellerClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSeller(feed.getAuthor());
                }
            });
        }
    }

    /**
     * Shows the formatted phone, or a placeholder text when it is missing. A click dials only when
     * a phone exists. With no phone, the throttle is released at once; after dialing, doActionDial
     * releases it.
     */
    private void initSellerPhoneField(NewsHolder viewHolder) {
        String phone = seller.getPhone();
        if (phone != null && !phone.isEmpty()) {
            viewHolder.textPhone.setText(phoneFormatter(phone));
        } else {
            viewHolder.textPhone.setText(R.string.no_phone);
        }
        viewHolder.phoneBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    if (seller.getPhone() != null && !seller.getPhone().isEmpty()) {
                        doActionDial();
                    } else {
                        disabled = false;
                    }
                }
            }
        });
    }

    private void initSellerDescriptionField(NewsHolder viewHolder) {
        viewHolder.textDesc.setText(seller.getDescription());
    }

    /**
     * Shows the seller's location text. A click opens a map view when coordinates exist.
     */
    private void initSellerLocationField(NewsHolder viewHolder) {
        viewHolder.textPlace.setText(seller.getLocationDescription());
        viewHolder.locationBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    if (seller.getLocation() != null) {
                        // Builds a geo URI centred on 0,0 at zoom 16, with the seller's
                        // coordinates as the query and the encoded title in parentheses as the
                        // label, e.g. geo:0,0?z=16&q=50.4,30.5(Shop%201).
                        Uri gmmIntentUri = Uri.parse(
                                "geo:0,0?z=16&q="
                                        + seller.getLocation().latitude
                                        + ","
                                        + seller.getLocation().longitude
                                        + "("
                                        + Uri.encode(seller.getTitle())
                                        + ")");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        context.startActivity(mapIntent);
                    }
                    // The throttle is released 500 ms later whether or not a map was opened.
                    // Repeated taps in that time are ignored.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disabled = false;
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Rebuilds the tag row from scratch, because recycled holders still hold the previous row's
     * views. Names that fit the budget become tags, and any overflow is hidden behind a "..."
     * button. An empty or null list shows a "no products" text instead.
     */
    private void initTagField(final FlowLayout container, final List<Product> list) {
        container.removeAllViews();
        if (list != null && list.size() != 0) {
            final int count = getTagsCount(list);
            // Example: names of length 30, 30 and 20 give running sums of 30, 60 and 80. The sum
            // passes 70 at the third name, so count is 2 and the row shows two tags plus "...".
            if (list.size() > count) {
                for (int i = 0; i < count; i++) {
                    addProduct(list.get(i), container);
                }
                addLoadMoreTagsButton(container, list);
            } else {
                for (final Product product : list) {
                    addProduct(product, container);
                }
            }
        } else {
            // Local values equal to the fields. The placeholder text is added with the same
            // spacing as the tags.
            int paddingRight = Utils.convertDpToPixel(10);
            int paddingUp = Utils.convertDpToPixel(4);
            final TextView btn = new TextView(context);
            btn.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            btn.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimension(R.dimen.list_news_row_primary_text));
            btn.setText(R.string.no_products_yet);
            container.addView(btn, new ViewGroup.LayoutParams(paddingRight, paddingUp));
        }
    }

    /**
     * Loads the author's thumbnail asynchronously into the round image. On a null bitmap or an
     * error it shows the generic account icon, tinted and animated, instead.
     */
    private void initSellerPicture(final NewsHolder viewHolder, Feed feed) {
        feed
            .getAuthor()
            .loadImage(Seller.TYPE_THUMB, context, viewHolder.sellerPicture, new Callback<Bitmap, AppError>() {
                @Override
                public void onCompleted(Bitmap imageBitmap) {
                    if (imageBitmap != null) {
                        viewHolder.sellerPicture.setImageBitmap(imageBitmap);
                        // Clears any tint that fillImage left on a recycled holder, so the photo
                        // appears in its real colours.
                        viewHolder.sellerPicture.setColorFilter(null);
                        int paddingCircle = Utils.convertDpToPixel(4);
                        viewHolder.sellerPicture.setBorderWidth(paddingCircle);
                        viewHolder.sellerPicture.startAnimation(animation);
                    } else {
                        fillImage(
                                viewHolder.sellerPicture,
                                R.drawable.ic_account_circle_black_48dp);
                    }
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    fillImage(viewHolder.sellerPicture, R.drawable.ic_account_circle_black_48dp);
                }
            });
    }

    /**
     * Shows a placeholder while loading when the feed has an image URL, and hides the view when it
     * has none. The load callback then sets the final visibility from the bitmap alone: it shows
     * the view on a bitmap and hides it on null or an error.
     */
    private void initFeedPicture(final NewsHolder viewHolder, Feed feed) {
        String feedImageUrl = feed.getImageUrl();
        if (feedImageUrl != null && !feedImageUrl.isEmpty()) {
            viewHolder.richMedia.setImageResource(R.drawable.feed_image_back);
            viewHolder.richMedia.setVisibility(View.VISIBLE);
        } else {
            viewHolder.richMedia.setVisibility(View.GONE);
        }
        feed.loadImage(context, viewHolder.richMedia, new Callback<Bitmap, AppError>() {
            @Override
            public void onCompleted(Bitmap imageBitmap) {
                if (imageBitmap != null) {
                    viewHolder.richMedia.setVisibility(View.VISIBLE);
                    viewHolder.richMedia.setImageBitmap(imageBitmap);
                    viewHolder.richMedia.startAnimation(animation);
                } else {
                    viewHolder.richMedia.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                viewHolder.richMedia.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A null location falls back to the default string. An empty string is shown as it is.
     */
    private void initFeedLocationField(NewsHolder viewHolder, Feed feed) {
        if (feed.getAuthor().getLocationDescription() != null) {
            viewHolder.sellerLocation.setText(feed.getAuthor().getLocationDescription());
        } else {
            viewHolder.sellerLocation.setText(R.string.default_seller_location);
        }
        viewHolder.sellerLocation.startAnimation(animation);
    }

    /**
     * Sets both thumbs from the feed's vote lists for the current user. If the user voted, both
     * thumbs are disabled and the chosen one is tinted. Otherwise both are enabled, and fillImage
     * resets any tint left by a recycled row.
     */
    private void initVoteField(final NewsHolder viewHolder, final Feed feed, final int i) {
        fillImage(viewHolder.newsDislike, R.drawable.ic_thumb_down_black_24dp);
        fillImage(viewHolder.newsLike, R.drawable.ic_thumb_up_black_24dp);
        if (isVoted(feed)) {
            viewHolder.newsDislike.setEnabled(false);
            viewHolder.newsLike.setEnabled(false);
            // isVoted being true while isLiked is false means the user's id is only in the
            // dislikes list.
            if (isLiked(feed)) {
                votedFilter(viewHolder.newsLike);
            } else {
                votedFilter(viewHolder.newsDislike);
            }
        } else {
            viewHolder.newsDislike.setEnabled(true);
            viewHolder.newsLike.setEnabled(true);
            fillImage(viewHolder.newsDislike, R.drawable.ic_thumb_down_black_24dp);
            fillImage(viewHolder.newsLike, R.drawable.ic_thumb_up_black_24dp);
        }
        // Logged-out users get a snack with a login action, and the throttle is not taken.
        // Logged-in users take the throttle, and vote's callbacks release it.
        viewHolder.newsDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    if (!AppFacade.getInstance().isLoggedIn()) {
                        showSnack(viewHolder.itemView, R.string.error_not_login_to_vote);
                    } else {
                        disabled = true;
                        vote(feed, false, viewHolder, i);
                    }
                }
            }
        });
        viewHolder.newsLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    if (!AppFacade.getInstance().isLoggedIn()) {
                        showSnack(viewHolder.itemView, R.string.error_not_login_to_vote);
                    } else {
                        disabled = true;
                        vote(feed, true, viewHolder, i);
                    }
                }
            }
        });
    }

    /**
     * A feed is pinned in either of two ways: on the user's own news, when its id equals the
     * current seller's pinned feed; or on a seller profile, when it equals that seller's pinned
     * feed. A null pinned feed never matches.
     */
    private boolean isPinned(Feed feed) {
        return ((ownNews
            && currentSeller != null
            && currentSeller.getPinnedFeed() != null
            && currentSeller.getPinnedFeed().equals(feed.getId()))
            || (seller != null
            && feed.getId().equals(seller.getPinnedFeed())));
    }

    /**
     * Both colours are always set, so a recycled card never keeps the pinned background.
     */
    private void initPinnedFeed(NewsHolder viewHolder, Feed feed) {
        if (isPinned(feed)) {
            viewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.pinnedFeed));
        } else {
            viewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    private void initBottomMenu(final NewsHolder viewHolder, final Feed feed) {
        // The overflow menu is made visible only for other people's feeds and hidden on the own
        // ones, also in a reused row.
        if (!isMyFeed(feed)) {
            viewHolder.bottomMenu.setVisibility(View.VISIBLE);
            fillImage(viewHolder.bottomMenu, R.drawable.ic_more_horiz_black_24dp);
        } else {
            viewHolder.bottomMenu.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden. Only the first item, the
        // feedback report, is handled, and this click does not check the throttle.
        viewHolder.bottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first, then set again by showPopupMenu before the item listener can read
                // it.
                menu = null;
                showPopupMenu(v, NewsListPopupAdapter.BOTTOM_MENU, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                        switch (position) {
                            case 0:
                                openFeedback(feed);
                                menu.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * For the user's own feed, the icon opens a menu with edit, copy and delete at positions 0, 1
     * and 2. For other feeds, the bell icon shows the subscription state and a click toggles it. A
     * logged-out user gets a snack and the throttle back.
     */
    private void initSellerSubscriptionField(final NewsHolder viewHolder, final Feed feed) {
        int iconId;
        if (isMyFeed(feed)) {
            iconId = R.drawable.ic_more_vert_black_18dp;
        } else {
            iconId = getSubscribeStatusIcon(feed);
        }
        Drawable img = ContextCompat.getDrawable(context, iconId);
        PressedEffectStateListDrawable icon = new PressedEffectStateListDrawable(img);
        viewHolder.sellerSubscribe
            .setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        viewHolder.sellerSubscribe.startAnimation(animation);
        viewHolder.sellerSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu = null;
                if (!disabled) {
                    disabled = true;
                    if (isMyFeed(feed)) {
                        // showPopupMenu clears disabled once the menu is shown, so startEdit,
                        // startCopy and deleteFeed can pass their own throttle checks when an item
                        // is picked.
                        showPopupMenu(
                            viewHolder.sellerSubscribe,
                            NewsListPopupAdapter.TOP_MENU,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view,
                                                        int position,
                                                        long id) {
                                    switch (position) {
                                        case 0:
                                            startEdit(feed);
                                            menu.dismiss();
                                            break;
                                        case 1:
                                            startCopy(feed);
                                            menu.dismiss();
                                            break;
                                        case 2:
                                            deleteAlertDialog(feed);
                                            menu.dismiss();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    } else {
                        if (AppFacade.getInstance().isLoggedIn()) {
                            changeSubscribeStatus(feed, viewHolder);
                        } else {
                            showSnack(viewHolder.itemView, R.string.error_not_login_to_subscribe);
                            disabled = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Counts names from the start until the running length sum exceeds MAX_TAGS_STRING_SIZE. If
     * the first name alone is longer than 70, the count is 0 and only the "..." button appears.
     */
    private int getTagsCount(final List<Product> list) {
        int productNameLenghts = 0;
        int count = 0;
        for (Product product : list) {
            productNameLenghts = productNameLenghts + product.getName().length();
            if (productNameLenghts > MAX_TAGS_STRING_SIZE) {
                break;
            }
            count++;
        }
        return count;
    }

    /**
     * Starts the feedback screen for this feed.
     */
    private void openFeedback(Feed feed) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        // The report type goes in the report_news extra, and the feed is sent serialized as
        // JSON for the feedback screen.
        intent.putExtra("report_news", FeedbackActivity.REPORT_NEWS);
        intent.putExtra("report_news_json", new Gson().toJson(feed));
        context.startActivity(intent);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call. The
     * throttle set by the phone click is released 1500 ms later.
     */
    private void doActionDial() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + seller.getPhone()));
        context.startActivity(intent);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disabled = false;
            }
        }, 1500);
    }

    /**
     * Example: with a seller, an empty list gives 2 rows (the header and the empty row) and five
     * items give 6. With no seller, an empty list gives 1 row and five items give 5.
     */
    @Override
    public int getItemCount() {
        if (seller != null) {
            return isEmptyRow() ? 2 : news.size() + 1;
        }
        return isEmptyRow() ? 1 : news.size();
    }

    /**
     * Passes detached rows to the holder's clearAnimation.
     */
    @Override
    public void onViewDetachedFromWindow(NewsHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.clearAnimation();
    }

    /**
     * The title is set only when title text was given and the holder has a title view. The sign-in
     * button is shown only when emptyButton is set and nobody is logged in; its click posts an
     * OpenLoginEvent on the bus.
     */
    private void setEmptyRow(NewsHolder viewHolder) {
        viewHolder.emptyText.setText(emptyTextContent);
        if (emptyTitleContent != null && viewHolder.emptyTitle != null) {
            viewHolder.emptyTitle.setText(emptyTitleContent);
            viewHolder.emptyTitle.startAnimation(animation);
        }
        if (emptyButton) {
            if (!AppFacade.getInstance().isLoggedIn()) {
                viewHolder.emptyButton.setText(context.getString(R.string.action_sign_in));
                viewHolder.emptyButton.setVisibility(View.VISIBLE);
                viewHolder.emptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppFacade.getInstance().getBus().post(new OpenLoginEvent());
                    }
                });
                viewHolder.emptyButton.startAnimation(animation);
            }
        }
    }

    /**
     * Shows a snack through AppFacade, with an action that opens the login screen.
     */
    private void showSnack(View view, int text) {
        AppFacade
            .getInstance()
            .showSnack(view, text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewsAdapter.this.openLogin();
                }
            });
    }

    /**
     * Sends the seller serialized with Gson under the seller_id key and names the news screen as
     * the parent. It also releases the throttle.
     */
    private void openSeller(Seller seller) {
        Intent intentSeller = new Intent(context, SellerPublicProfileActivity.class);
        intentSeller.putExtra("seller_id", new Gson().toJson(seller));
        intentSeller.putExtra(
                "parentActivity",
                "com.valronix.fastore.NewsActivity");
        context.startActivity(intentSeller);
        disabled = false;
        activity.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
    }

    /**
     * Opens the first login tab. On a seller profile it also passes that seller and names the
     * profile screen as the parent; otherwise it names the news screen.
     */
    private void openLogin() {
        Intent intentLogin = new Intent(context, LoginActivity.class);
        intentLogin.putExtra("targetTab", 0);
        if (seller != null) {
            intentLogin.putExtra("seller_id", new Gson().toJson(seller));
            intentLogin.putExtra(
                    "parentActivity",
                    "com.valronix.fastore.SellerPublicProfileActivity");
        } else {
            intentLogin.putExtra(
                    "parentActivity",
                    "com.valronix.fastore.NewsActivity");
        }
        context.startActivity(intentLogin);
        activity.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
    }

    /**
     * Parsing with a null region succeeds only for numbers written with a leading plus and a
     * country code; those are returned in international format. Any other input fails to parse and
     * is returned unchanged.
     */
    private String phoneFormatter(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, null);
            return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException ignored) {
            return phoneNumber;
        }
    }

    /**
     * Anchors a non-modal list popup to the view. It is shifted 37 dp up and 138 dp left, and
     * sized to its widest item. The throttle is cleared as soon as the popup shows.
     */
    private void showPopupMenu(
            View v,
            int type,
            AdapterView.OnItemClickListener onItemClickListener) {
        int marginTopInPx = Utils.convertDpToPixel(37);
        int marginRightInPx = Utils.convertDpToPixel(138);
        final NewsListPopupAdapter adapter = new NewsListPopupAdapter(context, type);
        menu = new ListPopupWindow(context);
        menu.setVerticalOffset(-marginTopInPx);
        menu.setAdapter(adapter);
        menu.setAnchorView(v);
        menu.setHorizontalOffset(-marginRightInPx);
        menu.setModal(false);
        menu.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup));
        menu.setOnItemClickListener(onItemClickListener);
        menu.setContentWidth(measureContentWidth(adapter));
        menu.show();
        disabled = false;
    }

    /**
     * Measures each popup item with unspecified specs and returns the largest measured width, or 0
     * for an empty adapter. A view is passed back for reuse only while the item view type stays
     * the same. A lazily created FrameLayout serves as the parent for inflation.
     */
    private int measureContentWidth(NewsListPopupAdapter listAdapter) {
        ViewGroup mMeasureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = listAdapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(context);
            }

            itemView = listAdapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Adds one clickable tag. A click takes the throttle, and productClick posts the filter event
     * and releases it.
     */
    private void addProduct(Product product, FlowLayout container) {
        final TextView btn = new TextView(context);
        btn.setTextColor(ContextCompat.getColor(context, R.color.accent));
        btn.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.list_news_row_primary_text));
        btn.setText(product.getName());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    productClick(product);
                }
            }
        });
        // The LayoutParams width and height are set to the padding values, which FlowLayout reads
        // as spacing.
        container.addView(btn, new ViewGroup.LayoutParams(paddingRight, paddingUp));
        // Uses the theme's selectable item background so the tag shows touch feedback.
        btn.setBackgroundResource(getBackgroundRes());
    }

    /**
     * Adds the "..." button. A click rebuilds the container with every product. The expansion
     * lasts only until the row is bound again, when initTagField trims it once more.
     */
    private void addLoadMoreTagsButton(final FlowLayout container, final List<Product> list) {
        final TextView btn = new TextView(context);
        btn.setTextColor(ContextCompat.getColor(context, R.color.accent));
        btn.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.list_news_row_primary_text));
        btn.setText("...");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeAllViews();
                for (final Product product : list) {
                    addProduct(product, container);
                }
                btn.setVisibility(View.GONE);
            }
        });
        container.addView(btn, new ViewGroup.LayoutParams(paddingRight, paddingUp));
        btn.setBackgroundResource(getBackgroundRes());
    }

    /**
     * Posts a FilterProductEvent on the bus and releases the throttle that addProduct's click
     * took.
     */
    private void productClick(Product product) {
        AppFacade.getInstance().getBus().post(new FilterProductEvent(product));
        disabled = false;
    }

    /**
     * Looks up the subscription to this seller asynchronously and stores it on the holder. An
     * error is only logged and leaves the holder's field unchanged.
     */
    private void initSubscription(final String sellerId, final NewsHolder viewHolder) {
        Subscription.findOneByChannel(sellerId, new Callback<Subscription, AppError>() {
            @Override
            public void onCompleted(Subscription sub) {
                viewHolder.subscription = sub;
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
            }
        });
    }

    /**
     * True when the current user's id is in either the likes list or the dislikes list. Always
     * false when there is no user.
     */
    private boolean isVoted(final Feed feed) {
        return user != null
                && ((feed.getDislikes().contains(user.getId()))
                || (feed.getLikes().contains(user.getId())));
    }

    private boolean isLiked(final Feed feed) {
        return user != null
                && ((feed.getLikes().contains(user.getId())));
    }

    /**
     * Marks the chosen thumb with a fixed SRC_ATOP tint and fades it in.
     */
    private void votedFilter(ImageView currentButton) {
        currentButton
                .setColorFilter(Color.parseColor("#03A9F4"), PorterDuff.Mode.SRC_ATOP);
        currentButton.startAnimation(animation);
    }

    /**
     * Sends the vote. Only after the server succeeds does it raise the local counter, add the
     * current user's id to the matching list, lock both thumbs, tint the chosen one and refresh
     * the count. On an error it only logs and releases the throttle.
     */
    private void vote(final Feed feed,
                      final boolean like,
                      final NewsHolder viewHolder,
                      final int i) {
        if (like) {
            Log.d(TAG, "try to like feed " + feed);
            feed.like(new Callback<ArrayList<String>, AppError>() {

                @Override
                public void onCompleted(ArrayList<String> newLikes) {
                    Log.d(TAG, "result is " + newLikes);
                    feed.setLikesCounter(feed.getLikesCounter() + 1);
                    feed.getLikes().add(AppFacade.getInstance().getCurrentUser().getId());
                    viewHolder.newsDislike.setEnabled(false);
                    viewHolder.newsLike.setEnabled(false);
                    votedFilter(viewHolder.newsLike);
                    setLikeCount(feed, viewHolder, i);
                    disabled = false;
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    disabled = false;
                }
            });
        } else {
            feed.dislike(new Callback<ArrayList<String>, AppError>() {

                @Override
                public void onCompleted(ArrayList<String> dislikes) {
                    feed.setDislikesCounter(feed.getDislikesCounter() + 1);
                    feed.getDislikes().add(AppFacade.getInstance().getCurrentUser().getId());
                    votedFilter(viewHolder.newsDislike);
                    viewHolder.newsDislike.setEnabled(false);
                    viewHolder.newsLike.setEnabled(false);
                    setLikeCount(feed, viewHolder, i);
                    disabled = false;
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    disabled = false;
                }
            });
        }
    }

    /**
     * notifyItemChanged rebinds the row, and initVoteField then rebuilds the vote state from the
     * feed's updated lists.
     */
    private void setLikeCount(Feed feed, NewsHolder viewHolder, int i) {
        viewHolder.likeCount.setText(countRaiting(feed));
        viewHolder.likeCount.startAnimation(animation);
        notifyItemChanged(i);
    }

    /**
     * The rating is likes minus dislikes. For example, 7 likes and 2 dislikes give "5", and the
     * result can be negative.
     */
    private String countRaiting(final Feed feed) {
        int result = feed.getLikesCounter() - feed.getDislikesCounter();
        return String.valueOf(result);
    }

    /**
     * The subscription list is checked against the author id. Always false when there is no user.
     */
    private boolean isSubscribed(final String sellerId) {
        return user != null && (user.getSubscriptions().contains(sellerId));
    }

    private int getSubscribeStatusIcon(final Feed feed) {
        if (!isSubscribed(feed.getAuthorId())) {
            return R.drawable.ic_notifications_none_black_18dp;
        } else {
            return R.drawable.ic_notifications_black_18dp;
        }
    }

    /**
     * A null user or an existing subscription leads to the unsubscribe dialog; otherwise the
     * subscribe flow starts. The throttle is released once a dialog is shown, before its answer
     * arrives.
     */
    private void changeSubscribeStatus(final Feed feed, final NewsHolder viewHolder) {
        if (user == null || user.getSubscriptions().contains(feed.getAuthorId())) {
            showUnsubscribeDialog(viewHolder);
        } else {
            subscribe(feed, viewHolder);
        }
        disabled = false;
    }

    /**
     * Lets the user pick products from the author's list. The chosen products are saved as a
     * subscription limited to them.
     */
    private void selectSubscribedProducts(final Feed feed, final NewsHolder viewHolder) {
        SubscribeHelper
            .showDialogProducts(
                context,
                feed.getAuthor().getProducts(),
                new Callback<List<Product>, AppError>() {
                    @Override
                    public void onCompleted(List<Product> result) {
                        saveSubscription(feed, viewHolder, result);
                    }

                    @Override
                    public void onError(AppError error) {
                        Log.w(TAG, error);
                        disabled = false;
                    }
                });
    }

    /**
     * Builds a new Subscription for the author's channel, owned by the current user. Products are
     * attached only when some were chosen. On success it is stored on the holder and announced on
     * the bus, and a seller profile is rebound entirely.
     */
    private void saveSubscription(final Feed feed,
                                  final NewsHolder viewHolder,
                                  final List<Product> result) {
        disabled = true;
        viewHolder.subscription = new Subscription();
        viewHolder.subscription.setChannel(feed.getAuthorId());
        viewHolder.subscription.setOwner(user.getId());
        if (result != null) {
            viewHolder.subscription.setProducts(result);
        }
        viewHolder.subscription.save(new Callback<Subscription, AppError>() {

            @Override
            public void onCompleted(Subscription newSub) {
                viewHolder.subscription = newSub;
                AppFacade.getInstance().getBus().post(new SubscriptionEvent(viewHolder.subscription));
                if (seller != null) {
                    NewsAdapter.this.notifyDataSetChanged();
                }
                disabled = false;
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "onError: error ", error);
                disabled = false;
            }
        });
    }

    /**
     * Asks whether to follow all products. A yes saves with no product list, and a no opens the
     * product picker.
     */
    private void subscribe(final Feed feed, final NewsHolder viewHolder) {
        SubscribeHelper.showDialogAll(context, new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean result) {
                if (result) {
                    saveSubscription(feed, viewHolder, null);
                } else {
                    selectSubscribedProducts(feed, viewHolder);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                disabled = false;
            }
        });
    }

    /**
     * The unsubscribe runs only when the user confirms. An error releases the throttle.
     */
    private void showUnsubscribeDialog(final NewsHolder viewHolder) {
        SubscribeHelper.unsubscribeAlertDialog(context, new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean result) {
                if (result) {
                    unsubscribe(viewHolder);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "onError: ", error);
                disabled = false;
            }
        });
    }

    /**
     * Works only when the holder already has a Subscription, from initSubscription or
     * saveSubscription; otherwise nothing happens. On success it clears the holder's field, posts
     * a null SubscriptionEvent, and rebinds a seller profile.
     */
    private void unsubscribe(final NewsHolder viewHolder) {
        if (viewHolder.subscription != null) {
            disabled = true;
            viewHolder.subscription.deleteOne(new Callback<Boolean, AppError>() {
                @Override
                public void onCompleted(Boolean result) {
                    viewHolder.subscription = null;
                    AppFacade.getInstance().getBus().post(new SubscriptionEvent(null));
                    if (seller != null) {
                        NewsAdapter.this.notifyDataSetChanged();
                    }
                    disabled = false;
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    disabled = false;
                }
            });
        }
    }

    /**
     * Opens the editor for this feed id. The fromSellersNews flag is added when the host is
     * SellersNewsActivity.
     */
    private void startEdit(final Feed feed) {
        if (!disabled) {
            disabled = true;
            Intent editNews = new Intent(context, EditNewsActivity.class);
            editNews.putExtra("news_id", feed.getId());
            if (activity instanceof SellersNewsActivity) {
                editNews.putExtra("fromSellersNews", true);
            }
            context.startActivity(editNews);
            disabled = false;
            activity.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Same as startEdit, but with copy_feed set, so the editor receives the copy flag.
     */
    private void startCopy(final Feed feed) {
        if (!disabled) {
            disabled = true;
            Intent editNews = new Intent(context, EditNewsActivity.class);
            editNews.putExtra("news_id", feed.getId());
            editNews.putExtra("copy_feed", true);
            if (activity instanceof SellersNewsActivity) {
                editNews.putExtra("fromSellersNews", true);
            }
            context.startActivity(editNews);
            disabled = false;
            activity.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Confirms before deleting. Only the positive button calls deleteFeed, and the dialog can be
     * dismissed without deleting.
     */
    private void deleteAlertDialog(final Feed feed) {
        AlertDialog.Builder alertDialog =
            new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        alertDialog.setMessage(R.string.news_alert_delete);
        alertDialog.setPositiveButton(
                R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        deleteFeed(feed);
                    }
                });
        alertDialog.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Removes the feed only when the server reports true. notifyItemRangeChanged rebinds the rows
     * after it, so their stored positions for vote refreshes are current again. Example: with a
     * header, list index 2 is adapter position 3.
     */
    private void deleteFeed(final Feed feed) {
        if (!disabled) {
            disabled = true;
            feed.deleteOne(new Callback<Boolean, AppError>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (result) {
                        // The index is looked up again at delete time, because positions shift
                        // after earlier removals and a captured adapter position could be stale.
                        // The header row, when there is one, moves the adapter position by one.
                        int itemIndex = news.indexOf(feed);
                        news.remove(itemIndex);
                        int position = seller != null ? itemIndex + 1 : itemIndex;
                        NewsAdapter.this.notifyItemRemoved(position);
                        NewsAdapter.this.notifyItemRangeChanged(position, news.size());
                    }
                    disabled = false;
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, "onError: ", error);
                    disabled = false;
                }
            });
        }
    }

    /**
     * The checks short-circuit, so getCurrentSeller is reached only for a logged-in seller.
     */
    private boolean isMyFeed(Feed feed) {
        return AppFacade.getInstance().isLoggedIn()
                && AppFacade.getInstance().isSeller()
                && AppFacade.getInstance().getCurrentSeller().getId().equals(feed.getAuthorId());
    }

    /**
     * Formats the publish time as a short date and time in the default locale, and appends the
     * deferred label for deferred feeds. A null date gives null, which the TextView shows as
     * empty.
     */
    private String getDate(Feed item) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        Date date = item.getPublishAt();
        String result;
        if (date == null) {
            result = null;
        } else {
            result = df.format(date);
            if (item.isDeferred()) {
                result = result + " (" + context.getString(R.string.deferred_date) + ")";
            }
        }
        return result;
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id, or 0 when it is
     * absent. The TypedArray is recycled after the read.
     */
    private int getBackgroundRes() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return backgroundResource;
    }

    /**
     * Sets a fixed MULTIPLY tint before the drawable. The new filter replaces any tint from
     * votedFilter, so calling this also resets a voted thumb.
     */
    private void fillImage(ImageView image, int drawable, boolean startAnimation) {
        image.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
        image.setImageResource(drawable);
        if (startAnimation) {
            image.startAnimation(animation);
        }
    }

    /**
     * The two-argument form always fades the image in.
     */
    private void fillImage(ImageView image, int drawable) {
        fillImage(image, drawable, true);
    }

    /**
     * Clears the loading flag so that the scroll listener may request the next page.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * Set the listener that the scroll listener calls when more items should be loaded. With none
     * set, scrolling still raises the threshold but loads nothing.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }
}
