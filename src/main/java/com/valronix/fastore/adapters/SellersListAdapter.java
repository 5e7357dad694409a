/*
 * Shows a list of sellers in a RecyclerView, with three kinds of row: one row of empty-list text,
 * a spinning progress row for each null entry, and a seller row for each real one. A scroll
 * listener asks for the next page near the list end, and the caller clears the busy flag through
 * setLoaded. Each seller row shows a picture, title, location and as many product names as fit the
 * screen width, plus a bell icon. Tapping the bell runs a chain of dialogs and calls that save or
 * delete a Subscription record kept on the row holder. The `disabled` flag is shared by opening a
 * seller and by that subscription chain, so a quick second tap is ignored.
 */
package com.valronix.fastore.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.R;
import com.valronix.fastore.SellerPublicProfileActivity;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.SubscribeHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.CircleView;
import com.valronix.fastore.decor.OnLoadMoreListener;
import com.valronix.fastore.events.OpenLoginEvent;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.models.Subscription;
import com.valronix.fastore.models.User;

import java.util.ArrayList;
import java.util.List;

public class SellersListAdapter
        extends RecyclerView.Adapter<SellersListAdapter.ViewHolder> {

    /**
     * Tag for the warnings logged when image loads, lookups, dialogs, saves or deletes fail.
     */
    private static final String TAG = "SellersListAdapter";
    private final static int VIEW_PROGRESS = 0;
    private final static int VIEW_ITEM = 1;
    /**
     * View-type codes returned by getItemViewType and mapped to layouts by getResId and to views
     * by ViewHolder.
     */
    private final static int EMPTY_TEXT = 2;
    /**
     * When emptyText equals this value, seller rows hide the bell and opening a seller asks for
     * tab 1.
     */
    public static final String CLUSTER = "Cluster";
    private List<Seller> sellers;
    private int lastVisibleItem, totalItemCount;
    private String emptyText;
    private boolean disabled;
    private Animation animation;
    private OnLoadMoreListener onLoadMoreListener;
    private Context context;
    /**
     * Page size marker: load-more fires only while the list holds more sellers than this, and it
     * grows by 20 after each request.
     */
    private int size = 19;
    /**
     * Load more when the last visible row is within this many rows of the end.
     */
    private int visibleThreshold = 5;
    /**
     * Blocks a load-more while set; setLoaded clears it.
     */
    private boolean loading;
    private Activity activity;
    private User user;
    /**
     * Width in pixels that the product line may use, recomputed on each seller bind and read by
     * addProduct.
     */
    private int freeSpace;

    /**
     * When true the adapter shows only the single empty-text row and ignores the seller list.
     */
    private boolean emptyRow;

    public SellersListAdapter(Activity activity, List<Seller> sellers, String eText, boolean eRow, RecyclerView rView) {
        this.sellers = sellers;
        this.emptyText = eText;
        this.emptyRow = eRow;
        this.activity = activity;

        // Paging works only with a LinearLayoutManager; with any other manager no scroll listener
        // is added.
        if (rView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)rView.getLayoutManager();
            rView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: with 20 sellers loaded, 20 > 19 passes; size then becomes 39, so
                    // the next request needs at least 40 sellers, which happens only once a page
                    // has arrived.
                    if (sellers.size() > size) {
                        // Example: 20 rows with row 15 last visible gives 20 <= 15 + 5, so the
                        // next page is requested.
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            size = size + 20;
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in the seller list stands for a row still loading and gets the progress
        // view.
        return emptyRow ? EMPTY_TEXT : sellers.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
    }

    @Override
    public SellersListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflateView(viewGroup, getResId(i));
        // Context and current user are captured at view creation and reused by binds and dialogs.
        // A login change is seen by new holders and by the next subscribe tap, which reads the user
        // again.
        context = v.getContext();
        user = AppFacade.getInstance().getCurrentUser();

        return new SellersListAdapter.ViewHolder(v, i);
    }

    private int getResId(int viewType) {
        // Empty mode always uses the empty-row layout, whatever view type is asked for.
        return !emptyRow ? (viewType == VIEW_ITEM)? R.layout.list_item_seller :
                R.layout.progress_item : R.layout.list_item_empty;
    }

    private View inflateView(ViewGroup viewGroup, int resId) {
        return LayoutInflater.from(viewGroup.getContext()).inflate(resId, viewGroup, false);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops fades still running on a row that scrolls off, so a recycled holder does not carry
        // them over.
        holder.clearAnimation();
    }

    @Override
    public void onBindViewHolder(final SellersListAdapter.ViewHolder viewHolder, int i) {
        // A fresh fade is loaded on each bind and kept in the field, so later async callbacks
        // animate with the most recently loaded one.
        animation = AnimationUtils.loadAnimation(context, R.anim.fast_fade_in);
        if (emptyRow) {
            viewHolder.emptyText.setText(emptyText);
            viewHolder.emptyText.startAnimation(animation);
        } else if (viewHolder.viewType != VIEW_ITEM) {
            viewHolder.progressBar.setIndeterminate(true);
            viewHolder.progressBar.startAnimation(animation);
        } else {
            final Seller seller = sellers.get(i);
            // The subscription record is fetched in the background and kept on the holder for a
            // later unsubscribe.
            if (isSubscribed(seller.getId())) {
                initSubscription(seller.getId(), viewHolder);
            }

            seller.loadImage(Seller.TYPE_THUMB, context, viewHolder.sellerPicture, new Callback<Bitmap, AppError>() {
                @Override
                public void onCompleted(Bitmap bitmap) {
                    if (bitmap != null) {
                        viewHolder.sellerPicture.setImageBitmap(bitmap);
                        // Removes the grey tint that fillImage may have left on a recycled holder.
                        viewHolder.sellerPicture.setColorFilter(null);
                        int paddingCircle = Utils.convertDpToPixel(4);
                        viewHolder.sellerPicture.setBorderWidth(paddingCircle);
                        viewHolder.sellerPicture.startAnimation(animation);
                    } else {
                        // A null bitmap falls back to the tinted account placeholder, as does an
                        // error.
                        fillImage(viewHolder.sellerPicture, R.drawable.ic_account_circle_black_48dp);
                    }
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    fillImage(viewHolder.sellerPicture, R.drawable.ic_account_circle_black_48dp);
                }
            });

            // The empty-text value doubles as a mode marker, so callers pass CLUSTER to get rows
            // without the bell.
            if (emptyText.equals(CLUSTER)) {
                viewHolder.sellerSubscribe.setVisibility(View.GONE);
            } else {
                viewHolder.sellerSubscribe.setVisibility(View.VISIBLE);
            }

            // A seller viewing their own row gets an edit icon and no click listener; the listener
            // of an earlier binding of a recycled holder is removed.
            if (isLoggedSeller(seller)) {
                fillImage(viewHolder.sellerSubscribe, R.drawable.ic_create_black_18dp);
                viewHolder.sellerSubscribe.setOnClickListener(null);
            } else {
                if (isSubscribed(seller.getId())) {
                    fillImage(viewHolder.sellerSubscribe, R.drawable.ic_notifications_black_18dp);
                } else {
                    fillImage(viewHolder.sellerSubscribe, R.drawable.ic_notifications_none_black_18dp);
                }

               viewHolder.sellerSubscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppFacade.getInstance().isLoggedIn()) {
                            changeSubscribeStatus(seller, viewHolder);
                        } else {
                            showSnack(viewHolder.itemView);
                        }
                    }
                });
            }

            viewHolder.sellerTitle.setText(seller.getTitle());
            if (seller.getLocationDescription() != null) {
                viewHolder.sellerLocation.setText(seller.getLocationDescription());
            } else {
                viewHolder.sellerLocation.setText(R.string.default_seller_location);
            }
            viewHolder.sellerTitle.startAnimation(animation);

            final float scale = context.getResources().getDisplayMetrics().density;

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPage = metrics.widthPixels;
            // Screen width minus 88 dp, rounded to pixels. Example: density 2 and width 1080 give
            // 88 * 2 + 0.5 = 176.5, cast to 176, so freeSpace = 904.
            freeSpace = widthPage - (int) (88 * scale + 0.5f);

            // Hidden while addProduct measures trial texts in it.
            viewHolder.sellerProducts.setVisibility(View.GONE);
            List<Product> products = seller.getProducts();
            if (products != null && products.size() > 0) {
                String sText = "";
                List<String> forTextView = new ArrayList<>();
                int size;
                // At most seven product names are tried.
                if (products.size() > 7) {
                    size = 7;
                } else {
                    size = products.size();
                }
                // Names are joined one more at a time; the loop stops at the first join wider than
                // freeSpace, and that join, including the name that overflowed, is the text shown.
                for (int p = 0; p < size; p++) {
                    forTextView.add(products.get(p).getName());
                    sText = TextUtils.join(", ", forTextView);
                    if (addProduct(viewHolder, sText)) {
                       break;
                    }
                }
                // Lowercases the whole line, then capitalises only its first letter. Example:
                // "Apples, PEARS" becomes "Apples, pears".
                String productLine = sText.toLowerCase();
                viewHolder.sellerProducts.setVisibility(View.VISIBLE);
                viewHolder.sellerProducts.setText(productLine.substring(0, 1).toUpperCase() + productLine.substring(1));
                viewHolder.sellerProducts.startAnimation(animation);
            } else {
                viewHolder.sellerProducts.setVisibility(View.VISIBLE);
                viewHolder.sellerProducts.setText(context.getString(R.string.no_products_yet));
                viewHolder.sellerProducts.startAnimation(animation);
            }

            viewHolder.sellerClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes through openSeller, whose flag drops double taps.
                    openSeller(view.getContext(), seller);
                }
            });
        }
    }

    /**
     * Sets the trial text, measures it, and clears it again; returns true when the measured width
     * exceeds freeSpace.
     */
    private boolean addProduct(ViewHolder viewHolder, String sText) {
        viewHolder.sellerProducts.setText(sText);
        viewHolder.sellerProducts.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int currentWidth = viewHolder.sellerProducts.getMeasuredWidth();
        viewHolder.sellerProducts.setText("");

        return currentWidth > freeSpace;
    }

    private boolean isSubscribed(String id) {
        // Uses the user captured when the holder was created; with no user every seller counts as
        // not subscribed.
        return user != null && user.getSubscriptions().contains(id);
    }

    private void initSubscription(String channelId, final ViewHolder viewHolder) {
        Subscription.findOneByChannel(channelId, new Callback<Subscription, AppError>() {
            @Override
            public void onCompleted(Subscription subscription) {
                // The lookup may finish after the holder has been rebound to another seller;
                // unsubscribe checks the record's channel before using it.
                viewHolder.subscription = subscription;
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
            }
        });
    }

    private void showSnack(View rowView) {
        // Tells the user to log in first; the snack action posts OpenLoginEvent on the app bus.
        AppFacade.getInstance().showSnack(rowView, R.string.error_not_login_to_subscribe, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppFacade.getInstance()
                        .getBus().post(new OpenLoginEvent());
            }
        });
    }

    /**
     * The `disabled` flag blocks a second open from a double tap; it is cleared 500 ms after the
     * open.
     */
    private void openSeller(Context context, Seller seller) {
        if (!disabled) {
            disabled = true;

            Intent toSeller = new Intent(context, SellerPublicProfileActivity.class);
            // The whole seller goes into the extra as Gson JSON, under the "seller_id" key.
            String sellerJson = new Gson().toJson(seller);
            toSeller.putExtra("seller_id", sellerJson);
            // Names the screen to return to from the seller profile.
            toSeller.putExtra("parentActivity", "com.valronix.fastore.SellersActivity");
            if (emptyText.equals(CLUSTER)) {
                toSeller.putExtra("targetTab", 1);
            }
            context.startActivity(toSeller);
            activity.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    disabled = false;
                }
            }, 500);
        }
    }

    private boolean isLoggedSeller(Seller seller) {
        // True only for a logged-in seller account whose current seller id equals this row's
        // seller id.
        return AppFacade.getInstance().isLoggedIn()
                && AppFacade.getInstance().isSeller()
                && AppFacade.getInstance().getCurrentSeller().getId().equals(seller.getId());
    }

    private void changeSubscribeStatus(final Seller seller, final ViewHolder holder) {
        if (!disabled) {
            disabled = true;

            // Reached only when logged in; the user is read again, as the list may have been
            // opened before the login.
            user = AppFacade.getInstance().getCurrentUser();
            // A seller missing from the user's subscription list is subscribed; one already there
            // gets the unsubscribe confirmation.
            if (!user.getSubscriptions().contains(seller.getId())) {
                subscribe(seller, holder);
            } else {
                showUnsubscribeDialog(seller, holder);
            }
            // Released as soon as the dialog or save has been started, so the flag only covers
            // this synchronous step; the callbacks clear it again when they finish.
            disabled = false;
        }
    }

    private void showUnsubscribeDialog(final Seller seller, final ViewHolder holder) {
        SubscribeHelper.unsubscribeAlertDialog(context, new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean unsubscribe) {
                // A declined confirmation does nothing more.
                if (unsubscribe) {
                    unsubscribe(seller, holder);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "onError: ", error);
                disabled = false;
            }
        });
    }

    private void subscribe(final Seller seller, final ViewHolder holder) {
        // A seller with products first gets the all-products question; one without products is
        // subscribed at once.
        if (seller.getProducts() != null && seller.getProducts().size() > 0) {
            SubscribeHelper.showDialogAll(context, new Callback<Boolean, AppError>() {

                @Override
                public void onCompleted(Boolean bAll) {
                    if (bAll) {
                        // Passing null leaves the products of the new record unset.
                        saveSubscription(seller, holder, null);
                    } else {
                        selectSubscribedProducts(seller, holder);
                    }
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    disabled = false;
                }
            });
        } else {
            saveSubscription(seller, holder, null);
        }
    }

    private void selectSubscribedProducts(final Seller seller, final ViewHolder holder) {
       SubscribeHelper.showDialogProducts(context, seller.getProducts(), new Callback<List<Product>, AppError>() {
           @Override
           public void onCompleted(List<Product> listSubscribe) {
               // The chosen products are stored on the new record.
               saveSubscription(seller, holder, listSubscribe);
           }

           @Override
           public void onError(AppError error) {
               Log.w(TAG, error);
               disabled = false;
           }
       });
    }

    private void saveSubscription(final Seller seller, final ViewHolder holder, List<Product> listSubscribe) {
        // Always builds a new record owned by the current user, with this seller's id as channel
        // and channel type "seller"; it replaces any record the holder kept.
        holder.subscription = new Subscription();
        holder.subscription.setChannel(seller.getId());
        holder.subscription.setOwner(user.getId());
        holder.subscription.setChannelType("seller");
        if (listSubscribe != null) {
            holder.subscription.setProducts(listSubscribe);
        }
        holder.subscription.save(new Callback<Subscription, AppError>() {
            @Override
            public void onCompleted(Subscription subscription) {
                // Keeps the record returned by the save, so a later unsubscribe on this row can
                // delete it without a lookup.
                holder.subscription = subscription;

                // A filled bell marks the seller as subscribed; error paths only log and release
                // the flag.
                holder.sellerSubscribe.setImageResource(R.drawable.ic_notifications_black_18dp);
                holder.sellerSubscribe.startAnimation(animation);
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
     * Without a loaded subscription of this seller (its lookup failed, or the holder still keeps
     * another seller's record) the record is looked up by channel first.
     */
    private void unsubscribe(final Seller seller, final ViewHolder holder) {
        // After a lookup the method calls itself again; a null result ends the chain without
        // deleting.
        if (holder.subscription == null || !seller.getId().equals(holder.subscription.getChannel())) {
            Subscription.findOneByChannel(seller.getId(), new Callback<Subscription, AppError>() {
                @Override
                public void onCompleted(Subscription subscription) {
                    holder.subscription = subscription;
                    if (subscription != null) {
                        unsubscribe(seller, holder);
                    }
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                }
            });
        } else {
            // Deleting the record turns the bell back to its outline form.
            holder.subscription.deleteOne(new Callback<Boolean, AppError>() {
                @Override
                public void onCompleted(Boolean remove) {

                    holder.sellerSubscribe.setImageResource(R.drawable.ic_notifications_none_black_18dp);
                    holder.sellerSubscribe.startAnimation(animation);
                    disabled = false;
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, "onError: error", error);
                    disabled = false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Empty mode reports one row whatever the seller list holds.
        return emptyRow ? 1 : sellers.size();
    }

    private void fillImage(ImageView image, int resId) {
        // A multiply tint over the drawable, then the fade loaded by the last bind.
        image.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
        image.setImageResource(resId);
        image.startAnimation(animation);
    }

    /**
     * Lets the next scroll near the end ask for another page.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Finds only the views of its own view type; the rest stay null, which clearAnimation's null
     * checks allow for.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView emptyText;
        private CircleView sellerPicture;
        private TextView sellerTitle;
        private TextView sellerLocation;
        private TextView sellerProducts;
        /**
         * Filled in the background by initSubscription, saveSubscription or the lookup in
         * unsubscribe; it may still belong to the seller bound earlier.
         */
        public Subscription subscription;
        private ProgressBar progressBar;
        private ImageView sellerSubscribe;
        private RelativeLayout sellerClick;
        private int viewType;

        public ViewHolder(View v, int i) {
            super(v);

            if (i == VIEW_ITEM) {
                sellerTitle = Utils.findView(v, R.id.seller_title);
                sellerLocation = Utils.findView(v, R.id.seller_location);
                sellerSubscribe = Utils.findView(v, R.id.icon_subscribe);
                sellerPicture = Utils.findView(v, R.id.icon_seller);
                sellerClick = Utils.findView(v, R.id.row_click);
                sellerProducts = Utils.findView(v, R.id.seller_products);
            } else if (i == VIEW_PROGRESS){
                progressBar = Utils.findView(v, R.id.progress_bar);
            } else {
                emptyText = Utils.findView(v, R.id.empty_row_text);
            }
            // Kept so binding can tell progress rows from seller rows.
            viewType = i;
        }

        private void clearViewAnimation(View view) {
            if (view != null) {
                view.clearAnimation();
            }
        }

        /**
         * Clears fades on every view this holder may have; views of other row kinds are null and
         * skipped.
         */
        public void clearAnimation() {
            clearViewAnimation(sellerTitle);
            clearViewAnimation(sellerLocation);
            clearViewAnimation(emptyText);
            clearViewAnimation(sellerSubscribe);
            clearViewAnimation(sellerPicture);
            clearViewAnimation(sellerClick);
            clearViewAnimation(sellerProducts);
            clearViewAnimation(progressBar);
        }
    }

}
