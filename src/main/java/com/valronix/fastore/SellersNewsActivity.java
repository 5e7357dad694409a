/*
 * Shows the current seller's news in a paged list, with the seller's pinned feed placed first, and
 * lets the seller filter the list by a product or start writing a new item. onCreate reads extras
 * describing a finished add, delete or update, wires the views and calls loadNews. loadNews chains
 * a pinned-feed lookup and a first page request, then builds the adapter. Scrolling to the end
 * calls findAllByAuthorId for later pages, which appends into the same list. A FilterProductEvent,
 * received only between onResume and onPause, replaces the filter and the list and reloads, and
 * the clear bar undoes it; every callback checks the shared feeds reference so results for a
 * replaced list are ignored.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.NewsAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chain.Done;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.ListsFirstOffset;
import com.valronix.fastore.decor.OnLoadMoreListener;
import com.valronix.fastore.events.FilterProductEvent;
import com.valronix.fastore.events.LessonVisibilityEvent;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.FilterList;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;

import java.util.ArrayList;
import java.util.List;

public class SellersNewsActivity extends SocialPosterActivity {

    /**
     * Guards the clear-filter click and the fab against repeated taps; it is reset in onResume, in
     * clearFilter, and on each fab path that does not open another screen.
     */
    private boolean disabled;

    private static final String TAG = "SellersNews";

    /**
     * Keys read from the launching intent in onCreate: the three booleans choose which success
     * snackbar appears, and SHARE_SOCIAL carries a Feed as JSON.
     */
    public static final String NEWS_ADDED = "addedNews";
    public static final String NEWS_DELETED = "deletedNews";
    public static final String NEWS_UPDATED = "updatedNews";
    public static final String SHARE_SOCIAL = "shareSocial";
    public static final String PHOTO_NAME = "photoName";

    /**
     * Set to true on the intent that opens EditNewsActivity from the fab.
     */
    public static final String FROM_SELLERS_NEWS = "fromSellersNews";

    private boolean addingStatus;
    private boolean deletionStatus;
    private boolean updatingStatus;

    private String photoFileName;

    private Seller seller;
    private Bus bus;

    private RelativeLayout clearBar;
    private TextView filteredCriterians;
    private RelativeLayout newsBlock;

    /**
     * A new instance is created by each loadNews, and callbacks compare the reference they
     * captured with this field to tell whether their load is still current. While a page is
     * loading, a trailing null entry stands for the loading row.
     */
    private List<Feed> feeds;

    private NewsAdapter adapter;

    private String emptyRowText;
    private String emptyRowTitle;
    /**
     * One-based page index, sent with a page size of 20. It is reset to 1 on a filter change or
     * clear, raised on load-more, and lowered again when that page fails.
     */
    private int pageNumber = 1;

    private Feed feed;
    /**
     * Null means no filter; the value is passed to every findAllByAuthorId query, so changing it
     * affects the next request.
     */
    private FilterList filterList;
    protected FloatingActionButton fab;
    protected ActionBar actionBar;
    protected View progress;
    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_news);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(NEWS_ADDED)) {
                addingStatus = extras.getBoolean(NEWS_ADDED);
            }
            if (extras.containsKey(NEWS_DELETED)) {
                deletionStatus = extras.getBoolean(NEWS_DELETED);
            }
            if (extras.containsKey(NEWS_UPDATED)) {
                updatingStatus = extras.getBoolean(NEWS_UPDATED);
            }
            if (extras.containsKey(SHARE_SOCIAL)) {
                feed = new Gson().fromJson(extras.getString(SHARE_SOCIAL), Feed.class);
            }
            // The photo name is read only when a SHARE_SOCIAL extra is present.
            if (extras.containsKey(SHARE_SOCIAL)) {
                photoFileName = extras.getString(PHOTO_NAME);
            }
        }

        // The facade is initialized before the seller and the bus are read from it.
        AppFacade.initialize(this);
        seller = AppFacade.getInstance().getCurrentSeller();
        bus = AppFacade.getInstance().getBus();

        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        RelativeLayout clearClick = Utils.findView(this, R.id.clear_click);
        clearBar = Utils.findView(this, R.id.clear_view);
        filteredCriterians = Utils.findView(this, R.id.text_filter_criteria);
        newsBlock = Utils.findView(this, R.id.news_block);
        // The inherited coordinatorLayout anchors the snackbars shown here and is also passed to
        // post.
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);

        recyclerView = Utils.findView(this, R.id.recycler_news);
        fab = Utils.findView(this, R.id.fab);
        progress = Utils.findView(this, R.id.load_progress);

        clearClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    disabled = true;
                    clearFilter();
                }
            }
        });

        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        int spacingInPixels = Utils.convertDpToPixel(8);
        recyclerView.addItemDecoration(new ListsFirstOffset(spacingInPixels));

        // The progress view stays visible until setupAdapter hides it when the first load ends.
        progress.setVisibility(View.VISIBLE);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    disabled = true;
                    // The checks run in order: unpaid, then unpublished, then connectivity. Each
                    // refusal resets disabled so the seller can tap again, while a successful
                    // start leaves it set until onResume on return.
                    if (seller.isUnpaid()) {
                        Snackbar.make(coordinatorLayout, R.string.unpaid_create_news, Snackbar.LENGTH_LONG)
                                .setAction(R.string.unpaid_action, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startActivity(new Intent(getApplicationContext(), SellerBillingActivity.class));
                                    }
                                })
                                .show();
                        disabled = false;
                    } else if (!seller.isPublished()) {
                        showLongSnack(R.string.unpublished_create_news);
                        disabled = false;
                    } else if (checkInternetAccess()) {
                        if (isPaid()) {
                            Intent addNews = new Intent(SellersNewsActivity.this, EditNewsActivity.class);
                            addNews.putExtra(FROM_SELLERS_NEWS, true);
                            SellersNewsActivity.this.startActivity(addNews);
                            SellersNewsActivity.this.overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                        } else {
                            disabled = false;
                        }
                    } else {
                        disabled = false;
                        showLongSnack(R.string.no_internet);
                    }
                }
            }
        });

        // Only one snackbar is shown: adding wins over deletion, and deletion wins over update.
        // When adding and a shared feed arrived, post sends it with the seller and photo name.
        if (addingStatus) {
            if (feed != null) {
                post(seller, feed, coordinatorLayout, photoFileName);
            }
            showLongSnack(R.string.snack_news_success_added);
        } else if (deletionStatus) {
            showLongSnack(R.string.snack_news_success_deleted);
        } else if (updatingStatus) {
            showLongSnack(R.string.snack_news_success_updated);
        }

        loadNews();

        // Tips appear only the first time this activity, keyed by its local class name, is opened.
        if (AppFacade.getInstance().isFirstOpenActivity(getLocalClassName()))
            TipHelper.initialize(this);
    }

    /**
     * Hides the bar, drops the filter and restarts at page 1; disabled is released so the bar can
     * be used again.
     */
    protected void clearFilter() {
        showClearBar(false);
        filterList = null;
        pageNumber = 1;
        disabled = false;
        loadNews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        disabled = false;
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    /**
     * Each call starts a fresh list, so older in-flight callbacks see a different reference and
     * stop. The chain finds the pinned feed, requests one page, appends it, then builds the
     * adapter.
     */
    private void loadNews() {
        feeds = new ArrayList<>();
        // A step of a load whose list is no longer the screen's (a filter came since) is dropped.
        final List<Feed> loadFeeds = feeds;
        new Chainer()
                .when(new Chain<Runnable, Callback<Feed, AppError>>() {
                    @Override
                    public Runnable execute(final Callback<Feed, AppError> next, Done done) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                // With no pinned feed id, or an empty one, null is passed on so
                                // the next step goes straight to the page request.
                                if (seller.getPinnedFeed() != null && !seller.getPinnedFeed().isEmpty()) {
                                    Feed.findOne(seller.getPinnedFeed(), next);
                                } else {
                                    next.onCompleted(null);
                                }
                            }
                        };
                    }
                })
                .then(new Chain<Callback<Feed, AppError>, Callback<List<Feed>, AppError>>() {
                    @Override
                    public Callback<Feed, AppError> execute(final Callback<List<Feed>, AppError> next, Done done) {
                        return new Callback<Feed, AppError>() {
                            @Override
                            public void onCompleted(Feed result) {
                                if (loadFeeds != feeds) {
                                    return;
                                }
                                // The pinned feed is added before the page results, so it sits at
                                // index 0.
                                if (result != null) {
                                    feeds.add(result);
                                }
                                // The filter and page number are read when the pinned lookup
                                // finishes, so they reflect the state at that moment.
                                Feed.findAllByAuthorId(seller, filterList, pageNumber, 20, next);
                            }

                            @Override
                            public void onError(AppError error) {
                                // A failed pinned lookup is only logged, and the page is still
                                // requested.
                                Log.w(TAG, error);
                                Feed.findAllByAuthorId(seller, filterList, pageNumber, 20, next);
                            }
                        };
                    }
                })
                .then(new Chain<Callback<List<Feed>, AppError>, Done>() {
                    @Override
                    public Callback<List<Feed>, AppError> execute(final Done next, final Done done) {
                        return new Callback<List<Feed>, AppError>() {
                            @Override
                            public void onCompleted(List<Feed> result) {
                                if (loadFeeds != feeds) {
                                    return;
                                }
                                feeds.addAll(result);
                                done.done(null);
                            }

                            @Override
                            public void onError(AppError error) {
                                // An error still reaches the done step, which builds the adapter
                                // with whatever feeds the screen's current load collected, so the
                                // progress view is always hidden.
                                done.done(error);
                            }
                        };
                    }
                })
                .done(new Done() {
                    @Override
                    public void done(Throwable throwable) {
                        if (throwable != null) {
                            Log.w(TAG, throwable);
                        }
                        if (loadFeeds != feeds) {
                            return;
                        }
                        // Runs only for the current list, so the adapter is built from the feeds
                        // collected by this load.
                        setupAdapter(true);
                    }
                });

        // Texts for the adapter's empty row, read later by setupAdapter.
        emptyRowText = getResources().getString(R.string.empty_text_news_seller);
        emptyRowTitle = getResources().getString(R.string.empty_title_news_seller);
    }

    /**
     * Every full load gets a new adapter that replaces the previous one, and the load-more
     * listener is attached again.
     */
    private void setupAdapter(boolean emptyButton) {
        adapter = new NewsAdapter(this, feeds, null, emptyRowText, emptyRowTitle, emptyButton, recyclerView, true);
        progress.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        setupEndless();
    }

    private void setupEndless() {
        // Example: a pinned feed plus 20 results makes 21 entries, so the loading row goes in at
        // index 21 and page 2 is requested.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // a null item stands for the loading row
                feeds.add(null);
                adapter.notifyItemInserted(feeds.size() - 1);
                pageNumber++;
                findAllByAuthorId();
            }
        });
    }

    private boolean checkInternetAccess() {
        return AppFacade.getInstance().isInternet();
    }

    /**
     * Always true, so the fab's else branch for this check is never taken.
     */
    private boolean isPaid() {
        return true;
    }

    /**
     * Strips the brackets from each List toString. Example: one product printing as Milk gives
     * "[Milk]", then "Milk", which is wrapped as "[Milk]" and stripped again to "Milk". With no
     * products the result is empty. filterList must not be null.
     */
    private String getFilteredString() {
        List<String> list = new ArrayList<>();
        if (filterList.getProducts() != null && filterList.getProducts().size() > 0) {
            String prodString = filterList.getProducts().toString();
            list.add(prodString.substring(1, prodString.length() - 1));
        }
        return list.toString().substring(1, list.toString().length() - 1);
    }

    private void findAllByAuthorId() {
        // Captures the list this page belongs to, so the reply can be compared with the current
        // feeds.
        final List<Feed> pageFeeds = feeds;
        Feed.findAllByAuthorId(seller, filterList, pageNumber, 20, new Callback<List<Feed>, AppError>() {
            @Override
            public void onCompleted(final List<Feed> result) {
                // A page asked for an earlier list (a filter came since) is dropped.
                if (pageFeeds != feeds) {
                    return;
                }
                // remove(null) drops the loading row. The new size equals the row's old index, so
                // notifyItemRemoved(size) targets it; for example, 22 entries with the row at 21
                // leave a size of 21.
                feeds.remove(null);
                adapter.notifyItemRemoved(feeds.size());
                for (Feed feed : result) {
                    feeds.add(feed);
                    adapter.notifyItemInserted(feeds.size() - 1);
                }
                // setLoaded is called on both success and failure, so the adapter's loading state
                // always ends.
                adapter.setLoaded();
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                if (pageFeeds != feeds) {
                    return;
                }
                // Lowering the page means the next scroll asks for the same page again.
                pageNumber--;
                feeds.remove(null);
                adapter.notifyItemRemoved(feeds.size());
                adapter.setLoaded();
            }
        });
    }

    private void updateCriterian() {
        filteredCriterians.setText(getFilteredString());
        // fadeInAnimation is inherited from the parent activity.
        filteredCriterians.startAnimation(fadeInAnimation);
    }

    @Subscribe
    public void on(LessonVisibilityEvent event) {
        // The fab is hidden while a lesson is shown and shown again when it closes.
        if (event.isShown()) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        fab.startAnimation(fadeInAnimation);
    }

    protected void showClearBar(boolean show) {
        // When showing, the text is refreshed first, and the bar appears only if that text is not
        // empty.
        if (show) {
            updateCriterian();
            show = filteredCriterians.length() > 0;
        }
        fadeAction(clearBar, show);
        // A 44 dp bottom padding keeps the list clear of the bar while it is visible.
        newsBlock.setPadding(0, 0, 0, show ? Utils.convertDpToPixel(44) : 0);
    }

    @Subscribe
    public void on(FilterProductEvent event) {
        Log.d(TAG, "on: " + event.getProduct().getName());
        // Any previous filter is replaced by one holding just this product, and paging restarts at
        // 1 before the reload.
        filterList = new FilterList();
        pageNumber = 1;
        List<Product> list = new ArrayList<>();
        list.add(event.getProduct());
        filterList.setProducts(list);
        showClearBar(true);
        loadNews();
    }
}
