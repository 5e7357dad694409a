/*
 * Shows sellers on a Google map as clustered markers and lets the user open a seller's summary in
 * a bottom sheet or go to the seller's profile. The first camera change fixes a search center, and
 * sellers are loaded in pages of 20 with the current filter, search text and the radius from that
 * center to the visible south-west corner. For each seller the last feed, the products and an
 * image are fetched in turn before a marker is added. The maps keyed by marker id feed the bottom
 * sheet and the cluster dialog. Bus events for search, product filter and hiding the sheet clear
 * the map and reload, or close the sheet.
 */
package com.valronix.fastore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.SellersListAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chain.Done;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.ListsFirstOffset;
import com.valronix.fastore.events.FilterListEvent;
import com.valronix.fastore.events.HideBottomEvent;
import com.valronix.fastore.events.SearchEvent;
import com.valronix.fastore.models.ClusterMarker;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.FilterList;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SellersMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Upper bound in metres for the radius from calculateDistance.
     */
    private static final float MAX_DISTANCE = 60_000_000f;
    /**
     * At or above this zoom a cluster click lists its sellers in a dialog instead of zooming in.
     */
    private static final float ZOOM_CLUSTER = 19f;

    private GoogleMap map;

    private ClusterManager<ClusterMarker> clusterManager;

    /**
     * Set by the first setCenter call so the center, and with it the reference point for distance,
     * is fixed only once.
     */
    private boolean isSet;
    /**
     * True while a paged seller load is running; camera changes do not start another load while it
     * is set.
     */
    private boolean inInit;

    /**
     * Seller ids that already have a marker, so a seller returned by more than one load is added
     * only once.
     */
    private List<String> list;
    private LatLng center;
    private Location centerLoc;
    /**
     * Largest search radius so far, in metres; it only grows, and each growth widens the filter
     * and reloads.
     */
    private float distance;
    private String searchFilter;
    private int pageNumber = 0;
    /**
     * Counts the clears; a load started before the last clear adds no more markers or pages.
     */
    private int loads;
    private FilterList base;
    private FilterList filterList;
    /**
     * These three maps share the same marker id keys, written in initializeMarker and emptied
     * together by clear.
     */
    private Map<String, Seller> sellersByMarker;
    private Map<String, Feed> feeds;
    private Map<String, List<Product>> products;
    private static final String TAG = "SellersMap";
    private Bus bus;
    private ViewPager viewPager;

    private View bottomSheet;
    private BottomSheetBehavior behavior;
    private TextView sellerName;
    private TextView sellerProducts;
    private TextView sellerLastNews;
    /**
     * Last clicked single marker; the bottom sheet and openSeller read their data through its
     * marker id.
     */
    private ClusterMarker clickedClusterItem;
    private String currentMarkerId;
    /**
     * Flipped by the sheet callback on every hidden or expanded state, so it relies on those two
     * states alternating.
     */
    private boolean bottomSheetOpen;

    /**
     * Position of the clicked marker; moveCameraToMarker recentres on it.
     */
    private LatLng personPosition;

    /**
     * Visible bounds kept by LocationHelper across camera changes, used to restore the last view.
     */
    private LatLngBounds mapBounds;
    private AlertDialog clusterDialog;
    private boolean disabled;

    /**
     * Until setCenter runs, filterList holds only the products from the saved base filter;
     * location and distance are added once the map has a camera position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFacade.initialize(getContext());
        LocationHelper.initialize(getActivity());
        list = new ArrayList<>();
        sellersByMarker = new HashMap<>();
        feeds = new HashMap<>();
        products = new HashMap<>();
        // The home location is only a first value; setCenter replaces center with the camera
        // target.
        if (AppFacade.getInstance().getCurrentUser() != null) {
            center = AppFacade.getInstance().getCurrentUser().getHomeLocation();
        }
        bus = AppFacade.getInstance().getBus();
        base = FilterParentActivity.initFilterFromShared(getContext());
        filterList = new FilterList();
        filterList.setProducts(base.getProducts());
    }

    /**
     * The bottom sheet and its views are looked up in the activity, not in this fragment's layout,
     * so the hosting activity must supply them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sellers_map, container, false);
        bottomSheet = Utils.findView(Utils.findView(getActivity(), R.id.snackbar_position), R.id.bottom_sheet);
        LinearLayout sellerClick = Utils.findView(getActivity(), R.id.seller_click);
        sellerName = Utils.findView(getActivity(), R.id.seller_name);
        sellerProducts = Utils.findView(getActivity(), R.id.seller_tags);
        sellerLastNews = Utils.findView(getActivity(), R.id.seller_last_news);
        viewPager = Utils.findView(getActivity(), R.id.sellers_viewpager);
        ImageView sellerIcon = Utils.findView(getActivity(), R.id.image_name);
        ImageView sellerProductsIcon = Utils.findView(getActivity(), R.id.image_tags);
        ImageView sellerNewsIcon = Utils.findView(getActivity(), R.id.image_news);

        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        // Adds the map as a child fragment only when none exists, so a recreated view reuses the
        // one the fragment manager restored instead of stacking a second map.
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map, fragment).commit();
        }

        sellerIcon.setImageResource(R.drawable.ic_store_mall_directory_black_24dp);
        sellerProductsIcon.setImageResource(R.drawable.ic_local_offer_black_24dp);
        sellerNewsIcon.setImageResource(R.drawable.ic_assignment_black_24dp);

        // All three icons get the same multiply tint.
        tintIcon(sellerIcon, sellerProductsIcon, sellerNewsIcon);

        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        bottomSheetOpen = !bottomSheetOpen;
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        bottomSheetOpen = !bottomSheetOpen;
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (map != null) {
                    map.setPadding(0, 0, 0, (int) (bottomSheet.getHeight() + (Float.isNaN(slideOffset) ? 0 : slideOffset) * bottomSheet.getHeight()));
                    moveCameraToMarker(false);
                }
            }
        });
        // The sheet starts hidden, and the map gets no bottom padding from it until it slides.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        sellerClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSeller();
            }
        });

        // The map callback arrives later in onMapReady; until then map stays null, which the slide
        // listener and onResume check before using it.
        fragment.getMapAsync(this);

        return rootView;
    }

    private void setMapPadding(int padding) {
        map.setPadding(0, 0, 0, padding);
    }

    /**
     * Recentres only when the selected marker is inside the visible bounds; otherwise the camera
     * stays where it is. slow animates the move, else it jumps.
     */
    private void moveCameraToMarker(boolean slow) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        if (bounds != null && personPosition != null && bounds.contains(personPosition)) {
            if (slow) {
                this.map.animateCamera(CameraUpdateFactory.newLatLng(personPosition));
            } else {
                this.map.moveCamera(CameraUpdateFactory.newLatLng(personPosition));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a map already present, the markers are dropped and loaded again.
        if (this.map != null) {
            clear();
            initializeSellers();
        }
        bus.register(this);
        mapBounds = LocationHelper.getInstance().getMapBounds();
        // Restores the last viewed bounds with no edge padding; before onMapReady this is deferred
        // to that method, which reads mapBounds.
        if (mapBounds != null && map != null) {
            this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
        }
    }

    /**
     * Unregistering pairs with the register in onResume, so bus events only reach the fragment
     * while it is resumed. An open cluster dialog is closed so it does not outlive the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
        if (clusterDialog != null && clusterDialog.isShowing()) {
            clusterDialog.dismiss();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // The cluster manager takes the map's marker clicks, so its cluster and item click
        // listeners below handle taps on markers.
        clusterManager = new ClusterManager<>(getContext(), this.map);
        clusterManager.setRenderer(new CustomRenderer(getContext(), this.map, clusterManager));
        this.map.setOnMarkerClickListener(clusterManager);
        // Info window requests go through the cluster manager's marker manager, and the item
        // collection gets no custom adapter.
        this.map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(null);

        if (mapBounds != null) {
            this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
        }
        // On each camera change the clusters are updated first, then the visible bounds are saved
        // for onResume. The center is fixed on the first call, which must come before
        // calculateDistance because that method measures from centerLoc.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                clusterManager.onCameraChange(cameraPosition);
                LocationHelper.getInstance().setMapBounds(map.getProjection().getVisibleRegion().latLngBounds);
                setCenter();
                float newDistance = calculateDistance();
                // Only a larger radius reloads. With a first radius of 2,000 m, zooming out to
                // 5,000 m sets the filter to 5000 and loads again; zooming back in to 1,000 m does
                // nothing.
                if (newDistance > distance) {
                    distance = newDistance;
                    filterList.setDistance((int) SellersMapFragment.this.distance);
                    if (!inInit) {
                        initializeSellers();
                    }
                }
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterMarker>() {
            @Override
            public boolean onClusterClick(Cluster<ClusterMarker> cluster) {
                if (!disabled) {
                    disabled = true;
                    if (map.getCameraPosition().zoom >= ZOOM_CLUSTER) {
                        showClusterSellers(cluster);
                    } else {
                        increaseZoom(cluster);
                    }
                    disabled = false;
                    return true;
                }
                return false;
            }
        });

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterMarker>() {
            @Override
            public boolean onClusterItemClick(ClusterMarker item) {
                clickedClusterItem = item;
                personPosition = clickedClusterItem.getPosition();
                initBottomSheet();
                return true;
            }
        });


        UiSettings settings = this.map.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setCompassEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setMapToolbarEnabled(true);
        // The location layer and button are turned on only when a location permission is held.
        if (checkPermission()) {
            this.map.setMyLocationEnabled(true);
            settings.setMyLocationButtonEnabled(true);
        }

        // Falls back to the saved filter location, and moves there only when no bounds were
        // restored, so a restored view is not overridden.
        LatLng location = LocationHelper.getInstance().getLocation();
        if (location == null) {
            location = base.getLocation();
        }
        if (location != null && mapBounds == null) {
            moveCamera(location);
        }
    }

    /**
     * Zooms toward the cluster to the next whole level in 300 ms: from zoom 14.6 the target is
     * floor(15.6) = 15.
     */
    private void increaseZoom(Cluster cluster) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), (float) Math.floor(map.getCameraPosition().zoom + 1)), 300, null);
    }

    /**
     * Opens the sheet when closed; when open, tapping the marker already shown closes it, and
     * tapping another swaps the content with a fade.
     */
    private void initBottomSheet() {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in);
        if (bottomSheetOpen) {
            if (currentMarkerId != null && currentMarkerId.equals(clickedClusterItem.getMarkerId())) {
                closeBottomSheet();
            } else {
                changeSellerInBottom(myFadeInAnimation);
            }
        } else {
            openBottomSheet();
        }
    }

    private void closeBottomSheet() {
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Clearing the id means the next tap on the same marker counts as a new one.
        currentMarkerId = null;
    }

    private void changeSellerInBottom(Animation myFadeInAnimation) {
        setBottomSheetData();
        sellerName.startAnimation(myFadeInAnimation);
        sellerProducts.startAnimation(myFadeInAnimation);
        sellerLastNews.startAnimation(myFadeInAnimation);
        currentMarkerId = clickedClusterItem.getMarkerId();
        moveCameraToMarker(true);
        // The new text can change the sheet height, so the map padding is set again after the
        // delay.
        reSize();
    }

    private void reSize() {
        // Waits 100 ms on the main thread, giving the sheet time to lay out the new text before
        // its height is read for the padding.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapPadding(bottomSheet.getHeight());
            }
        }, 100);
    }

    /**
     * Fills the text before expanding so the sheet does not show the previous seller.
     */
    private void openBottomSheet() {
        setBottomSheetData();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        currentMarkerId = clickedClusterItem.getMarkerId();
    }

    private void setBottomSheetData() {
        setBottomSheetName();
        setBottomSheetProducts();
        setBottomSheetNews();
    }

    /**
     * These three return null when the clicked marker has no entry yet; the setters then show the
     * empty-state strings.
     */
    private Seller getChosenSeller() {
        return sellersByMarker.get(clickedClusterItem.getMarkerId());
    }

    private List<Product> getChosenProducts() {
        return products.get(clickedClusterItem.getMarkerId());
    }

    private Feed getChosenFeed() {
        return feeds.get(clickedClusterItem.getMarkerId());
    }

    private void setBottomSheetName() {
        Seller seller = getChosenSeller();
        if (seller != null) {
            sellerName.setText(seller.getTitle());
        } else {
            sellerName.setText(R.string.seller_prefix_map_name_empty);
        }
    }

    private void setBottomSheetProducts() {
        List<Product> tags = getChosenProducts();
        if (tags != null && tags.size() != 0) {
            // Joins the products with commas using each Product's string form; a null or empty
            // list shows the empty text.
            sellerProducts.setText(TextUtils.join(", ", tags));
        } else {
            sellerProducts.setText(R.string.seller_prefix_map_tags_empty);
        }
    }

    private void setBottomSheetNews() {
        Feed feed = getChosenFeed();
        if (feed != null) {
            // The feed's publish string is put into the formatted news resource.
            String date = getString(R.string.seller_prefix_map_news, feed.getPublishString());
            sellerLastNews.setText(date);
        } else {
            sellerLastNews.setText(R.string.seller_prefix_map_news_empty);
        }
    }

    private void tintIcon(ImageView... views) {
        for (ImageView view : views) {
            view.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Does nothing when the clicked marker has no seller, which happens until its load has
     * finished. The seller goes to the profile screen as JSON under "seller_id" with targetTab 1,
     * and the swap uses a fade.
     */
    private void openSeller() {
        if (sellersByMarker.get(clickedClusterItem.getMarkerId()) != null) {
            Intent seller = new Intent(getActivity(), SellerPublicProfileActivity.class);
            seller.putExtra("seller_id", new Gson().toJson(sellersByMarker.get(clickedClusterItem.getMarkerId())));
            seller.putExtra("targetTab", 1);
            startActivity(seller);
            getActivity().overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Returning true consumes the click, so the map's default handling is skipped and only the
     * info window is shown.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();

        return true;
    }

    /**
     * Runs its body only once: it fixes the center at the current camera target, sets the first
     * radius and the filter's location and distance, and starts the first load.
     */
    private void setCenter() {
        if (!isSet) {
            isSet = true;
            center = map.getCameraPosition().target;
            centerLoc = new Location("");
            centerLoc.setLatitude(center.latitude);
            centerLoc.setLongitude(center.longitude);
            distance = calculateDistance();
            filterList.setDistance((int) distance);
            filterList.setLocation(center);
            initializeSellers();
        }
    }

    /**
     * Measures in metres from the fixed center to the visible south-west corner and caps the
     * result at MAX_DISTANCE. Since the center does not move, panning away also makes this value
     * grow.
     */
    private float calculateDistance() {
        VisibleRegion vr = map.getProjection().getVisibleRegion();
        Location southwestLoc = new Location("");
        southwestLoc.setLatitude(vr.latLngBounds.southwest.latitude);
        southwestLoc.setLongitude(vr.latLngBounds.southwest.longitude);

        return Math.min(centerLoc.distanceTo(southwestLoc), MAX_DISTANCE);
    }

    /**
     * Loads one page of 20 sellers and adds a marker for each. A full page of 20 raises pageNumber
     * and starts a fresh chain for the next page, and that chain's done is never called. Only the
     * last, short or null page, or an error, reaches done and clears inInit. For 45 sellers the
     * pages hold 20, 20 and 5.
     */
    private void initializeSellers() {
        inInit = true;
        final int load = loads;
        new Chainer().when(new Chain<Runnable, Callback<List<Seller>, AppError>>() {
            @Override
            public Runnable execute(final Callback<List<Seller>, AppError> next, final Done done) {
                return new Runnable() {
                    @Override
                    public void run() {
                        Seller.findAllByFilter(filterList, searchFilter, pageNumber, 20, next);
                    }
                };
            }
        }).then(new Chain<Callback<List<Seller>, AppError>, Done>() {
            @Override
            public Callback<List<Seller>, AppError> execute(final Done next, final Done done) {
                return new Callback<List<Seller>, AppError>() {
                    @Override
                    public void onCompleted(List<Seller> result) {
                        if (load != loads) {
                            return;
                        }
                        if (result != null) {
                            for (Seller seller : result) {
                                initializeMarker(seller);
                            }
                            if (result.size() == 20) {
                                pageNumber++;
                                initializeSellers();
                            } else {
                                done.done(null);
                            }
                        } else {
                            done.done(null);
                        }
                    }

                    @Override
                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).done(new Done() {
            @Override
            public void done(Throwable throwable) {
                // Runs once per load, after its last page or on a failure; errors are only logged.
                // A load cleared since leaves inInit to the load that replaced it.
                if (load != loads) {
                    return;
                }
                inInit = false;
                if (throwable != null) {
                    Log.w(TAG, throwable);
                }
            }
        });
    }

    /**
     * Skips sellers with no location, and runs nothing once the fragment has lost its context. The
     * marker view is inflated here and drawn into a bitmap only after the seller image is set on
     * it.
     */
    private synchronized void initializeMarker(final Seller seller) {
        if (seller.getLocation() != null && getContext() != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View viewMarker = inflater.inflate(R.layout.marker, null);
            final ImageView myImage = Utils.findView(viewMarker, R.id.icon_seller_map);
            final ClusterMarker clusterMarker = new ClusterMarker(seller.getId(), seller.getLocation(), seller.getTitle(), seller.getDescription());
            final int load = loads;

            // Fetches the last feed, then the products, then the image, each starting only after
            // the previous one succeeds. An error at any step ends the chain with a log, and the
            // seller gets no marker.
            new Chainer()
                    .when(new Chain<Runnable, Callback<Feed, AppError>>() {
                        @Override
                        public Runnable execute(final Callback<Feed, AppError> next, final Done done) {
                            return new Runnable() {
                                @Override
                                public void run() {
                                    Feed.findLastFeed(seller.getId(), next);
                                }
                            };
                        }
                    })
                    .then(new Chain<Callback<Feed, AppError>, Callback<List<Product>, AppError>>() {
                        @Override
                        public Callback<Feed, AppError> execute(final Callback<List<Product>, AppError> next, final Done done) {
                            return new Callback<Feed, AppError>() {
                                @Override
                                public void onCompleted(Feed result) {
                                    // Feed and products are stored before the duplicate check, so
                                    // a repeated seller overwrites its entries under this marker
                                    // id.
                                    feeds.put(clusterMarker.getMarkerId(), result);
                                    Product.findAll(seller.getProducts(), next);
                                }

                                @Override
                                public void onError(AppError error) {
                                    done.done(error);
                                }
                            };
                        }
                    })
                    .then(new Chain<Callback<List<Product>, AppError>, Callback<Bitmap, AppError>>() {
                        @Override
                        public Callback<List<Product>, AppError> execute(final Callback<Bitmap, AppError> next, final Done done) {
                            return new Callback<List<Product>, AppError>() {
                                @Override
                                public void onCompleted(List<Product> result) {
                                    products.put(clusterMarker.getMarkerId(), result);
                                    // The loaded image is also handed to the next step, which puts
                                    // it on myImage before the view is captured.
                                    seller.loadImage(Seller.TYPE_THUMB, getContext(), myImage, next);
                                }

                                @Override
                                public void onError(AppError error) {
                                    done.done(error);
                                }
                            };
                        }
                    })
                    .then(new Chain<Callback<Bitmap, AppError>, Done>() {
                        @Override
                        public Callback<Bitmap, AppError> execute(final Done next, final Done done) {
                            return new Callback<Bitmap, AppError>() {
                                @Override
                                public void onCompleted(Bitmap result) {
                                    myImage.setImageBitmap(result);
                                    // If the fragment is no longer attached, getContext is null
                                    // and the chain ends without adding a marker.
                                    if (getContext() == null) {
                                        done.done(null);
                                    } else {
                                        // A seller is added to the cluster manager only on its
                                        // first arrival; sellersByMarker is filled only here, so
                                        // the profile link works once the marker exists. A seller
                                        // of a load cleared since gets no marker.
                                        if (!list.contains(seller.getId()) && load == loads) {
                                            list.add(seller.getId());
                                            clusterMarker.setMarkerIcon(createDrawableFromView(getContext(), viewMarker));
                                            clusterManager.addItem(clusterMarker);
                                            // Re-clusters after each addition so the new marker
                                            // appears without a camera move.
                                            clusterManager.cluster();
                                            sellersByMarker.put(clusterMarker.getMarkerId(), seller);
                                        }
                                        done.done(null);
                                    }
                                }

                                @Override
                                public void onError(AppError error) {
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
                        }
                    });
        }
    }

    /**
     * A null view is ignored; false uses GONE, so the view also gives up its layout space.
     */
    private void reinflateVisibility(View view, boolean in) {
        if (view != null) {
            view.setVisibility(in ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Below API 23 permissions are granted at install, so this is always true there; otherwise
     * either fine or coarse location is enough.
     */
    private boolean checkPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Renders an unattached view to a bitmap: it is measured and laid out against the display
     * size, and the bitmap takes the view's measured width and height. The context must be an
     * Activity for the cast to work.
     */
    private static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Groups markers only when a cluster holds two or more items, and draws each single item with
     * the icon stored in its ClusterMarker.
     */
    private class CustomRenderer extends DefaultClusterRenderer<ClusterMarker> {

        CustomRenderer(Context context, GoogleMap map, ClusterManager<ClusterMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<ClusterMarker> cluster) {
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterMarker item, MarkerOptions markerOptions) {
            markerOptions.icon(item.getMarkerOptions().getIcon());
        }
    }

    /**
     * Jumps to the given point at a fixed zoom of 16, with no animation.
     */
    private void moveCamera(LatLng latLng) {
        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(16)
                .build();
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Lists the cluster's sellers by looking up each item's marker id. The dialog is kept in
     * clusterDialog so onPause can dismiss it.
     */
    private void showClusterSellers(Cluster<ClusterMarker> cluster) {
        List<Seller> sellers = new ArrayList<>();

        for (ClusterMarker clusterMarker : cluster.getItems()) {
            sellers.add(sellersByMarker.get(clusterMarker.getMarkerId()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = View.inflate(getContext(), R.layout.layout_cluster, null);
        RecyclerView recyclerView = Utils.findView(view, R.id.recycler_cluster);
        int spacingInPixels = Utils.convertDpToPixel(8);
        recyclerView.addItemDecoration(new ListsFirstOffset(spacingInPixels));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SellersListAdapter(getActivity(), sellers, "Cluster", false, recyclerView));

        builder.setView(view);

        clusterDialog = builder.create();
        clusterDialog.show();
    }

    @Subscribe
    public void on(HideBottomEvent event) {
        Log.d(TAG, "event " + event);
        if (bottomSheetOpen) {
            closeBottomSheet();
        }
    }

    @Subscribe
    public void on(SearchEvent event) {
        searchFilter = event.getFilter();
        reinflateVisibility(viewPager, false);
        clear();
        initializeSellers();
    }

    @Subscribe
    public void on(FilterListEvent event) {
        FilterList baseFilter = event.getFilterList();
        this.filterList.setProducts(baseFilter.getProducts());
        clear();
        initializeSellers();
    }

    /**
     * Requires the map and cluster manager from onMapReady. It empties the map, the cluster items
     * and every marker id map together, so later lookups cannot hit stale entries. inInit is reset
     * so camera changes can start a load again, and the next load starts from the first page.
     */
    private void clear() {
        map.clear();
        this.list.clear();
        clusterManager.clearItems();
        sellersByMarker.clear();
        feeds.clear();
        products.clear();
        inInit = false;
        pageNumber = 0;
        loads++;
    }
}
