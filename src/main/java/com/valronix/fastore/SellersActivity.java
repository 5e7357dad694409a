/*
 * Shows sellers in two tabs, a list and a map, on top of the filter-enabled parent activity.
 * onCreate reads optional tab indices from the intent extras, sets the activity-name fields and
 * the navigation item, and binds the toolbar, pager and tab layout before it sets up the drawer
 * and filter view. setupViewPager supplies the two tab fragments, and login requests posted on the
 * event bus open the login screen.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.TabPagerAdapter;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.events.OpenLoginEvent;

public class SellersActivity extends FilterParentActivity {

    public static final String TAG = "SellersActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sellers);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The "targetTab" extra becomes currentTab, while the extra keyed "currentTab" is
            // stored in parentTab.
            if(bundle.containsKey("targetTab")) {
                currentTab = bundle.getInt("targetTab");
            }
            if(bundle.containsKey("currentTab")) {
                parentTab = bundle.getInt("currentTab");
            }
        }

        ACTIVITY_NAME = "com.valronix.fastore.SellersActivity";
        CURRENT_ACTIVITY = ACTIVITY_NAME;
        currentId = R.id.nav_catalog;
        toolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(toolbar);
        viewPager = Utils.findView(this, R.id.sellers_viewpager);
        tabLayout = Utils.findView(this, R.id.sellers_tabs);
        setNavigationDrawer(toolbar, R.id.nav_catalog);
        initFilterView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated on every resume so these values hold again whenever the screen returns to the
        // front. The search hint is set only here.
        ACTIVITY_NAME = "com.valronix.fastore.SellersActivity";
        CURRENT_ACTIVITY = ACTIVITY_NAME;
        SEARCH_HINT = getString(R.string.search_hint_sellers);
    }

    @Override
    protected void setupViewPager(ViewPager viewPager) {
        // Fragments must be added before the parent setup runs, which attaches this adapter to
        // the pager.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new SellersListFragment(), getString(R.string.sellers_list));
        pagerAdapter.addFragment(new SellersMapFragment(), getString(R.string.sellers_map));
        super.setupViewPager(viewPager);
    }

    @Override
    @Subscribe
    public void on(OpenLoginEvent event) {
        Log.d(TAG, "event " + event);
        openLogin();
    }
}
