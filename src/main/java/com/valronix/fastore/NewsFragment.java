/*
 * Shows a paged list of deal feeds in a RecyclerView: either all deals matching the shared
 * FilterList and location, or a logged-in user's own deals, chosen by the sorting type passed to
 * newInstance. onResume registers on the Otto bus and calls initializeNews, which fetches page one
 * through Feed and hands the result to setupAdapter. Once a non-empty first page is shown,
 * setupEndless appends further pages of 20 through loadMore. Bus events for location, search text,
 * filters, a chosen product and subscriptions reset and reload the list, and swipe-to-refresh does
 * the same when there is internet access.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.NewsAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.ListsFirstOffset;
import com.valronix.fastore.decor.OnLoadMoreListener;
import com.valronix.fastore.events.FilterBarEvent;
import com.valronix.fastore.events.FilterListEvent;
import com.valronix.fastore.events.FilterProductEvent;
import com.valronix.fastore.events.LocationUpdateEvent;
import com.valronix.fastore.events.SearchEvent;
import com.valronix.fastore.events.SubscriptionEvent;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.FilterList;
import com.valronix.fastore.models.Product;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "NewsFragment";
    /**
     * Bundle key under which newInstance stores the sorting type that onCreate reads back.
     */
    private static final String ARGUMENT_TYPE_SORTING = "arg_type_sorting";

    /**
     * ALL_DEALS or MY_DEALS; any other value makes initializeNews only clear the loading flag and
     * fetch nothing.
     */
    private int sortNews;

    /**
     * List shared with the current adapter; during a load-more a trailing null entry marks the
     * pending page. initializeNews and the first-page callbacks replace the reference rather than
     * clearing it.
     */
    private List<Feed> feeds = new ArrayList<>();
    private NewsAdapter adapter;
    private BaseActivity activity;
    private FilterList filterList;
    private String emptyRowText, searchFilter;
    private String emptyRowTitle = null;
    /**
     * Page number starting at 1; reset on every reload and incremented before each load-more
     * request.
     */
    private int pageNumber = 1;
    private SwipeRefreshLayout swipeContainer;
    private View progressView;
    private RecyclerView recyclerView;
    private LatLng location;
    private FastoreApplication application;
    private Bus bus;
    /**
     * loading is true from initializeNews until setupAdapter runs; loaded is set once an all-deals
     * fetch returns items or fails, which stops later location updates from reloading;
     * showWithoutLocation lets setupAdapter show the list without a location.
     */
    private boolean loading, loaded, showWithoutLocation;
    private ViewPager viewPager;
    /**
     * Set by updateWithFilters so that the next setupAdapter shows the view pager again.
     */
    private boolean filterUpdated;

    static final int ALL_DEALS = 0;
    static final int MY_DEALS = 1;
    /**
     * Delay in milliseconds (3000 ms, three seconds) that delayHideProgress waits for a location
     * before retrying setupAdapter.
     */
    private static final long LOCATION_WAIT_MILLIS = 3000;

    static NewsFragment newInstance(int type) {
        NewsFragment pageFragment = new NewsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_TYPE_SORTING, type);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppFacade must be initialized before getInstance().getBus() is read.
        AppFacade.initialize(getContext());
        LocationHelper.initialize(getActivity());
        this.bus = AppFacade.getInstance().getBus();
        feeds = new ArrayList<>();
        activity = (BaseActivity) getActivity();
        sortNews = getArguments().getInt(ARGUMENT_TYPE_SORTING);
        // Starting filter; the FilterListEvent and FilterProductEvent handlers later replace or
        // change it.
        filterList = FilterParentActivity.initFilterFromShared(getContext());
        application = (FastoreApplication) getActivity().getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so bus events posted while
        // paused are not received here.
        bus.register(this);
        // A location already set by an event is kept; otherwise the saved filter's location, then
        // the application's last location is used.
        if(location == null)
            location = filterList.getLocation();
        if(location == null)
            location = application.getLocation();
        if(location != null) filterList.setLocation(location);
        progressView.setVisibility(View.VISIBLE);
        // Every resume reloads page one from scratch.
        initializeNews();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        recyclerView = Utils.findView(rootView, R.id.recycler_news);
        swipeContainer = Utils.findView(rootView, R.id.swipe_refresh);
        // The view pager and progress view are looked up in the host activity, not in this
        // fragment's inflated layout.
        viewPager = Utils.findView(getActivity(), R.id.news_viewpager);
        progressView = Utils.findView(getActivity(), R.id.load_progress);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        int padding = Utils.convertDpToPixel(8);
        recyclerView.addItemDecoration(new ListsFirstOffset(padding));
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.primary,
                R.color.accent);
        progressView.setVisibility(View.VISIBLE);

        // Turning off change animations stops RecyclerView from cross-fading rows on item-change
        // notifications.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        return rootView;
    }

    @Override
    public void onRefresh() {
        // Without internet the refresh spinner and progress view are stopped, a snack is shown,
        // and the current list is left in place.
        if(checkInternetAccess()) {
            if(feeds != null) feeds.clear();
            pageNumber = 1;
            recyclerView.getRecycledViewPool().clear();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
            initializeNews();
        }
        else {
            swipeContainer.setRefreshing(false);
            progressView.setVisibility(View.GONE);
            activity.showLongSnack(R.string.no_internet);
        }
    }

    /**
     * Resets paging, then fetches page one. ALL_DEALS fetches only when a location is known and
     * otherwise goes straight to setupAdapter, which waits for one. MY_DEALS fetches only for a
     * logged-in user and otherwise shows an empty list with emptyButton true.
     */
    private void initializeNews() {
        loading = true;
        recyclerView.getRecycledViewPool().clear();
        pageNumber = 1;
        feeds = new ArrayList<>();
        switch (sortNews) {
            case ALL_DEALS:
                if(location != null) getFeedsByLoc();
                else setupAdapter(false);
                // Assigned after the branch, so when no location is known it overwrites the
                // location text that setupAdapter just set; the delayed setupAdapter call sets
                // that text again.
                emptyRowText = getString(R.string.empty_text_news); break;
            case MY_DEALS:
                if(AppFacade.getInstance().isLoggedIn()) {
                    getAllMyFeeds();
                    emptyRowText = getString(R.string.empty_text_news_subscribe);
                }
                else {
                    emptyRowText = getString(R.string.empty_text_news_non_logged);
                    setupAdapter(true);
                } break;
            default: loading = false; break;
        }
    }

    /**
     * Builds a new NewsAdapter over the current feeds and passes emptyButton through to it. Nothing
     * happens once the fragment has no activity, since fetch callbacks can arrive after it is
     * detached. For ALL_DEALS without a location it first defers to delayHideProgress and returns,
     * and it shows the list only after showWithoutLocation has been set.
     */
    private void setupAdapter(boolean emptyButton) {
        loading = false;
        if(getActivity() != null) {
            if(location == null && sortNews == ALL_DEALS) {
                emptyRowText = getString(R.string.empty_location_news);
                if(!showWithoutLocation) {
                    delayHideProgress();
                    return;
                }
            }
            progressView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            swipeContainer.setRefreshing(false);
            adapter = new NewsAdapter(getActivity(), feeds, null, emptyRowText, emptyRowTitle,
                    emptyButton, recyclerView, false);
            if(filterUpdated) {
                reinflateVisibility(viewPager, true);
                filterUpdated = false;
            }
            recyclerView.setAdapter(adapter);
            // Endless paging is attached only to a non-empty first page, so an empty result never
            // starts load-more.
            if(feeds.size() != 0) setupEndless();
        }
    }
    
    private void reinflateVisibility(View view, boolean in) {
        if(view != null)
            view.setVisibility(in ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Posts to the main thread. showWithoutLocation is set only after setupAdapter returns, so the
     * first run reschedules itself and the list appears on the second run, about 6000 ms after the
     * first call, unless a location arrived in between.
     */
    private void delayHideProgress() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(location == null) {
                    setupAdapter(false);
                    showWithoutLocation = true;
                }
            }
        }, LOCATION_WAIT_MILLIS);
    }

    private void setupEndless() {
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // With no items there is nothing to page from, so no placeholder is added.
                if(feeds == null || feeds.size() == 0) return;
                // The null entry is the placeholder row for the pending page; the page callbacks
                // remove it again.
                feeds.add(null);
                adapter.notifyItemInserted(feeds.size() - 1);
                pageNumber++;
                loadMore();
            }
        });
    }

    private void loadMore() {
        switch (sortNews) {
            case ALL_DEALS: loadMoreAll(); break;
            case MY_DEALS: loadMoreMy(); break;
            default: break;
        }
    }

    private void loadMoreAll() {
        final List<Feed> pageFeeds = feeds;
        Feed.findAllByFilter(filterList, searchFilter, pageNumber, 20, new Callback<List<Feed>, AppError>() {
            @Override
            public void onCompleted(List<Feed> result) {
                // A page asked for an earlier list (a search, filter or refresh came since) is
                // dropped.
                if(pageFeeds != feeds) return;
                // The placeholder is removed first; its old index equals the new size. For
                // example, 20 feeds plus null at index 20 leaves size 20, so row 20 is reported
                // removed. New feeds are then appended one by one.
                feeds.remove(null);
                adapter.notifyItemRemoved(feeds.size());
                for (Feed feed : result) {
                    feeds.add(feed);
                    adapter.notifyItemInserted(feeds.size() - 1);
                }
                // setLoaded is called on both success and error so the adapter learns that the
                // page request has ended.
                adapter.setLoaded();
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                if(pageFeeds != feeds) return;
                pageNumber--;
                feeds.remove(null);
                adapter.notifyItemRemoved(feeds.size());
                adapter.setLoaded();
            }
        });
    }

    /**
     * Same placeholder handling as loadMoreAll, but the page comes from findAllMyFeeds.
     */
    private void loadMoreMy() {
        final List<Feed> pageFeeds = feeds;
        Feed.findAllMyFeeds(filterList, searchFilter, pageNumber, 20, new Callback<List<Feed>, AppError>() {
            @Override
            public void onCompleted(List<Feed> result) {
                // A page asked for an earlier list (a search, filter or refresh came since) is
                // dropped.
                if(pageFeeds != feeds) return;
                feeds.remove(null);
                adapter.notifyItemRemoved(feeds.size());
                for (Feed feed : result) {
                    feeds.add(feed);
                    adapter.notifyItemInserted(feeds.size() - 1);
                }
                adapter.setLoaded();
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                if(pageFeeds != feeds) return;
                pageNumber--;
                feeds.remove(null);
                adapter.notifyItemRemoved(feeds.size());
                adapter.setLoaded();
            }
        });
    }

    private void getAllMyFeeds() {
        Feed.findAllMyFeeds(filterList, searchFilter, pageNumber, 20, new Callback<List<Feed>, AppError>() {
            @Override
            public void onCompleted(List<Feed> result) {
                // Page one replaces the list reference; setupAdapter then builds the adapter over
                // this list.
                feeds = result;
                setupAdapter(true);
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                // On error the list stays the empty one that initializeNews created.
                setupAdapter(true);
            }
        });
    }

    private void getFeedsByLoc() {
        Feed.findAllByFilter(filterList, searchFilter, pageNumber, 20, new Callback<List<Feed>, AppError>() {
            @Override
            public void onCompleted(List<Feed> result) {
                feeds = result;
                // An empty successful result leaves loaded false, so a later LocationUpdateEvent
                // can try again.
                if(feeds != null && feeds.size() > 0) loaded = true;
                setupAdapter(false);
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                loaded = true;
                setupAdapter(false);
            }
        });
    }

    private boolean checkInternetAccess() {
        return AppFacade.getInstance().isInternet();
    }
    
    /**
     * Hides the list behind the progress view until setupAdapter runs, and flags that the view
     * pager should be shown again at that point.
     */
    private void updateWithFilters() {
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        filterUpdated = true;
    }

    @Subscribe
    public void on(LocationUpdateEvent event) {
        Log.d(TAG, "event is " + event);
        location = application.getLocation();
        if(location != null) filterList.setLocation(location);
        // Reloads only when nothing has loaded yet and no fetch is running, so location changes
        // after a successful first load leave the list alone.
        if(!loaded && !loading) {
            progressView.setVisibility(View.VISIBLE);
            initializeNews();
        }
    }

    @Subscribe
    public void on(SearchEvent event) {
        searchFilter = event.getFilter();
        if(location == null) location = application.getLocation();
        updateWithFilters();
        // The view pager stays hidden during the search until setupAdapter shows it again through
        // filterUpdated.
        reinflateVisibility(viewPager, false);
        initializeNews();
    }

    @Subscribe
    public void on(FilterListEvent event) {
        filterList = event.getFilterList();
        // Location comes from the new filter and can become null, which makes ALL_DEALS wait for a
        // location again.
        if(filterList != null)
            location = filterList.getLocation();
        updateWithFilters();
        initializeNews();
    }

    @Subscribe
    public void on(FilterProductEvent event) {
        // The chosen product replaces every product in the current filter.
        Log.d(TAG, "on: prod = " + event.getProduct().getName());
        List<Product> list = new ArrayList<>();
        list.add(event.getProduct());
        filterList.setProducts(list);
        updateWithFilters();
        initializeNews();
        // Posts the changed filter so that FilterBarEvent subscribers see it.
        bus.post(new FilterBarEvent(filterList));
    }

    @Subscribe
    public void on(SubscriptionEvent event) {
        Log.d(TAG, "event is " + event);
        // MY_DEALS depends on subscriptions, so it refetches; ALL_DEALS only rebinds its rows.
        if(sortNews == MY_DEALS)
            initializeNews();
        else if(adapter != null) adapter.notifyDataSetChanged();
    }
}
