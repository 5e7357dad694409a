/*
 * Shows the signed-in seller's own profile and lets them jump to the edit screen. onCreate reads
 * the current seller from AppFacade, sizes the header image from the seller's picture dimensions,
 * and posts a pre-scroll so the app bar starts partly collapsed. It also wires the edit button
 * and, on the first visit, moves the learning-tip container. Every onResume registers on the bus
 * and refills all fields through loadSellerData; onPause unregisters. Empty fields get placeholder
 * text, often in the error colour. The photo loads asynchronously and fades in, and map
 * coordinates are turned into a readable address on a background task.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.CollapsingTitle;
import com.valronix.fastore.decor.FlowLayout;
import com.valronix.fastore.models.Seller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SellersOwnProfileActivity extends BaseActivity {

    /**
     * Intent extra key; when its boolean is true, onCreate shows the "successfully updated"
     * snackbar.
     */
    public static final String PROFILE_UPDATED = "updatedSeller";
    /**
     * Extra put on the edit-screen intent so that screen knows it was opened from this profile.
     */
    public static final String FROM_OWN_PROFILE = "FROM_OWN_PROFILE";
    public static final String TAG = "SellerOwnProfile";

    private ActionBar actionBar;
    private TextView textDesc;
    private TextView textPhone;
    private TextView textPlace;
    private TextView textPlaceReal;
    private TextView textPublish;
    private CardView card;
    private FlowLayout textTag;
    private ImageView sellerImage;
    private View progress;
    /**
     * Read once in onCreate; every load method, and calculateCollapsing, reads from this same
     * object.
     */
    private Seller seller;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TextView noImage;
    /**
     * Copied from the PROFILE_UPDATED extra; false when the extra is absent.
     */
    private boolean updatingStatus;
    private CollapsingTitle customTitle;
    /**
     * Guards the edit button against re-entry while a click is being handled; it is reset on both
     * branches of the click.
     */
    private boolean disabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_own_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(PROFILE_UPDATED)) {
            updatingStatus = extras.getBoolean(PROFILE_UPDATED);
        }

        // AppFacade is initialised before getInstance is used, so the seller lookup below has a
        // facade to query.
        AppFacade.initialize(this);
        seller = AppFacade.getInstance().getCurrentSeller();

        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ImageView iconDesc = Utils.findView(this, R.id.image_desc);
        ImageView iconTag = Utils.findView(this, R.id.image_tag);
        ImageView iconPhone = Utils.findView(this, R.id.image_phone);
        ImageView iconPlace = Utils.findView(this, R.id.image_location);
        ImageView iconPlaceReal = Utils.findView(this, R.id.image_location_real);
        ImageView iconPublish = Utils.findView(this, R.id.image_publish);
        FloatingActionButton fab = Utils.findView(this, R.id.fab);
        progress = Utils.findView(this, R.id.seller_progress);
        // Assigned here because setCollapsing passes it as the parent to the app bar behaviour.
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
        appBar = Utils.findView(this, R.id.app_bar);
        collapsingToolbarLayout = Utils.findView(this, R.id.collapsing_toolbar);
        card = Utils.findView(this, R.id.card_view);
        noImage = Utils.findView(this, R.id.seller_no_image);

        textTag = Utils.findView(this, R.id.seller_tags);
        textDesc = Utils.findView(this, R.id.desc_text);
        textPhone = Utils.findView(this, R.id.seller_first_phone);
        textPlace = Utils.findView(this, R.id.seller_profile_location);
        textPlaceReal = Utils.findView(this, R.id.seller_profile_location_real);
        sellerImage = Utils.findView(this, R.id.seller_image);
        textPublish = Utils.findView(this, R.id.seller_profile_publish);
        customTitle = Utils.findView(this, R.id.custom_title);
        customTitle.setAppBar(appBar, this);

        // The spinner stays visible until loadSellerData finishes in onResume; the empty-seller
        // drawable stays until a real bitmap arrives.
        progress.setVisibility(View.VISIBLE);
        sellerImage.setImageResource(R.drawable.empty_seller_img);

        fillImage(iconDesc, R.drawable.ic_description_black_24dp);
        fillImage(iconTag, R.drawable.ic_local_offer_black_24dp);
        fillImage(iconPhone, R.drawable.ic_local_phone_black_24dp);
        fillImage(iconPlace, R.drawable.ic_edit_location_black_24dp);
        fillImage(iconPlaceReal, R.drawable.ic_place_black_24dp);
        fillImage(iconPublish, R.drawable.ic_person_pin_black_24dp);

        // Runs before any data loads, because the header height depends only on the seller's
        // stored picture width and height.
        calculateCollapsing();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap is ignored only while disabled is true; both branches clear it, so
                // the next click works again.
                if (!disabled) {
                    disabled = true;
                    if (checkInternetAccess()) {
                        Intent sellerCreateActivity = new Intent(SellersOwnProfileActivity.this, EditSellersProfileActivity.class);
                        sellerCreateActivity.putExtra(FROM_OWN_PROFILE, true);
                        startActivity(sellerCreateActivity);
                        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                        disabled = false;
                    } else {
                        disabled = false;
                        showLongSnack(R.string.no_internet);
                    }
                }
            }
        });

        if (updatingStatus) {
            showLongSnack(R.string.snack_seller_success_updated);
        }

        //learning tip for fab button
        if (AppFacade.getInstance().isFirstOpenActivity(getLocalClassName())) {
            RelativeLayout appLearningButtonContainer = Utils.findView(this, R.id.app_learning_button_container);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(Utils.convertDpToPixel(16), Utils.convertDpToPixel(34),
                    Utils.convertDpToPixel(16), 0);
            appLearningButtonContainer.setLayoutParams(params);
            TipHelper.initialize(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so bus events reach this screen
        // only while it is in the foreground.
        AppFacade.getInstance().getBus().register(this);
        // Refilled on every resume, not only once, so the screen is redrawn each time it comes
        // back to the front.
        loadSellerData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppFacade.getInstance().getBus().unregister(this);
    }

    private void loadDescription() {
        if (seller.getDescription() == null || seller.getDescription().isEmpty()) {
            textDesc.setText(R.string.error_seller_desc);
            textDesc.setTextColor(ContextCompat.getColor(this, R.color.error_text));
        } else {
            textDesc.setText(seller.getDescription());
            textDesc.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        }
    }

    /**
     * Both branches set the primary colour. Only the empty case also resets the typeface, then
     * shows the "no phone" text.
     */
    private void loadPhone() {
        if (seller.getPhone() == null || seller.getPhone().isEmpty()) {
            textPhone.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            textPhone.setTypeface(null, Typeface.NORMAL);
            textPhone.setText(R.string.empty_phone_number);
        } else {
            String phone = phoneFormatter(seller.getPhone());
            textPhone.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            textPhone.setText(phone);
        }
    }

    private void loadLocationDescription() {
        if (seller.getLocationDescription() == null || seller.getLocationDescription().isEmpty()) {
            textPlace.setText(R.string.error_seller_loc_desc);
            textPlace.setTextColor(ContextCompat.getColor(this, R.color.error_text));
        } else {
            textPlace.setText(seller.getLocationDescription());
            textPlace.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        }
    }

    /**
     * The colour is set right away, but the address text arrives later from getLocText's
     * background task.
     */
    private void loadLocation() {
        if (seller.getLocation() == null) {
            textPlaceReal.setText(R.string.error_seller_loc_map);
            textPlaceReal.setTextColor(ContextCompat.getColor(this, R.color.error_text));
        } else {
            getLocText(seller.getLocation());
            textPlaceReal.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
        }
    }

    /**
     * On a non-null bitmap, the image is cached on the seller, faded in, and the "no image" label
     * is hidden. A null result leaves the placeholder drawable, and errors are only logged.
     */
    private void loadImage() {
        seller.loadImage(Seller.TYPE_FULL, this, sellerImage, new com.valronix.fastore.common.Callback<Bitmap, AppError>() {
            @Override
            public void onCompleted(Bitmap result) {
                if (result != null) {
                    seller.setImage(result);
                    loadRealPhoto();
                    noImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
            }
        });
    }

    private void loadTags() {
        // Cleared first because this runs on every resume; without it, tag views would pile up
        // each time.
        textTag.removeAllViews();
        if (seller.getProducts() == null || seller.getProducts().size() == 0) {
            int width = Utils.convertDpToPixel(10);
            int height = Utils.convertDpToPixel(4);

            TextView noProductsView = new TextView(this);
            noProductsView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            noProductsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_news_row_primary_text));
            noProductsView.setText(R.string.no_products_yet);

            textTag.addView(noProductsView, new ViewGroup.LayoutParams(width, height));

        } else {
            setTagsString(textTag);
        }
    }

    /**
     * Builds one text view holding all products as a comma-separated line. For example, [shoes,
     * bags] becomes "shoes, bags" after the brackets are trimmed, then "Shoes, bags" after the
     * first letter is upper-cased.
     */
    private void setTagsString(FlowLayout textTag) {
        TextView tagsTextView = new TextView(this);
        tagsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_news_row_primary_text));
        tagsTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_text));

        StringBuilder tags = new StringBuilder(seller.getProducts().toString()
                .substring(1, seller.getProducts().toString().length() - 1));

        int height = Utils.convertDpToPixel(4);
        int width = Utils.convertDpToPixel(10);

        tags.replace(0, 1, tags.toString()
                .substring(0, 1).toUpperCase());

        tagsTextView.setText(tags.toString());
        textTag.addView(tagsTextView, new ViewGroup.LayoutParams(width, height));
        tagsTextView.setBackgroundResource(getBackgroundRes());
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a drawable id, or 0 if it is not
     * set. The TypedArray is recycled because it is a pooled resource.
     */
    private int getBackgroundRes() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = obtainStyledAttributes(attrs);
        int result = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return result;
    }

    private void loadPublished() {
        textPublish.setTextColor(ContextCompat.getColor(this, R.color.secondary_text));
        if (seller.isPublished()) {
            textPublish.setText(R.string.profile_published);
        } else {
            textPublish.setText(R.string.profile_not_published);
        }
    }

    private void loadSellerData() {
        // Both toolbar titles are blanked so the seller's title shows only through customTitle.
        collapsingToolbarLayout.setTitle("");
        if (actionBar != null) {
            actionBar.setTitle("");
        }
        customTitle.setText(seller.getTitle());
        // The label is shown here when there is no URL; loadImage hides it again if a bitmap
        // loads.
        if (seller.getImageUrl() == null) {
            noImage.setVisibility(View.VISIBLE);
        }
        loadDescription();
        loadImage();
        loadTags();
        loadPhone();
        loadLocationDescription();
        loadLocation();
        loadPublished();
        // The spinner is hidden and the card shown as soon as the synchronous fills finish; the
        // photo and address can still arrive afterwards.
        progress.setVisibility(View.GONE);
        card.setVisibility(View.VISIBLE);
    }

    private void getLocText(final LatLng latLng) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                Geocoder geocoder = new Geocoder(SellersOwnProfileActivity.this,
                        Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude,
                            latLng.longitude, 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        ArrayList<String> addressFragments = new ArrayList<>();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                        addressFragments.add(address.getCountryName());
                        return TextUtils.join(", ", addressFragments);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String place) {
                textPlaceReal.setText(place);
            }
        }.execute();
    }

    /**
     * Tints each row icon semi-transparent black with MULTIPLY before the drawable is set.
     */
    private void fillImage(ImageView view, int icon) {
        view.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
        view.setImageResource(icon);
    }

    private void loadRealPhoto() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fast_fade_in);
        sellerImage.setImageBitmap(seller.getImage());
        sellerImage.startAnimation(animation);
    }

    /**
     * Sizes the header image to the full screen width. Its height keeps the picture's aspect
     * ratio: an 800x600 picture on a 1080 px screen gets 1080 / (800/600) = 810 px. If either
     * dimension is not positive, a square 1080x1080 fallback is used. The collapse offset is
     * applied through appBar.post so it runs after the pending layout.
     */
    private void calculateCollapsing() {
        final float widthRealImage = seller.getPicWidth();
        final float heightRealImage = seller.getPicHeight();
        float aspectRatioReal = widthRealImage / heightRealImage;
        float permWidth = (float) 3 / 3;
        float permHeight = (float) 3 / 3;
        final float permanentRatio = permWidth / permHeight;
        final float widthExpectedView = (float) getResources().getDisplayMetrics().widthPixels;
        final float heightExpectedView = widthExpectedView / aspectRatioReal;
        final float fixedExpectedView = widthExpectedView / permanentRatio;
        ViewGroup.LayoutParams params = sellerImage.getLayoutParams();
        if (widthRealImage > 0 && heightRealImage > 0) {
            params.height = (int) heightExpectedView;
        } else {
            params.height = (int) fixedExpectedView;
        }
        params.width = (int) widthExpectedView;
        sellerImage.setLayoutParams(params);
        sellerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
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
     * Pre-scrolls the app bar so the part left visible is at most 3:2 (width:height). Example: a
     * 1080x1080 header needs 1080/1.5 = 720 px, so it scrolls by 360 px. A 1080x810 header scrolls
     * by 90 px. A header that is already 3:2 or wider gets an offset of 0.
     */
    private void setCollapsing(float heightExpectedView, float widthExpectedView) {
        int collapsingOffSet;
        float currentRatio = widthExpectedView / heightExpectedView;
        float requiredWidth = 3;
        float requiredHeight = 2;
        float requiredRatio = requiredWidth / requiredHeight;
        float collapsingRequiredHeight = widthExpectedView / requiredRatio;
        if (currentRatio >= requiredRatio) {
            collapsingOffSet = 0;
        } else {
            collapsingOffSet = (int) (heightExpectedView - collapsingRequiredHeight);
        }
        //set collapsing offset
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                appBar.getLayoutParams();
        // The behaviour is null until the app bar has one attached, so the pre-scroll is skipped
        // in that case.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            //noinspection unchecked
            behavior.onNestedPreScroll(coordinatorLayout, appBar, null, 0, collapsingOffSet,
                    new int[2]);
        }
    }

    /**
     * Parses with no default region, so only numbers written with a leading + and country code
     * parse; for example, +14155552671 comes back spaced out in international form. Anything that
     * fails to parse is returned unchanged.
     */
    private String phoneFormatter(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, null);
            return phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException ignored) {
            return phone;
        }
    }

    private boolean checkInternetAccess() {
        return AppFacade.getInstance().isInternet();
    }

}
