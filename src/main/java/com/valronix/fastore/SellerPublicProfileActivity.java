/*
 * Shows a seller's public profile: a header photo inside a collapsing app bar, and a paged list of
 * the seller's feeds that can be narrowed to one product. The seller comes as JSON in the intent
 * extras, or for a deep link is fetched by the id at the end of the URI; loadData then sizes the
 * header, wires the button and starts the first-page load. Loads share the feeds, pageNumber and
 * filterList fields, and each load's callbacks compare list identity so replies meant for an
 * earlier list are dropped. Filter and subscription events come over the app bus only between
 * onResume and onPause.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.NewsAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.SubscribeHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.CollapsingTitle;
import com.valronix.fastore.decor.ListsFirstOffset;
import com.valronix.fastore.decor.OnLoadMoreListener;
import com.valronix.fastore.events.FilterProductEvent;
import com.valronix.fastore.events.SubscriptionEvent;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.FilterList;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.models.Subscription;
import com.valronix.fastore.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on coordinatorLayout, fadeInAnimation, fadeAction and the snack helpers from
 * BaseActivity; every view field is bound in onCreate before loadData can use it.
 */
public class SellerPublicProfileActivity extends BaseActivity{
    public final static String TAG = "SellerPublicProfile";
    private FloatingActionButton fab;
    /**
     * Last path segment of a deep-link URI; set only when the activity was opened with intent
     * data.
     */
    private String id;
    /**
     * Guard against repeated taps on the floating button and the clear bar: set on the tap,
     * cleared again on each finishing path and on every onResume.
     */
    private boolean disabled;
    /**
     * True while the list is narrowed by a product filter; setupAdapter uses it to pick the scroll
     * position.
     */
    private boolean filtered;
    /**
     * Current backing list of the adapter; loadSellerData replaces it with a fresh list, and the
     * old reference acts as a token that marks pending replies as stale.
     */
    private List<Feed> feeds = new ArrayList<>();
    private String emptyRowText;
    /**
     * One-based page index for findAllByAuthorId; reset to 1 by every full reload and raised by
     * the endless-scroll listener.
     */
    private int pageNumber = 1;
    private User user;
    private ActionBar actionBar;
    private Seller seller;
    private Seller currentSeller;
    /**
     * Tab index passed back to the parent when navigating up; defaults to the first tab.
     */
    private int targetTab = 0;
    private CollapsingTitle customTitle;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView sellerImage;
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private View progress;
    private FilterList filterList;
    private Subscription subscription;
    private String sellerId = null;
    private TextView filteredCriteria;
    private RelativeLayout clearBar;
    private RelativeLayout newsBlock;
    /**
     * Feed fetched from the seller's pinned-feed id during the first-page load; placed at index 0
     * of the list when present.
     */
    private Feed pinnedFeed;
    /**
     * Non-empty only when the starter named a parent activity; actionBack then uses plain back
     * navigation instead of navigating up.
     */
    private String fromActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_public_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Despite its key name, this extra carries the whole seller as JSON, the same form
            // openLogin writes with Gson, so sellerId is read from the parsed object.
            if(extras.containsKey("seller_id")){
                String sellerString = extras.getString("seller_id");

                this.seller = Seller.fromJson(sellerString);
                this.sellerId = seller.getId();
            }

            if(extras.containsKey("targetTab")){
                targetTab = extras.getInt("targetTab");
            }
            if(extras.containsKey("parentActivity")){
                fromActivity = extras.getString("parentActivity");

            }
        }
        // The facade is initialised before current user and current seller are read, since both
        // come from it.
        AppFacade.initialize(this);
        user = AppFacade.getInstance().getCurrentUser();
        currentSeller = AppFacade.getInstance().getCurrentSeller();

        final Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        RelativeLayout clearClick = Utils.findView(this, R.id.clear_click);
        filteredCriteria = Utils.findView(this, R.id.text_filter_criteria);
        clearBar = Utils.findView(this, R.id.clear_view);
        progress = Utils.findView(this,R.id.seller_progress);
        coordinatorLayout =  Utils.findView(this, R.id.snackbar_position);
        appBar = Utils.findView(this, R.id.app_bar);
        newsBlock = Utils.findView(this, R.id.news_block);
        collapsingToolbarLayout = Utils.findView(this, R.id.collapsing_toolbar);
        sellerImage = Utils.findView(this, R.id.seller_image);
        recyclerView = Utils.findView(this, R.id.seller_feed);
        fab = Utils.findView(this, R.id.fab);
        customTitle = Utils.findView(this, R.id.custom_title);



        // Nested scrolling stays off until loadImage reports, so the app bar is not scrolled while
        // the header is still being sized; both outcomes of the image load turn it back on.
        ViewCompat.setNestedScrollingEnabled(recyclerView,false);
        customTitle.setAppBar(appBar, this);
        // The clear-bar tap resets the filter only once per guard cycle; clearFilter clears the
        // guard itself after starting the reload.
        clearClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled =true;
                    clearFilter();
                }
            }
        });
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(layoutManager);
        int spacingInPixels =  Utils.convertDpToPixel(8);
        this.recyclerView.addItemDecoration(new ListsFirstOffset(spacingInPixels));



        // открытие страницы по диплинку




        Intent intent = getIntent();
        // A deep link takes priority over the extras: the seller is fetched by id, and loadData
        // waits for that reply because it reads seller fields.
        if (intent != null && intent.getData() != null){
                id = intent.getData().toString();

            // Keeps only what follows the last slash, so a path ending in "sellers/42" yields the
            // id "42"; with no slash, lastIndexOf gives -1 and the whole string is kept.
            id = id.substring(id.lastIndexOf("/")+1);
            sellerId = id;

            Seller.findOneById(id, new Callback<Seller, AppError>() {
                @Override
                public void onCompleted(Seller result) {
                    seller = result;
                    loadData();
                    // The menu is rebuilt once the seller is known, so onPrepareOptionsMenu can
                    // hide the report item on the user's own profile.
                    invalidateOptionsMenu();

                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, "onError: ", error);
                }
            });
        }else {
            // Without a deep link the seller must already have come from the extras, because
            // loadData dereferences it at once.
            loadData();
        }
        // The icon is chosen from the login state and subscription list at creation;
        // saveSubscription, unsubscribe and SubscriptionEvent update it later.
        fab.setImageResource(getFabIcon());



    }

    private void loadData() {
        // The subscription record is fetched only when the user's list already names this seller,
        // so that unsubscribe has an object to delete.
        if (isSubscribed()) {
            initSubscription();
        }
        // Both built-in titles are blanked because the seller name is drawn by the custom
        // collapsing title view instead.
        collapsingToolbarLayout.setTitle("");
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        customTitle.setText(seller.getTitle());
        setUI();
        calculateCollapsing();


        loadImage();
    }

    private void loadImage() {
        // Requests the full-size picture; only a non-null bitmap replaces what is shown, through
        // the fade-in in loadRealPhoto.
        seller.loadImage(Seller.TYPE_FULL, this, sellerImage, new Callback<Bitmap, AppError>() {
            @Override
            public void onCompleted(Bitmap result) {
                if (result != null) {
                    seller.setImage(result);
                    loadRealPhoto();
                }
                ViewCompat.setNestedScrollingEnabled(recyclerView,true);
            }

            @Override
            public void onError(AppError error) {
                ViewCompat.setNestedScrollingEnabled(recyclerView,true);
                Log.w(TAG,error);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppFacade.getInstance().getBus().register(this);
        // When this is the user's own seller, the object is swapped for the facade's current
        // seller, so the screen uses that copy after returning from the edit screen.
        if (Seller.isMySeller(seller)) {
            seller = AppFacade.getInstance().getCurrentSeller();
        }
        disabled = false;
    }

    /**
     * Drops the product filter, hides the criteria bar and reloads from page one; the new list
     * from loadSellerData makes replies still pending for the filtered list stale.
     */
    private void clearFilter() {
        showClearBar(false);
        filtered =false;
        filterList = null;
        pageNumber = 1;
        disabled = false;
        loadSellerData();

    }
    private void updateCriteria() {
        filteredCriteria.setText(getFilteredString());
        filteredCriteria.startAnimation(fadeInAnimation);

    }
    /**
     * List.toString wraps elements in brackets, so the outer and inner substrings strip them:
     * products printing as "[A, B]" give "A, B", and an empty filter leaves "[]" and yields "",
     * which showClearBar treats as nothing to show.
     */
    private String getFilteredString() {
        List<String>list  = new ArrayList<>();
        if (filterList.getProducts()!=null && filterList.getProducts().size()>0){

            String prodString = filterList.getProducts().toString();
            list.add(prodString.substring(1, prodString.length()-1));
        }

        return list.toString().substring(1,list.toString().length()-1);
    }
    private void loadRealPhoto(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fast_fade_in);
        sellerImage.setImageBitmap(seller.getImage());
        sellerImage.startAnimation(animation);
    }
    /**
     * Picks the header height: the screen width divided by the photo's aspect ratio when both
     * photo sizes are positive, otherwise a fixed ratio of 3/3, which makes the header square. A
     * 800x600 photo on a 1080-pixel screen gives a ratio of 1.333 and a height of 810; a missing
     * size gives 1080 by 1080.
     */
    private void calculateCollapsing() {
        final float widthRealImage = seller.getPicWidth(); // ширина оригинального изображения
        final float heightRealImage = seller.getPicHeight(); //высота оригинального изображения
        final float aspectRatioReal = widthRealImage / heightRealImage;
        float permWidth = 3;
        float permHeight = 3;
        final float permanentRatio = permWidth / permHeight;
        final float widthExpectedView = getResources().getDisplayMetrics().widthPixels; // ширина экрана // фиксированная ширина для фото
        final float heightExpectedView = widthExpectedView / aspectRatioReal; // вычисляется высота

        final float fixedExpectedView = widthExpectedView / permanentRatio;

        //setlayoutParams

        ViewGroup.LayoutParams params = sellerImage.getLayoutParams();
        if (widthRealImage > 0 && heightRealImage > 0) {
            params.height = (int) heightExpectedView;
        } else {
            params.height = (int) fixedExpectedView;
        }

        params.width = (int) widthExpectedView;
        sellerImage.setLayoutParams(params);
        sellerImage.setScaleType((ImageView.ScaleType.CENTER_CROP));
        // дождемся когда отисуются верхние вьюхи чтоб правильно высчитать ширину
        appBar.post(new Runnable() {
            @Override
            public void run() {
                if (widthRealImage > 0 && heightRealImage > 0) {
                    setCollapsing(heightExpectedView, widthExpectedView);
                } else {
                    setCollapsing(fixedExpectedView, widthExpectedView);
                }
            }
        });
    }

    /**
     * Computes how far the app bar starts collapsed so that at most a 3:2 slice of the photo is
     * shown. Width 1080 gives a target height of 720; a 1080-tall image has ratio 1, below 1.5, so
     * the offset is 1080 - 720 = 360, while a 540-tall image has ratio 2 and gets no offset.
     */
    private void setCollapsing(float heightExpectedView, float widthExpectedView) {
        float currentRatio = widthExpectedView / heightExpectedView;
        float requiredWidth = 3; //потребная ширина отображения collapsing toolbar
        float requiredHeight = 2; // потребная высота отображения collapsing toolbar
        float requiredRatio = requiredWidth / requiredHeight;

        float collapsingRequiredHeight = widthExpectedView / requiredRatio;

        int collapsingOffSet;
        if (currentRatio >= requiredRatio) {
            // при таком раскладе при раскрытии картинка полностью скроется
            //её можно сдвинуть
            //значит надо отдать коллапсингу высоту новой части
            collapsingOffSet = (0);
        } else {
            //картинка не сдвигается в такой ткашм образом и
            //здесь отдается максимально допустимая часть картинки
            collapsingOffSet = (int) (heightExpectedView - collapsingRequiredHeight);
        }
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            // The offset is fed to the behavior as a vertical pre-scroll with no target view, and
            // consumed values go into a throwaway array; if the layout has no behavior, the header
            // stays fully expanded.
            behavior.onNestedPreScroll(coordinatorLayout, appBar, null, 0, collapsingOffSet, new int[2]);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the register call in onResume, so bus events never reach a
        // paused screen.
        AppFacade.getInstance().getBus().unregister(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_seller_public_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (currentSeller!=null){
            // Hides the report action when the shown seller has the same id as the logged-in
            // user's own seller; a seller or id that is still null leaves the item visible.
            if (seller!=null && seller.getId()!=null && seller.getId().equals(currentSeller.getId())){
                MenuItem item = menu.findItem(R.id.action_report);
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out;
        switch (item.getItemId()) {
            case android.R.id.home:
                actionBack();
                out = true;
                break;
            case R.id.action_report:
                openFeedback();
                out = true;
                break ;
                default:
                    out = super.onOptionsItemSelected(item);
                    break;
        }
        return  out;
    }

    /**
     * Hands the feedback screen the report type and the seller serialised with Gson.
     */
    private void openFeedback() {
        Intent feedback = new Intent(this, FeedbackActivity.class);
        feedback.putExtra("report_seller", FeedbackActivity.REPORT_SELLER);
        feedback.putExtra("report_seller_json", new Gson().toJson(seller));
        startActivity(feedback);
    }

    /**
     * A named parent means the screen was opened from a known place, so plain back is used;
     * otherwise the parent from the manifest is rebuilt and told which tab to show.
     */
    private void actionBack() {
        if (!fromActivity.isEmpty()){
            onBackPressed();
        }else {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.putExtra("targetTab", targetTab);
            NavUtils.navigateUpTo(this, upIntent);
        }

    }
    /**
     * The channel of a subscription is the seller id, matching what saveSubscription writes.
     */
    private void initSubscription() {
        Subscription.findOneByChannel(sellerId, new Callback<Subscription, AppError>() {
            @Override
            public void onCompleted(Subscription result) {
                subscription = result;
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
            }
        });
    }
    private int getFabIcon() {
        // Three cases: the owner sees the edit icon; another user sees a filled bell when
        // subscribed and an outlined bell when not.
        return isLoggedInSeller() ? R.drawable.ic_create_white_24dp : (isSubscribed() ? R.drawable.ic_notifications_white_24dp : R.drawable.ic_notifications_none_white_24dp);

    }
    private boolean isSubscribed() {
        // Subscription state is read from the user's own list of seller ids, not from the fetched
        // Subscription object.
        return user!=null && user.getSubscriptions().contains(sellerId);
    }

    private void loadSellerData() {

        // Loads the first page in order: reset list and adapter, fetch the pinned feed if any,
        // fetch page one, then put the pinned feed on top and refresh. The steps of a load whose
        // list is no longer the screen's (a filter came since) leave the list and adapter alone.
        final List<Feed> loadFeeds = new ArrayList<>();
        new Chainer().when(new Chain<Runnable, Callback<Feed, AppError>>() {
            public Runnable execute(final Callback<Feed, AppError> next,Chain.Done done) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the recycled-view pool keeps view holders of the replaced
                        // adapter from being reused by the new one.
                        recyclerView.getRecycledViewPool().clear();
                        pageNumber = 1;
                        // Assigning the fresh list makes this load's list the current one; every
                        // later step compares against it by reference.
                        feeds = loadFeeds;
                        setupAdapter();
                        if (seller.getPinnedFeed()!=null) {
                            Feed.findOne(seller.getPinnedFeed(), next);
                        }else {
                            // No pinned feed is sent on as a null result, so the next step always
                            // runs the page request.
                            next.onCompleted(null);
                        }
                    }};

            }}).then(new Chain<Callback<Feed, AppError>,Callback<List<Feed>, AppError>>() {
            @Override
            public Callback<Feed, AppError> execute(final Callback<List<Feed>, AppError> next, Chain.Done done) {
                return new Callback<Feed, AppError>() {
                    @Override
                    public void onCompleted(Feed result) {
                        // A reply for a load that a newer one has replaced is ignored without
                        // starting the page request.
                        if (loadFeeds != feeds) {
                            return;
                        }
                        pinnedFeed = result;
                        Feed.findAllByAuthorId(seller, filterList,
                                pageNumber, 20, next);
                    }

                    // Failing to fetch the pinned feed still loads the first page, so the list is
                    // not left empty.
                    @Override
                    public void onError(AppError error) {
                        Feed.findAllByAuthorId(seller, filterList,
                                pageNumber, 20, next);
                    }
                };
            }
        }).then(new Chain<Callback<List<Feed>, AppError>,Chain.Done>() {
            @Override
            public Callback<List<Feed>, AppError> execute(final Chain.Done next, final Chain.Done done) {
                return new Callback<List<Feed>, AppError>() {
                    @Override
                    public void onCompleted(List<Feed> result) {
                        if (loadFeeds != feeds) {
                            return;
                        }
                        // List.remove(Object) takes out only the first null, the loading
                        // placeholder the adapter may have added, before the page is appended.
                        feeds.remove(null);
                        feeds.addAll(result);
                        if (pinnedFeed!=null) {
                            feeds.add(0, pinnedFeed);
                        }
                        // The step ends through done rather than next, so the final block both
                        // handles errors and refreshes the adapter.
                        done.done(null);

                    }

                    @Override
                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).done(new Chain.Done() {
            @Override
            public void done(Throwable throwable) {
                if (throwable!=null){
                    Log.w(TAG,throwable);
                }
                // The refresh is skipped for a stale load, even after an error, so the newer list
                // is never redrawn by an older reply.
                if (loadFeeds != feeds) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void setUI(){
        progress.setVisibility(View.VISIBLE);
        // Button taps, in order: no network shows a snack; the owner opens the edit screen; a
        // signed-in user toggles the subscription; anyone else is offered the login screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disabled) {
                    disabled =true;
                    if (!checkInternetAccess()) {
                        showLongSnack(R.string.no_internet);
                        disabled = false;
                    }else {
                        if (isLoggedInSeller()) {
                            editSeller();
                        }else {
                            if (AppFacade.getInstance().isLoggedIn()){
                                changeSubsribeStatus();
                            }else {
                                showSnack();
                            }
                        }
                    }
                }
            }
        });
        // The empty-list text is taken from resources only while no feeds are held; setupAdapter
        // passes it to the adapter.
        if (feeds.isEmpty()) {
            emptyRowText = getResources().getString(R.string.empty_text_profile_seller);
        }
        loadSellerData();
    }

    private void showSnack() {
        AppFacade.getInstance().showSnack(
                coordinatorLayout,
                R.string.error_not_login_to_subscribe,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLogin();

                    }
                }
        );
    }

    /**
     * Without a user or subscription list nothing is sent and only the guard is released.
     */
    private void changeSubsribeStatus() {
        if (user!=null && user.getSubscriptions()!=null) {
            if (!user.getSubscriptions().contains(sellerId)) {
                subscribe();
            } else {
                showUnsubscribeDialog();
            }
        }else {
            disabled = false;
        }
    }


    private void showUnsubscribeDialog() {
        SubscribeHelper.unsubscribeAlertDialog(this, new com.valronix.fastore.common.Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean result) {
                if (result) {
                    unsubscribe();
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "onError: ", error);
            }
        });
        // The guard is released as soon as the dialog is shown, not when the user answers, so the
        // button responds again while the dialog is open.
        disabled = false;
    }

    private void editSeller() {
        final Intent editSeller = new Intent(this, EditSellersProfileActivity.class);
        startActivity(editSeller);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
    }
    private boolean isLoggedInSeller() {
        // True only for a signed-in seller whose own id equals the shown seller's id.
        return AppFacade.getInstance().isLoggedIn() && AppFacade.getInstance().isSeller() && currentSeller.getId().equals(sellerId);
    }
    private void openLogin() {
        Intent intentLogin = new Intent(this, LoginActivity.class);
        intentLogin.putExtra("targetTab", 0);
        intentLogin.putExtra("seller_id", new Gson().toJson(seller));
        // The seller JSON and parent name round-trip through onCreate's extras when the user comes
        // back to this screen.
        intentLogin.putExtra("parentActivity", "com.valronix.fastore.SellerPublicProfileActivity"); // говорит вновь сриегистрированному селлеру, что раньше он был тут --> откуда осуществлена регистрация
        startActivity(intentLogin);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);

    }

    private void subscribe() {
        // A seller with products first asks whether to follow everything: yes saves a subscription
        // with no product list, no opens the product picker; a seller without products is followed
        // outright.
        if (seller.getProducts()!=null && seller.getProducts().size()>0) {
            SubscribeHelper.showDialogAll(this, new Callback<Boolean, AppError>() {
                @Override
                public void onCompleted(Boolean result) {
                    if (result) {
                        saveSubscription(null);
                    }else {
                        selectSubscribedProducts();
                    }
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                }
            });
            disabled = false;
        }else {
            saveSubscription(null);
        }
    }

    private void selectSubscribedProducts() {
        SubscribeHelper.showDialogProducts(this, seller.getProducts(), new Callback<List<Product>, AppError>() {
            @Override
            public void onCompleted(List<Product> result) {
                saveSubscription(result);
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG,error);
                disabled = false;
            }
        });

    }

    /**
     * Builds a new subscription with this seller as channel and the user as owner; the product
     * list is set only when a selection was made.
     */
    private void saveSubscription(List<Product> products) {
        subscription = new Subscription();
        subscription.setChannel(sellerId);
        subscription.setOwner(user.getId());
        if (products!=null) {
            subscription.setProducts(products);
        }
        subscription.save(new Callback<Subscription, AppError>() {
            @Override
            public void onCompleted(Subscription result) {
                // The saved copy replaces the local one, so a later unsubscribe deletes the stored
                // record.
                subscription = result;
                fab.setImageResource(R.drawable.ic_notifications_white_24dp);
                adapter.notifyDataSetChanged();
                disabled = false;
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "onError: error ", error);
                disabled = false;
            }
        });
    }
    private void unsubscribe() {
        // Deletion needs a loaded record from initSubscription, saveSubscription or a
        // SubscriptionEvent; with none, nothing is sent and the guard stays set until the next
        // onResume.
        if (subscription!=null) {
            subscription.deleteOne(new Callback<Boolean, AppError>() {
                @Override
                public void onCompleted(Boolean result) {
                    fab.setImageResource(R.drawable.ic_notifications_none_white_24dp);
                    adapter.notifyDataSetChanged();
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

    /**
     * Builds a new adapter over the current list and seller each time the list is reset; the
     * progress view hides here, before the first page arrives.
     */
    private void setupAdapter() {
        adapter = new NewsAdapter(this,
                feeds,
                seller, // автор объявления
                emptyRowText,
                "",
                false,
                recyclerView,
                false);

        progress.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        // With a filter, the list is scrolled past leading rows: if the pinned feed's id is among
        // the held feeds it goes to position 1, otherwise to 2; a filter without a pinned feed
        // goes to position 1.
        if (filtered && seller.getPinnedFeed() != null) {
            boolean isPinnedTagFound = false;
            for (Feed feed : feeds) {
                if (feed.getId().equals(seller.getPinnedFeed())) {
                    isPinnedTagFound = true;
                    break;
                }
            }
            if (isPinnedTagFound) {
                recyclerView.scrollToPosition(1);
            }else {
                recyclerView.scrollToPosition(2);
            }
        }else if (filtered) {
            recyclerView.scrollToPosition(1);

        } // сместим вниз на единицу чтоб показать фильт

        // The load-more listener is attached to every new adapter, since the old listener was
        // bound to the replaced one.
        setupEndless();
    }
    private void setupEndless() {
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page counter is raised before the request and lowered again on failure.
                pageNumber++;
                loadMore();
            }
        });
    }
    private void loadMore() {
        // Captures the list this page belongs to, so a reload between request and reply can be
        // detected.
        final List<Feed> pageFeeds = feeds;
        Feed.findAllByAuthorId(seller, filterList,
                pageNumber, 20, new Callback<List<Feed>, AppError>() {
                @Override
                public void onCompleted(List<Feed> result) {
                    // A page asked for an earlier list (a filter came since) is dropped.
                    if (pageFeeds != feeds) {
                        return;
                    }
                    // A null placeholder, if any, is removed and announced at its adapter
                    // position (after the header), before new items are appended one by one.
                    if (feeds.remove(null)) adapter.notifyItemRemoved(feeds.size() + 1);
                    for (Feed feed : result) {
                        feeds.add(feed);
                        // After the add the new item is at list index size-1, which is adapter
                        // position size because of the header: going from 20 to 21 items announces
                        // position 21.
                        adapter.notifyItemInserted(feeds.size());
                    }
                    // Marks the request finished so the adapter can trigger the next page.
                    adapter.setLoaded();
                }

                @Override
                public void onError(AppError error) {
                    Log.w(TAG, error);
                    if (pageFeeds != feeds) {
                        return;
                    }
                    // The page counter goes back so the next scroll asks for the same page again.
                    pageNumber--;
                    if (feeds.remove(null)) adapter.notifyItemRemoved(feeds.size() + 1);
                    adapter.setLoaded();
                }
            });
    }

    /**
     * Mirrors the facade's connectivity flag.
     */
    private boolean checkInternetAccess(){
        if (!AppFacade.getInstance().isInternet()) {
            return false;
        }else {
            return true;
        }
    }
    private void showClearBar(boolean show) {
        if (show) {
            updateCriteria();
            // A requested bar is shown only when the criteria text is non-empty.
            show = filteredCriteria.length()>0;
        }
        fadeAction(clearBar, show);
        if (show) {
            // Reserves 44dp at the bottom of the news block while the bar is visible, and removes
            // it when hidden.
            newsBlock.setPadding(0,0,0,Utils.convertDpToPixel(44));
        }else {
            newsBlock.setPadding(0,0,0,0);
        }
    }


    @Subscribe
    public void on(FilterProductEvent event) {
        // Each event replaces any previous filter with a one-product list; filters do not add up.
        Log.d(TAG, "on: " + event.getProduct().getName());
        filterList = new FilterList();
        filtered = true;
		List<Product>list = new ArrayList<>();
        list.add(event.getProduct());

		pageNumber =1; //должно быть перед загрузкой серверных данных
        filterList.setProducts(list);
        showClearBar(true);
        loadSellerData();
     }


    @Subscribe
    public void on(SubscriptionEvent event) {
            // The event's subscription becomes the local one, and the icon follows whether it is
            // null.
            subscription = event.getSubscription();
            if (subscription!=null) {
                fab.setImageResource(R.drawable.ic_notifications_white_24dp);
            }else {
                fab.setImageResource(R.drawable.ic_notifications_none_white_24dp);

            }
    }

}
