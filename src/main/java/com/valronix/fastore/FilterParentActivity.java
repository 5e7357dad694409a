/*
 * Hosts a tabbed ViewPager and a filter panel over it that narrows results by city or map
 * location, search radius and a list of products. The saved filter is kept as Gson JSON in
 * SharedPreferences, loaded into filterList, and copied into the working filter* fields that the
 * panel's widgets edit. Opening the panel from the filter menu item starts a support ActionMode.
 * Its refresh action writes the working values back, posts a FilterListEvent on the Otto bus and
 * shows a clear bar summing up the active criteria. Closing the panel any other way reloads the
 * saved filter and drops unsaved edits. Tap handlers share the disabled flag to ignore repeat taps
 * while one action is running, and each path that sets it is expected to clear it again.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.AutoCompleteLocAdapter;
import com.valronix.fastore.adapters.AutoCompleteProductAdapter;
import com.valronix.fastore.adapters.TabPagerAdapter;
import com.valronix.fastore.common.AnimationHelper;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.FlowLayout;
import com.valronix.fastore.decor.PressedEffectStateListDrawable;
import com.valronix.fastore.events.FilterListEvent;
import com.valronix.fastore.events.HideBottomEvent;
import com.valronix.fastore.events.OpenLoginEvent;
import com.valronix.fastore.events.SearchEvent;
import com.valronix.fastore.models.FilterList;
import com.valronix.fastore.models.Product;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Relies on DrawerActivity for tabLayout, currentTab, reLockDrawer, fadeAction and application,
 * which are used here but declared there.
 */
public class FilterParentActivity extends DrawerActivity {
    private static final String TAG = "FilterParent";
    /**
     * Built in onCreate with the AppInvite and Places GEO_DATA APIs, connected in onStart and
     * disconnected in onStop; the city adapter and the place lookup both use it.
     */
    protected GoogleApiClient googleApiClient;

    protected ViewPager viewPager;
    protected FloatingActionButton fab;

    /**
     * Tap guard: a handler runs only while this is false and sets it to true first; the city
     * suggestion handler leaves it true until the place lookup callback clears it, and clearCity,
     * openMapPicker and actionFilter each clear it when they finish.
     */
    protected boolean disabled;

    TabPagerAdapter pagerAdapter;

    String ACTIVITY_NAME;
    String SEARCH_HINT;

    private Bus bus;

    private MenuItem searchItem;

    /**
     * Read only when the action mode is destroyed: the pager is faded back in unless the clear bar
     * is showing and this flag is true. Save, clear and back press set it to true; opening the
     * panel sets it to false.
     */
    private boolean showPagerFlag;

    private RelativeLayout focusSearch;
    private NestedScrollView sortSetting;

    private AutoCompleteTextView cityFilter;
    /**
     * True only after a suggestion is picked from the city list; if the field loses focus while
     * this is false, the typed text is wiped.
     */
    private boolean citySelected;
    private TextView locationIcon;

    private FlowLayout productsContainer;

    private TextView filteredCriterians;

    private AutoCompleteTextView productsFilter;
    private MyTextWatcher cityWatcher;
    private MyTextWatcher productsWatcher;
    private AutoCompleteProductAdapter autoCompleteProductAdapter;

    private AutoCompleteLocAdapter autoCompleteLocAdapter;
    private Animation fadeInAnimation;

    /**
     * Saved snapshot of the filter. The filter* fields below are working copies that the panel
     * edits, and they go back into a new FilterList only on save or clear.
     */
    protected FilterList filterList;
    private String filterCityName;
    private LatLng filterLocation;
    private int filterDistance;
    private List<Product> filterProducts;

    private RelativeLayout clearBar;

    private ActionMode actionMode;

    /**
     * filterShown is true while the filter ActionMode is open; clearBarShown is the last
     * visibility that showClearBar applied to the summary bar.
     */
    private boolean filterShown;
    private boolean clearBarShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bus = AppFacade.getInstance().getBus();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(AppInvite.API)
                .enableAutoManage(this, 0, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.d(TAG, "failed result");
                    }
                })
                .addApi(Places.GEO_DATA_API)
                .build();

        // Reused by updateCriterian every time the summary text changes.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fast_fade_in);

        // The saved filter must be loaded before initValues so the working fields come from it
        // rather than from defaults; the reverse geocode then fills in the city name in the
        // background.
        initFilterFromShared();
        initValues();
        if (filterLocation != null) {
            getLocText(filterLocation);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unregister in onPause, so bus events such as OpenLoginEvent reach this
        // activity only while it is in the foreground.
        bus.register(this);

        // Runs on every resume; the page-change listeners of the last setup are replaced.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // On return, the clear bar is offered only when the panel is closed; showClearBar(true)
        // still hides it if the summary turns out empty.
        if (filterList != null && !filterShown) {
            showClearBar(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        bus.unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the prediction buffer held by the location adapter before the API client
        // disconnects.
        if (autoCompleteLocAdapter != null && autoCompleteLocAdapter.autocompletePredictions != null) {
            autoCompleteLocAdapter.autocompletePredictions.release();
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        // Collapsing fires the collapse listener set in onCreateOptionsMenu, which posts
        // SearchEvent(null) and unlocks the drawer, so the search does not stay active while the
        // activity is stopped.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick from the place picker changes the location; the city name then
        // arrives later through reverse geocoding.
        if ((requestCode == FilterAction.REQUEST_PLACE_PICKER) && (resultCode == Activity.RESULT_OK)) {
            Place place = PlacePicker.getPlace(this, data);

            filterLocation = place.getLatLng();
            getLocText(filterLocation);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Runs on every result. With no suggestion selected, losing focus makes the focus listener
        // clear the text; the geocode result fills it in again afterwards.
        cityFilter.clearFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_news, menu);

        searchItem = menu.findItem(R.id.action_search);
        final MenuItem actionFilter = menu.findItem(R.id.action_filter);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView =
                (SearchView) searchItem.getActionView();

        // Submitting posts a SearchEvent with the query. Returning false leaves the SearchView's
        // default submit handling in place, and text changes are not acted on.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setQueryHint(SEARCH_HINT);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                bus.post(new SearchEvent(query));
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // While search is expanded, the filter item is hidden and the drawer is locked. Collapsing
        // restores both and posts SearchEvent(null) so listeners drop the query.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                actionFilter.setVisible(false);
                reLockDrawer(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                actionFilter.setVisible(true);
                bus.post(new SearchEvent(null));
                reLockDrawer(false);
                return true;
            }
        });

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The tab saved here is read back into currentTab on restore, and setupViewPager applies
        // it in onResume.
        savedInstanceState.putInt("currentTab", tabLayout.getSelectedTabPosition());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentTab = savedInstanceState.getInt("currentTab");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // The filter item opens the panel only when no other action is running; otherwise it
        // reports the item as not handled.
        switch (item.getItemId()) {
            case R.id.action_filter:
                if (!disabled) {
                    disabled = true;
                    actionFilter();
                    b = true;
                } else {
                    b = false;
                }
                break;
            default:
                b = super.onOptionsItemSelected(item);

        }
        return b;
    }

    /**
     * Called on every resume, so old page listeners are removed first to keep them from piling up.
     * Selecting a page rebuilds the summary because city and distance count only on tab 0; an
     * empty summary hides the clear bar and posts HideBottomEvent.
     */
    protected void setupViewPager(ViewPager viewPager) {
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                updateCriterian();

                if (filteredCriterians.length() == 0) {
                    showClearBar(false);
                    bus.post(new HideBottomEvent());
                } else {
                    showClearBar(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setOffscreenPageLimit(1);

        // currentTab may have been restored from the saved state, or changed by the page listener
        // before the pause.
        viewPager.setCurrentItem(currentTab);
    }

    /**
     * Sends the current tab and this activity's ACTIVITY_NAME to the login screen, together with a
     * target tab of 0.
     */
    void openLogin() {
        Intent intentLogin = new Intent(this, LoginActivity.class);
        intentLogin.putExtra("targetTab", 0);
        intentLogin.putExtra("currentTab", currentTab);
        intentLogin.putExtra(PARENT_ACTIVITY, ACTIVITY_NAME);
        startActivity(intentLogin);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
    }

    /**
     * Overwrites the working fields from filterList whenever one exists, so any unsaved panel
     * edits are lost on each call, including calls made through showClearBar(true).
     */
    private void initValues() {
        if (filterList == null) {
            initDefaultValues();
        } else {
            filterCityName = filterList.getCityName();
            filterLocation = filterList.getLocation();
            filterDistance = filterList.getDistance();
            filterProducts = filterList.getProducts();
        }
    }

    /**
     * Defaults are the application's location, a radius of DEFAULT_SEARCH_RADAIUS metres and no
     * products. The city name starts empty, and getLocText later replaces it with the geocoded
     * locality.
     */
    private void initDefaultValues() {
        filterCityName = "";
        filterLocation = application.getLocation();
        getLocText(filterLocation);
        filterDistance = FilterAction.DEFAULT_SEARCH_RADAIUS;
        filterProducts = new ArrayList<>();
    }

    /**
     * Used when nothing is saved: no city name, the location from LocationHelper and the default
     * radius.
     */
    private static FilterList initDefaultFilter() {
        return new FilterList(null, LocationHelper.getInstance().getLocation(), FilterAction.DEFAULT_SEARCH_RADAIUS, new ArrayList<Product>());
    }

    /**
     * The order matters because initProductsFilter fills productsContainer, which initParentUi
     * looks up. This runs each time the panel opens, is cleared or is restored, so the widgets are
     * rebuilt from the current working values.
     */
    void initFilterView() {
        initParentUi();
        initLocationFilter();
        initDistanceFilter();
        initProductsFilter();
    }

    private void initParentUi() {
        sortSetting = Utils.findView(this, R.id.search_settings);
        focusSearch = Utils.findView(this, R.id.grand_focus);
        clearBar = Utils.findView(this, R.id.clear_view);
        RelativeLayout clearClick = Utils.findView(this, R.id.clear_click);
        productsContainer = Utils.findView(this, R.id.filter_products_container);
        filteredCriterians = Utils.findView(this, R.id.text_filter_criteria);

        clearClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    clearFilter();
                }
            }
        });
    }

    /**
     * The old watcher is removed before a new one is added, because this runs on every panel
     * rebuild and the same view would otherwise get more and more watchers.
     */
    private void initLocationFilter() {
        cityFilter = Utils.findView(this, R.id.filter_city_autocomplete);

        autoCompleteLocAdapter = new AutoCompleteLocAdapter(this, googleApiClient, cityFilter);
        cityFilter.setAdapter(autoCompleteLocAdapter);
        cityFilter.removeTextChangedListener(cityWatcher);
        cityWatcher = new MyTextWatcher(cityFilter);
        cityFilter.addTextChangedListener(cityWatcher);
        // Gaining focus always clears the field so the user can type a new city. Losing focus
        // keeps the text only if a suggestion was chosen, and it shows the map picker icon again.
        cityFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus || !citySelected) {
                    clearCity();
                }
                if (!hasFocus) {
                    locationIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        cityFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    disabled = true;
                    clearCity();
                }
            }
        });

        // The suggestion's primary text becomes the city name right away, but the coordinates come
        // from an async place lookup. If that lookup fails, filterLocation keeps its old value,
        // and the callback is what ends the disabled state.
        cityFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                if (!disabled) {
                    disabled = true;
                    citySelected = true;
                    cityFilter.setText(autoCompleteLocAdapter.getItem(i).getPrimaryText(null));
                    filterCityName = cityFilter.getText().toString();

                    hideKeyboard();

                    Places.GeoDataApi
                            .getPlaceById(googleApiClient, autoCompleteLocAdapter.getItem(i).getPlaceId())
                            .setResultCallback(new ResultCallback<PlaceBuffer>() {
                                @Override
                                public void onResult(@NonNull PlaceBuffer places) {
                                    if (places.getStatus().isSuccess()) {
                                        Place myPlace = places.get(0);
                                        filterLocation = myPlace.getLatLng();
                                    }
                                    places.release();
                                    disabled = false;
                                }
                            });

                    // citySelected was set above, so losing focus here keeps the chosen text
                    // instead of clearing it.
                    cityFilter.clearFocus();
                }
            }
        });

        locationIcon = Utils.findView(this, R.id.map_picker);
        Drawable rect = ContextCompat.getDrawable(this,
                R.drawable.ic_add_location_black_24dp);
        // The location pin sits on the right edge of the text view and is wrapped to give a
        // pressed look.
        locationIcon.setCompoundDrawablesWithIntrinsicBounds(null, null,
                new PressedEffectStateListDrawable(rect), null);

        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    openMapPicker();
                }
            }
        });
    }

    /**
     * Also ends the disabled state, because the city click handler finishes by calling this.
     */
    private void clearCity() {
        cityFilter.setText("");
        citySelected = false;
        disabled = false;
    }

    /**
     * Reverse-geocodes off the main thread and takes the locality of the first address. The result
     * is null when there is no address or the lookup throws. On the main thread the name goes into
     * both the working field and filterList, and the dropdown opened by setText is dismissed.
     */
    private void getLocText(final LatLng loc) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                Geocoder gcd = new Geocoder(FilterParentActivity.this, Locale.getDefault());
                try {
                    List<Address> addresses = gcd.getFromLocation(loc.latitude, loc.longitude, 1);
                    if (addresses.size() > 0) {
                        result = addresses.get(0).getLocality();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String loc) {
                filterCityName = loc;
                filterList.setCityName(filterCityName);
                cityFilter.setText(loc);
                cityFilter.dismissDropDown();
            }
        }.execute();
    }

    /**
     * When a location is known, the picker opens bounded around it through
     * LocationHelper.calculatedBounds with 200. The disabled flag is cleared as soon as the picker
     * launches, and the pick comes back through onActivityResult.
     */
    private void openMapPicker() {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        if (filterLocation != null) {
            builder.setLatLngBounds(LocationHelper.calculatedBounds(200, filterLocation));
        }
        try {
            startActivityForResult(builder.build(this), FilterAction.REQUEST_PLACE_PICKER);
            overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        disabled = false;
    }

    /**
     * The seek bar runs from 0 to 49700 and MIN_SEARCH_RADAUS is added to it, giving 300 to 50000
     * metres. For example, progress 14700 gives 15000 m, shown as 15 km and 9.321 mi, since
     * NumberFormat keeps up to three fraction digits.
     */
    private void initDistanceFilter() {
        final TextView radiusSize = Utils.findView(this, R.id.filter_distance_radius);
        SeekBar distanceFilter = Utils.findView(this, R.id.filter_distance);
        distanceFilter.setMax(49700);
        distanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on programmatic changes too, since fromUser is not checked, so setting the
                // start value also drops focus from both text fields and hides the keyboard.
                if (productsFilter != null) {
                    productsFilter.clearFocus();
                }
                if (cityFilter != null) {
                    cityFilter.clearFocus();
                }
                hideKeyboard();

                progress = progress + FilterAction.MIN_SEARCH_RADAUS;
                filterDistance = progress;
                double km = countDist(progress, false);
                double ml = countDist(progress, true);
                String kmString = getDistanceString(km);
                String mlString = getDistanceString(ml);
                radiusSize.setText(getString(R.string.filter_radius_text, kmString, mlString));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Sets the bar from the working radius; when this changes the progress, the listener above
        // fills in the label.
        distanceFilter.setProgress(filterDistance - FilterAction.MIN_SEARCH_RADAUS);
    }

    private String getDistanceString(double km) {
        return NumberFormat.getInstance().format(km);
    }

    /**
     * Suggestions come from searchProducts through the watcher. Picking one adds it to the working
     * list and shows it as a removable chip, while the keyboard's action key only clears the text.
     * The chips are rebuilt from filterProducts at the end, so the container must be emptied
     * first.
     */
    private void initProductsFilter() {
        productsFilter = Utils.findView(this, R.id.filter_products_autocomplete);
        productsFilter.removeTextChangedListener(productsWatcher);
        productsWatcher = new MyTextWatcher(productsFilter);
        productsFilter.addTextChangedListener(productsWatcher);

        autoCompleteProductAdapter = new AutoCompleteProductAdapter(this, new ArrayList<Product>(), R.layout.list_item_product);
        productsFilter.setAdapter(autoCompleteProductAdapter);
        productsFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!disabled) {
                    disabled = true;
                    productsFilter.setText("");

                    Product product = autoCompleteProductAdapter.getItem(i);
                    filterProducts.add(product);
                    addProduct(product);

                    hideKeyboard();
                    disabled = false;
                }
            }
        });
        productsFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean b = false;
                if (!disabled) {
                    disabled = true;
                    productsFilter.setText("");
                    hideKeyboard();
                    disabled = false;
                    b = true;
                }
                return b;
            }
        });

        productsContainer.removeAllViews();
        for (Product product : filterProducts) {
            addProduct(product);
        }
    }

    /**
     * With the panel open, back closes the ActionMode, and onDestroyActionMode reloads the saved
     * filter, so unsaved edits are dropped.
     */
    @Override
    public void onBackPressed() {
        if (filterShown) {
            showPagerFlag = true;
            actionMode.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A single watcher class serves both fields and picks its behavior from the watched view's id.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;
        private boolean flag = true;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * City text is sent to the places adapter on every change. Product search starts only
         * above two characters: "mil" runs a search, "mi" does not.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (view.getId()) {
                case R.id.filter_city_autocomplete:
                    autoCompleteLocAdapter.autoCompletePlacesLoadData(s.toString());
                    break;
                case R.id.filter_products_autocomplete:
                    if (s.length() > 2) {
                        searchProducts(s);
                    }
                    break;
                default:
                    break;
            }
        }

        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.filter_city_autocomplete:
                    // flag is false only while this branch runs, so a nested afterTextChanged call
                    // for the same watcher during it is skipped. The pin is shown only while the
                    // field has text.
                    if (flag) {
                        flag = false;
                        if (s.toString().length() > 0) {
                            locationIcon.setVisibility(View.VISIBLE);
                        } else {
                            locationIcon.setVisibility(View.GONE);
                        }
                        flag = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each result set replaces the suggestions; a null or empty result leaves the list empty.
     * Errors are ignored, so the previous suggestions stay.
     */
    private void searchProducts(CharSequence cs) {
        Product.findProductsByName(cs.toString(), new com.valronix.fastore.common.Callback<List<Product>, AppError>() {
            @Override
            public void onCompleted(List<Product> result) {
                autoCompleteProductAdapter.clear();
                if (result != null && result.size() != 0) {
                    autoCompleteProductAdapter.addAll(result);
                }
            }

            @Override
            public void onError(AppError error) {
            }
        });
    }

    /**
     * Each chip refers to its own Product, so a tap removes that chip and calls
     * filterProducts.remove with that object.
     */
    private void addProduct(final Product product) {
        int spacingRight = Utils.convertDpToPixel(10);
        int spacingBottom = Utils.convertDpToPixel(4);
        final TextView btn = new TextView(this);
        btn.setTextColor(ContextCompat.getColor(this, R.color.accent));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_news_row_primary_text));
        btn.setText(product.getName());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    productsContainer.removeView(btn);
                    filterProducts.remove(product);
                    disabled = false;
                }
            }
        });
        // FlowLayout reads a child's layout width and height as the spacing kept after it, here
        // 10 dp to the right and 4 dp below.
        productsContainer.addView(btn, new ViewGroup.LayoutParams(spacingRight, spacingBottom));
        btn.setBackgroundResource(getBackgroundRes());
    }

    /**
     * Resolves the theme's selectableItemBackground to a resource id, or 0 if the theme does not
     * define it. The TypedArray is recycled before returning.
     */
    private int getBackgroundRes() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return backgroundResource;
    }

    /**
     * Uses the focused view's window token. With nothing focused, it uses a new unattached View,
     * whose token is null.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the panel: it hides the bottom UI, locks the drawer, collapses the tabs, fades out the
     * clear bar, pager and (for sellers) the fab, then fades in the settings. The ActionMode is
     * started only when none is active. If no location is known, it reloads the saved filter
     * before geocoding, then rebuilds the widgets.
     */
    private void actionFilter() {
        bus.post(new HideBottomEvent());
        reLockDrawer(true);
        showPagerFlag = false;
        animateTabs(false);
        if (clearBarShown) {
            fadeAction(clearBar, false);
        }
        fadeAction(viewPager, false);
        if (AppFacade.getInstance().isSeller()) {
            fadeAction(fab, false);
        }
        fadeAction(sortSetting, true);

        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        if (actionMode != null) {
            actionMode.setTitle(R.string.action_sort);
        }
        filterShown = true;

        if (filterLocation == null) {
            initFilterFromShared();
            initValues();
        }
        if (filterLocation != null) {
            getLocText(filterLocation);
        }
        disabled = false;
        initFilterView();
    }

    /**
     * Refresh is the only action handled; the panel is closed either by refresh or by finishing
     * the mode, as back does.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean b;
            switch (item.getItemId()) {
                case R.id.action_refresh:
                    // The save runs before finish so that showPagerFlag and clearBarShown are
                    // already set when onDestroyActionMode reads them.
                    saveFilterSettings();
                    mode.finish();
                    focusSearch.requestFocus();
                    b = true;
                    break;
                default:
                    b = false;
            }
            return b;
        }

        // Undoes what actionFilter did. restoreView then reloads the saved filter, so the working
        // values match what was last saved whether the panel closed through refresh or back.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            reLockDrawer(false);
            productsFilter.setText("");
            cityFilter.setText("");
            actionMode = null;

            if (clearBarShown) {
                fadeAction(clearBar, true);
            }
            hideKeyboard();
            fadeAction(sortSetting, false);
            if (AppFacade.getInstance().isSeller()) {
                fadeAction(fab, true);
            }
            // The pager is faded in when the clear bar is hidden or when showPagerFlag is false;
            // it is skipped only when both are set.
            if (!clearBarShown || !showPagerFlag) {
                fadeAction(viewPager, true);
            }
            animateTabs(true);
            filterShown = false;
            restoreView();
        }
    };

    private void animateTabs(boolean show) {
        if (show) {
            // The tab strip is expanded back to 48 dp.
            AnimationHelper.expand(tabLayout, Utils.convertDpToPixel(48));
        } else {
            AnimationHelper.collapse(tabLayout);
        }
    }

    /**
     * A request to show is checked against the summary: initValues reloads the working fields from
     * filterList, and the bar appears only if the summary text is not empty. While the bar shows,
     * the pager gets 44 dp of bottom padding.
     */
    void showClearBar(boolean b) {
        if (b) {
            initValues();
            updateCriterian();
            if (filteredCriterians.length() > 0) {
                b = true;
            } else {
                b = false;
            }
        }
        clearBarShown = b;
        fadeAction(clearBar, b);
        viewPager.setPadding(0, 0, 0, b ? Utils.convertDpToPixel(44) : 0);
    }

    private void updateCriterian() {
        filteredCriterians.setText(getFilteredString());
        filteredCriterians.startAnimation(fadeInAnimation);
    }

    /**
     * Joins the active criteria with ", " by printing a List and cutting off its brackets. City
     * and distance count only on tab 0 and only when they differ from the defaults; products use
     * each Product's toString. With only city "Lyon", the list prints as [Lyon] and the result is
     * Lyon; an empty list gives an empty string.
     */
    private String getFilteredString() {
        List<String> list = new ArrayList<>();
        if (filterCityName != null && !compareLocation() && currentTab == 0) {
            list.add(filterCityName);
        }
        if (filterDistance > 0 && filterDistance != FilterAction.DEFAULT_SEARCH_RADAIUS && currentTab == 0) {
            list.add(getDistanceFilterString(filterDistance));
        }
        if (filterProducts != null && filterProducts.size() > 0) {
            String prodString = filterProducts.toString();
            list.add(prodString.substring(1, prodString.length() - 1));
        }

        return (list.toString().substring(1, list.toString().length() - 1));
    }

    /**
     * Returns true when the filter location counts as the default, so the city is left out of the
     * summary. That is the case when it matches the logged-in user's home location, matches the
     * device location, or the device location is unknown. It returns false only when it differs
     * from a known device location.
     */
    private boolean compareLocation() {
        boolean b = true;
        String filter = comparableLoc(filterLocation);
        String defLoc = comparableLoc(LocationHelper.getInstance().getLocation());
        if (AppFacade.getInstance().isLoggedIn() && AppFacade.getInstance().getCurrentUser() != null) {
            String home = comparableLoc(AppFacade.getInstance().getCurrentUser().getHomeLocation());
            if (filter.equals(home)) {
                return b;
            }
        }

        if (!filter.equals(defLoc) && !defLoc.equals("")) {
            b = false;
        }
        return b;
    }

    /**
     * Truncates the text form to five characters without rounding, so precision depends on the
     * sign and integer digits: 48.8566 becomes "48.85", 2.3522 becomes "2.352", and -0.1278
     * becomes "-0.12".
     */
    private String roundCoord(double d) {
        String s = String.valueOf(d);
        return s.substring(0, Math.min(5, s.length()));
    }

    /**
     * A null location gives an empty string. Otherwise both truncated coordinates are joined with
     * no separator: (48.8566, 2.3522) becomes "48.852.352".
     */
    private String comparableLoc(LatLng loc) {
        String locText = "";
        if (loc == null) {
            return "";
        } else {
            locText += roundCoord(loc.latitude);
            locText += roundCoord(loc.longitude);
        }
        return locText;
    }

    /**
     * Miles are used only when the default locale is exactly Locale.US; every other locale gets
     * kilometres. For example, 5000 becomes "5" followed by the km_value string.
     */
    private String getDistanceFilterString(double dist) {
        String result = "";
        if (!Locale.US.equals(Locale.getDefault())) {
            double km = countDist(dist, false);
            result = getDistanceString(km) + " " + getString(R.string.km_value);
        } else {
            double ml = countDist(dist, true);
            result = getDistanceString(ml) + " " + getString(R.string.ml_value);
        }
        return result;
    }

    /**
     * The input is in metres. For example, 5000 gives 5.0 km, or 5000 × 0.621371 / 1000 = 3.106855
     * miles.
     */
    private double countDist(double dist, boolean mile) {
        if (mile) {
            return (dist * 0.621371) / 1000;
        } else {
            return dist / 1000;
        }
    }

    /**
     * Resets the working values to defaults, saves them as the new filter and hides the bar. It
     * then tells listeners through the bus, removes the product chips and rebuilds the widgets.
     * The locality from getLocText arrives after this save.
     */
    private void clearFilter() {
        initDefaultValues();
        filterList = new FilterList(filterCityName, filterLocation, filterDistance, filterProducts);
        saveFilterToShared(false);
        showClearBar(false);
        showPagerFlag = true;
        bus.post(new FilterListEvent(filterList));
        if (productsContainer != null) {
            productsContainer.removeAllViews();
        }
        disabled = false;
        initFilterView();
    }

    /**
     * Reloads from SharedPreferences rather than filterList, so edits that were never saved are
     * discarded.
     */
    private void restoreView() {
        initFilterFromShared();
        initValues();
        initFilterView();
    }

    /**
     * Builds a new snapshot from the working fields, saves it and shows the clear bar if anything
     * is set. showPagerFlag is set for onDestroyActionMode, and the new filter is posted on the
     * bus.
     */
    private void saveFilterSettings() {
        filterList = new FilterList(filterCityName, filterLocation, filterDistance, filterProducts);
        saveFilterToShared(true);
        showPagerFlag = true;
        bus.post(new FilterListEvent(filterList));
    }

    /**
     * isClearBar decides whether the bar is shown again after saving; clearFilter passes false
     * because it hides the bar itself.
     */
    private void saveFilterToShared(boolean isClearBar) {
        saveFilterToShared(filterList, this);
        if (isClearBar) {
            showClearBar(true);
        }
    }

    /**
     * Stores the whole filter as one JSON string under key "filter" in the private preferences
     * file "filter". apply() writes it to disk asynchronously.
     */
    private static void saveFilterToShared(FilterList filterList, Context context) {
        String filterString = new Gson().toJson(filterList);
        SharedPreferences sp = context.getSharedPreferences("filter", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("filter", filterString);
        ed.apply();
    }

    private void initFilterFromShared() {
        filterList = initFilterFromShared(this);
    }

    /**
     * Static so other code can read the saved filter without this activity. When nothing is
     * stored, Gson gets a null string and returns null, and the default filter is used instead.
     */
    static FilterList initFilterFromShared(Context context) {
        FilterList filterList;
        SharedPreferences sp = context.getSharedPreferences("filter", MODE_PRIVATE);
        String filterString = sp.getString("filter", null);

        filterList = new Gson().fromJson(filterString, new TypeToken<FilterList>() {
        }.getType());
        if (filterList == null) {
            filterList = initDefaultFilter();
        }
        return filterList;
    }

    /**
     * Called through the Otto bus only between onResume and onPause, because that is when this
     * activity is registered.
     */
    @Subscribe
    public void on(OpenLoginEvent event) {
        Log.d(TAG, "event " + event);
        openLogin();
    }

    /**
     * REQUEST_PLACE_PICKER is the request code for the place picker result. The radii are in
     * metres, as countDist divides by 1000, so the default is 15 km and the seek bar's minimum is
     * 300 m.
     */
    static class FilterAction {
        static final int REQUEST_PLACE_PICKER = 101;
        static final int DEFAULT_SEARCH_RADAIUS = 15000;
        static final int MIN_SEARCH_RADAUS = 300;
    }
}
