/*
 * Base class for screens that have a navigation drawer. A subclass calls setNavigationDrawer after
 * setting its layout; this wires the toggle, fills the header with the user's name and email, and
 * shows or hides menu entries depending on login state. Picking a menu entry only records its id
 * and closes the drawer. The matching screen is started from onDrawerClosed through selectedItem,
 * so navigation happens after the close animation. onCreate also initializes AppFacade and
 * LocationHelper and asks once for fine location permission. A requested flag kept in AppFacade
 * prevents repeated prompts, and a grant reconnects LocationHelper.
 */
package com.valronix.fastore;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.AccentedDrawable;
import com.valronix.fastore.models.User;

public abstract class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Intent extra key under which openLogin passes CURRENT_ACTIVITY to LoginActivity.
	 */
	public static final String PARENT_ACTIVITY = "parentActivity";
	private static final int REQUEST_PERMISSION = 1;
	/**
	 * Static, so a single value is shared by every drawer screen and sent unchanged to
	 * LoginActivity.
	 */
	static String CURRENT_ACTIVITY = "";
	protected Toolbar toolbar;
	ActionBarDrawerToggle toggle;
	/**
	 * Tab values passed between screens: currentTab is this screen's tab, parentTab is sent to the
	 * feed and seller screens as "targetTab", and currentId is the menu item of this screen, which
	 * onResume re-checks and which only closes the drawer when picked again.
	 */
	int currentTab;
	int parentTab;
	int currentId;
	TabLayout tabLayout;
	TextView nameDrawer;
	TextView emailDrawer;
	private DrawerLayout drawer;
	/**
	 * Zero means no navigation is pending; selectedItem resets it to zero after each drawer close.
	 */
	private int selectedId;
	private NavigationView navigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppFacade.initialize(this);
		LocationHelper.initialize(this);
		requestLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only removes the unverified marker once the user is verified; setUserUi is what adds it.
		if (AppFacade.getInstance().getCurrentUser() != null && AppFacade.getInstance().getCurrentUser().isVerified()) {
			setUnverifiedUi(false);
		}
		// Requires setNavigationDrawer to have run already, usually in the subclass's onCreate;
		// otherwise navigationView is still null here.
		navigationView.setCheckedItem(currentId);
	}

	@Override
	public void onBackPressed() {
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Navigation is deferred to onDrawerClosed. Picking the current screen leaves selectedId
	 * untouched, so closing the drawer starts nothing.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == currentId) {
			drawer.closeDrawers();
		} else {
			selectedId = id;
			drawer.closeDrawers();
		}
		return true;
	}

	/**
	 * true keeps the drawer closed and blocks opening it by swipe; false allows opening again.
	 */
	public void reLockDrawer(boolean locked) {
		int mode = locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
		drawer.setDrawerLockMode(mode);
	}

	/**
	 * Runs on every drawer close. Any id not listed, including 0 when the drawer was closed
	 * without a selection, starts nothing. selectedId is reset so the next close does not repeat
	 * the last choice, and the fade transition applies to whatever activity was just started.
	 */
	private void selectedItem() {
		switch (selectedId) {
			case R.id.nav_deals:
				openFeeds();
				break;
			case R.id.nav_catalog:
				openSellers();
				break;
			case R.id.nav_login:
				openLogin();
				break;
			case R.id.nav_user:
				openUserProfile();
				break;
			case R.id.nav_seller:
				openSellerPanel();
				break;
			case R.id.nav_feedback:
				openFeedback();
				break;
			case R.id.nav_help:
				openHelp();
				break;
			case R.id.nav_vote:
				openVote();
				break;

		}
		selectedId = 0;
		overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
	}

	/**
	 * Passes this screen's selected tab position when it has tabs, plus parentTab as the tab to
	 * open.
	 */
	private void openFeeds() {
		Intent intentDeals = new Intent(this, NewsActivity.class);
		if (tabLayout != null) {
			intentDeals.putExtra("currentTab", tabLayout.getSelectedTabPosition());
		}
		intentDeals.putExtra("targetTab", parentTab);
		startActivity(intentDeals);
	}

	private void openSellers() {
		Intent intentCatalog = new Intent(this, SellersActivity.class);
		if (tabLayout != null) {
			intentCatalog.putExtra("currentTab", tabLayout.getSelectedTabPosition());
		}
		intentCatalog.putExtra("targetTab", parentTab);
		startActivity(intentCatalog);
	}

	private void openLogin() {
		Intent intentLogin = new Intent(this, LoginActivity.class);
		if (tabLayout != null) {
			intentLogin.putExtra("currentTab", tabLayout.getSelectedTabPosition());
		}
		// Login always targets tab 0, and receives the shared CURRENT_ACTIVITY value under
		// PARENT_ACTIVITY.
		intentLogin.putExtra("targetTab", 0);
		intentLogin.putExtra(PARENT_ACTIVITY, CURRENT_ACTIVITY);
		startActivity(intentLogin);
	}

	private void openSellerPanel() {
		Intent intentSeller = new Intent(this, SellerProfileActivity.class);
		if (tabLayout != null) {
			intentSeller.putExtra("currentTab", tabLayout.getSelectedTabPosition());
		}
		startActivity(intentSeller);
	}

	private void openUserProfile() {
		Intent user = new Intent(this, UserProfileActivity.class);
		startActivity(user);
	}

	private void openVote() {
		// The market URI opens the store page for this package. The resolveActivity check skips
		// startActivity when no installed app handles it, which avoids ActivityNotFoundException.
		Intent vote = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		if (vote.resolveActivity(getPackageManager()) != null) startActivity(vote);
	}

	private void openHelp() {
		TipHelper.initialize(this);
	}

	private void openFeedback() {
		Intent feedback = new Intent(this, FeedbackActivity.class);
		feedback.putExtra("Feedback", FeedbackActivity.FEEDBACK);
		startActivity(feedback);
	}

	/**
	 * Must be called after setContentView with a layout that contains nav_view and drawer_layout.
	 * Each call inflates one more header view into the navigation view.
	 */
	void setNavigationDrawer(Toolbar toolbar, int id) {
		navigationView = Utils.findView(this, R.id.nav_view);
		assert navigationView != null;
		View headerLayout = navigationView.inflateHeaderView(R.layout.nav_header);
		nameDrawer = Utils.findView(headerLayout, R.id.name);
		emailDrawer = Utils.findView(headerLayout, R.id.email);
		drawer = Utils.findView(this, R.id.drawer_layout);
		// On close, the pending selection runs first and then the status bar colour is restored;
		// sliding makes the status bar translucent.
		toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				selectedItem();
				onCloseDrawer();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				onSlideDrawer();
			}
		};
		drawer.addDrawerListener(toggle);
		// Matches the toolbar's drawer icon to the drawer's current open or closed state.
		toggle.syncState();
		navigationView.setNavigationItemSelectedListener(this);
		navigationView.setCheckedItem(id);
		setUserUi();
	}

	/**
	 * A logged-in session with a null user is treated as unverified, because isVerified stays
	 * false. When logged out, the header texts are left as they are and only the menu changes.
	 */
	void setUserUi() {
		User user = AppFacade.getInstance().getCurrentUser();
		boolean logged = AppFacade.getInstance().isLoggedIn();
		if (logged) {
			boolean isVerified = false;
			if (user != null) {
				nameDrawer.setText(user.getName());
				emailDrawer.setText(user.getUsername());
				isVerified = user.isVerified();
			}
			if (!isVerified) {
				setUnverifiedUi(true);
			}
		}
		inflateNavigationView(logged, navigationView);
	}

	private void onCloseDrawer() {
		Window window = getWindow();
		// Guarded for Lollipop and later because setStatusBarColor and the system bar background
		// flag need API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
		}
	}

	private void onSlideDrawer() {
		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * true adds an accent-tinted warning icon after the email and makes the email open the user
	 * profile. false only removes the icon and leaves any click listener in place.
	 */
	void setUnverifiedUi(boolean visible) {
		if (visible) {
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_18dp);
			Drawable accented = new AccentedDrawable(drawable);
			emailDrawer.setCompoundDrawablesWithIntrinsicBounds(null, null, accented, null);
			emailDrawer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openUserUnverified();
				}
			});
		} else {
			emailDrawer.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	private void openUserUnverified() {
		Intent intentUser = new Intent(this, UserProfileActivity.class);
		startActivity(intentUser);
	}

	/**
	 * Login is visible only when logged out; seller, user and help are visible only when logged
	 * in; deals and catalog are always shown.
	 */
	private void inflateNavigationView(boolean logged, NavigationView navigationView) {
		navigationView.getMenu().findItem(R.id.nav_login).setVisible(!logged);
		navigationView.getMenu().findItem(R.id.nav_seller).setVisible(logged);
		navigationView.getMenu().findItem(R.id.nav_user).setVisible(logged);
		navigationView.getMenu().findItem(R.id.nav_help).setVisible(logged);
		navigationView.getMenu().findItem(R.id.nav_deals).setVisible(true);
		navigationView.getMenu().findItem(R.id.nav_catalog).setVisible(true);
	}

	/**
	 * Only REQUEST_PERMISSION is handled here. On a grant, the requested flag is cleared and
	 * location updates are reconnected. On a denial the flag stays set, so requestLocation does
	 * not prompt again while AppFacade keeps it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION) {
			if (isPermittedLocation()) {
				AppFacade.getInstance().setRequested(false);
				LocationHelper.getInstance().reconnect();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private boolean isPermittedLocation() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Prompts only when the permission is missing and no prompt has been recorded yet; the flag is
	 * set before asking.
	 */
	private void requestLocation() {
		if (!isPermittedLocation() && !AppFacade.getInstance().isRequested()) {
			AppFacade.getInstance().setRequested(true);
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
		}
	}
}
