/*
 * Shows the news and deals screen as two tabs, all deals and my deals. It reads the starting tab
 * from the launching intent and checks for a pending app invitation. Sellers get a floating button
 * that opens news creation. The button is guarded so that unpaid or unpublished sellers see a
 * message, and repeated taps are ignored while a start is pending. Bus subscriptions open the
 * login screen and apply filter bar selections.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.ResultCallback;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.TabPagerAdapter;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.events.FilterBarEvent;
import com.valronix.fastore.events.OpenLoginEvent;

public class NewsActivity extends FilterParentActivity {

    public static final String TAG = "NewsActivity";
    /**
     * Set on the first tap of the button and cleared on the message branches and in onResume, so
     * fast double taps cannot start creation twice.
     */
    private boolean disabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra named targetTab fills currentTab, and the extra named currentTab fills
            // parentTab.
            if (extras.containsKey("targetTab")) {
                currentTab = extras.getInt("targetTab");
            }
            if (extras.containsKey("currentTab")) {
                parentTab = extras.getInt("currentTab");
            }
        }

        checkInvite();
        ACTIVITY_NAME = "com.valronix.fastore.NewsActivity";
        CURRENT_ACTIVITY = ACTIVITY_NAME;
        currentId = R.id.nav_deals;
        toolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(toolbar);

        viewPager = Utils.findView(this, R.id.news_viewpager);
        tabLayout = Utils.findView(this, R.id.news_tabs);
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
        fab = Utils.findView(this, R.id.fab);
        if (AppFacade.getInstance().isSeller()) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!disabled) {
                        disabled = true;
                        // The checks run in order: unpaid sellers get a snackbar with a billing
                        // action, unpublished sellers get a plain message, and only sellers who
                        // pass both go on to creation.
                        if (AppFacade.getInstance().getCurrentSeller().isUnpaid()) {
                            Snackbar.make(coordinatorLayout, R.string.unpaid_create_news, Snackbar.LENGTH_LONG)
                                    .setAction(R.string.unpaid_action, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(getApplicationContext(), SellerBillingActivity.class));
                                        }
                                    }).show();
                            disabled = false;
                        } else if (!AppFacade.getInstance().getCurrentSeller().isPublished()) {
                            showLongSnack(R.string.unpublished_create_news);
                            disabled = false;
                        } else {
                            startNewsCreation();
                        }
                    }
                }
            });
        } else {
            // For non-sellers the button is detached from its anchor and behaviour before being
            // hidden, so the coordinator layout no longer positions or moves it.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            layoutParams.setBehavior(null);
            layoutParams.setAnchorId(View.NO_ID);
            fab.setLayoutParams(layoutParams);
            fab.setVisibility(View.GONE);
        }

        setNavigationDrawer(toolbar, R.id.nav_deals);
        initFilterView();
    }

    private void checkInvite() {
        // With auto launch enabled, Play services opens the invitation's deep link itself; the
        // callback only logs the link and invitation id when one is found.
        boolean autoLaunchDeepLink = true;
        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    Intent intent = result.getInvitationIntent();
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    String invitationId = AppInviteReferral.getInvitationId(intent);
                                    Log.d(TAG, "deep link = " + deepLink);
                                    Log.d(TAG, "invitationId = " + invitationId);
                                }
                            }
                        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These values are set again on every resume, not only in onCreate, so they describe this
        // screen again after another screen was shown. The button is also unlocked here after
        // returning from the editor.
        ACTIVITY_NAME = "com.valronix.fastore.NewsActivity";
        CURRENT_ACTIVITY = ACTIVITY_NAME;
        SEARCH_HINT = getString(R.string.search_hint_news);
        disabled = false;
    }

    @Override
    protected void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // The fragments are added in this order, all deals then my deals, before the parent setup
        // runs.
        pagerAdapter.addFragment(NewsFragment.newInstance(NewsFragment.ALL_DEALS), getString(R.string.news_all));
        pagerAdapter.addFragment(NewsFragment.newInstance(NewsFragment.MY_DEALS), getString(R.string.news_my));
        super.setupViewPager(viewPager);
    }

    private void startNewsCreation() {
        if (AppFacade.getInstance().isInternet()) {
            // isPaid returns true, so when online this branch always opens the editor and the else
            // branch is not reached.
            if (isPaid()) {
                Intent addNews = new Intent(this, EditNewsActivity.class);
                startActivity(addNews);
                overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
            } else {
                disabled = false;
            }
        } else {
            showLongSnack(R.string.no_internet);
        }
    }

    private boolean isPaid() {
        // No payment check here; creation is always allowed
        return true;
    }

    @Subscribe
    @Override
    public void on(OpenLoginEvent e) {
        Log.d(TAG, "event "+ e);
        openLogin();
    }

    @Subscribe
    public void on(FilterBarEvent e) {
        // The filter list from the event replaces the current one, and the clear bar is shown so
        // the filter can be removed.
        filterList = e.getFilterList();
        showClearBar(true);
    }
}
