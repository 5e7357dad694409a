/*
 * Shows a paged list of sellers, filtered by the saved filter, the search text and a location.
 * Each resume registers on the Otto bus and reloads page 1 with Seller.findAllByFilter, 20 per
 * page. Without a location no request is made and the adapter shows the location-missing text.
 * Scrolling to the end appends a null footer, bumps pageNumber and fetches the next page in
 * loadMore. Search, filter and location events, and swipe refresh after an internet check, discard
 * the list and reload. Every full load replaces both sellersList and the adapter.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.SellersListAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.ListsFirstOffset;
import com.valronix.fastore.decor.OnLoadMoreListener;
import com.valronix.fastore.decor.SimpleDividerItemDecoration;
import com.valronix.fastore.events.FilterListEvent;
import com.valronix.fastore.events.LocationUpdateEvent;
import com.valronix.fastore.events.SearchEvent;
import com.valronix.fastore.models.FilterList;
import com.valronix.fastore.models.Seller;

import java.util.ArrayList;
import java.util.List;

public class SellersListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SimpleDividerItemDecoration divider;
    private BaseActivity activity;
    private SellersListAdapter adapter;
    private String emptyRowText;
    private View progressView;
    /**
     * Set by updateWithFilters and cleared by setupAdapter once it has made the pager visible
     * again.
     */
    private boolean filterUpdated;
    private FilterList filterList;
    private FastoreApplication application;
    private LatLng location;
    private String searchFilter;
    /**
     * Becomes true when the first fetch returns, on success or error. Location updates reload only
     * while it is still false.
     */
    private boolean loaded;
    private ViewPager viewPager;
    private SwipeRefreshLayout swipeContainer;
    private static final String TAG = "SellersList";
    /**
     * Page last requested. Full loads reset it to 1, and each load-more raises it by one.
     */
    private int pageNumber = 1;

    /**
     * Replaced, not cleared, by each full load, so loadMore can compare identity to detect pages
     * that arrive for an older list.
     */
    private List<Seller> sellersList = new ArrayList<Seller>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFacade.initialize(getContext());
        LocationHelper.initialize(getActivity());
        activity = (BaseActivity) getActivity();
        application = (FastoreApplication) getActivity().getApplication();
        // Starts from the filter saved in shared storage until a FilterListEvent replaces it.
        filterList = FilterParentActivity.initFilterFromShared(getContext());
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events reach the fragment only while
        // it is resumed.
        AppFacade.getInstance().getBus().register(this);
        // Once set, the location is kept across resumes. It is read from the application only
        // while still null.
        if (location == null) {
            location = application.getLocation();
        }
        initializeData();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppFacade.getInstance().getBus().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sellers_list,
                container, false);
        // Looked up in the activity's layout, not in rootView, so the progress view belongs to the
        // host screen.
        progressView = Utils.findView(getActivity(), R.id.load_progress);

        recyclerView = Utils.findView(rootView, R.id.recycler_sellers);
        swipeContainer = Utils.findView(rootView, R.id.swipe_refresh);
        viewPager = Utils.findView(getActivity(), R.id.sellers_viewpager);
        // use a linear layout manager
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        divider = new SimpleDividerItemDecoration(getActivity());
        int spacingInPixels = Utils.convertDpToPixel(8);
        // The divider is created here but added only in setupAdapter, and only when sellers are
        // present.
        recyclerView.addItemDecoration(new ListsFirstOffset(spacingInPixels));

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(this);

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.primary, R.color.accent);

        // Stays visible until setupAdapter hides it after the first load.
        progressView.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onRefresh() {
        if(checkInternetAccess()) {
            if (sellersList != null) {
                // Emptying the list and notifying the adapter clears the visible rows before the
                // reload starts.
                sellersList.clear();
            }
            // initializeData resets this to 1 immediately afterwards.
            pageNumber = 0;
            recyclerView.getRecycledViewPool().clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            initializeData();
        } else {
            // Offline, the spinner and progress view are stopped and a snackbar is shown instead.
            swipeContainer.setRefreshing(false);
            progressView.setVisibility(View.GONE);
            activity.showLongSnack(R.string.no_internet);
        }
    }

    private void initializeData() {
        // A fresh list instance makes any load-more still in flight discard its result.
        sellersList = new ArrayList<>();
        pageNumber = 1;
        if(location == null) {
            // Without a location the empty state is shown and no request is sent.
            setupAdapter();
        } else {
            getAllByFilter();
        }
        emptyRowText = getActivity().getResources().getString(R.string.empty_text_sellers);
    }

    private void getAllByFilter() {
        // Both outcomes reach setupAdapter, so the progress view is always hidden. On error the
        // list stays the empty one made by initializeData.
        Seller.findAllByFilter(filterList, searchFilter, pageNumber, 20, new Callback<List<Seller>, AppError>() {
            @Override
            public void onCompleted(List<Seller> result) {
                sellersList = result;
                loaded = true;
                setupAdapter();
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                loaded = true;
                setupAdapter();
            }
        });
    }

    private void setupAdapter() {
        if (getActivity() == null) {
            return;
        }
        // Removing first keeps the divider from being added twice across repeated loads.
        recyclerView.removeItemDecoration(divider);
        if(sellersList == null || sellersList.size() == 0) {
            recyclerView.removeItemDecoration(divider);
        } else {
            recyclerView.addItemDecoration(divider);
        }
        swipeContainer.setRefreshing(false);
        if(location == null) {
            // Overrides the usual empty text so the empty row explains that the location is
            // missing.
            emptyRowText = getString(R.string.empty_location_sellers);
        }
        // The fourth argument flags the empty case, which is true for a null or zero-size list.
        adapter = new SellersListAdapter(getActivity(), sellersList, emptyRowText, sellersList == null || sellersList.size() == 0, recyclerView);

        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if(filterUpdated) {
            // Restores the pager that was hidden when a search started.
            reinflateVisibility(viewPager, true);
            filterUpdated = false;
        }
        recyclerView.setAdapter(adapter);
        // Each new adapter needs its own load-more listener.
        setupEndless();
    }

    private void reinflateVisibility(View view, boolean in) {
        if (view != null) {
            view.setVisibility(in ? View.VISIBLE : View.GONE);
        }
    }

    private void setupEndless() {
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry acts as the loading footer. With 20 sellers it sits at index 20.
                sellersList.add(null);
                adapter.notifyItemInserted(sellersList.size() - 1);
                // Raised before the request, so after page 1 the first scroll asks for page 2.
                pageNumber ++;
                loadMore();
            }
        });
    }

    private boolean checkInternetAccess() {
        return AppFacade.getInstance().isInternet();
    }

    private void loadMore() {
        final List<Seller> pageSellers = sellersList;
        Seller.findAllByFilter(filterList, searchFilter, pageNumber, 20, new Callback<List<Seller>, AppError>() {
            @Override
            public void onCompleted(List<Seller> result) {
                // A page asked for an earlier list (a search, filter or refresh came since) is
                // dropped.
                if (pageSellers != sellersList) {
                    return;
                }
                // remove(null) removes the first null in the list, which is the footer added in
                // onLoadMore; after removal its old index equals the new size.
                sellersList.remove(null);
                // With 20 sellers and the footer, size is 21. After removal it is 20, which is the
                // footer's old index.
                adapter.notifyItemRemoved(sellersList.size());

                for (Seller seller : result) {
                    sellersList.add(seller);
                    // Each appended seller is notified at its own index, after the rows already
                    // shown.
                    adapter.notifyItemInserted(sellersList.size() - 1);
                }

                // Called on success and on error alike, once the footer is gone.
                adapter.setLoaded();
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                if (pageSellers != sellersList) {
                    return;
                }
                // Rolling back the page number lets the next scroll retry the same page.
                pageNumber--;
                sellersList.remove(null);
                adapter.notifyItemRemoved(sellersList.size());
                adapter.setLoaded();
            }
        });
    }

    private void updateWithFilters() {
        // The list is hidden behind the progress view until setupAdapter runs, and the flag makes
        // it restore the pager.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        filterUpdated = true;
    }

    @Subscribe
    public void on(SearchEvent event) {
        // The search text is kept and sent with every later request, including load-more pages.
        searchFilter = event.getFilter();
        if(location == null) {
            location = application.getLocation();
        }
        updateWithFilters();
        reinflateVisibility(viewPager, false);
        initializeData();
    }

    @Subscribe
    public void on(LocationUpdateEvent event) {
        location = application.getLocation();
        if(location != null) {
            // Storing the location in the filter makes later requests use it.
            filterList.setLocation(location);
        }
        // After the first load, a location change does not trigger a reload.
        if(!loaded) {
            progressView.setVisibility(View.VISIBLE);
            initializeData();
        }
    }

    @Subscribe
    public void on(FilterListEvent event) {
        filterList = event.getFilterList();
        if(filterList != null) {
            // The location comes from the new filter, so it can become null. In that case
            // initializeData shows the location-missing state. If the filter is null, the old
            // location is kept.
            location = filterList.getLocation();
        }
        updateWithFilters();
        initializeData();
    }

}
