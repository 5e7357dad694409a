/*
 * Acts as the seller hub screen inside the navigation drawer. onCreate reads the parent tab, looks
 * up the views, registers with the event bus, and then runs checkSellerStatus. For a seller, that
 * enables rows that open the profile, news, stats, billing and tools screens, and flags an
 * incomplete profile. For anyone else it shows a sign-up button, which creates an unpublished
 * Seller when the user is online and has a verified email. A single disabled flag guards every
 * click handler against double taps. The bus subscription lasts from onCreate until onDestroy, and
 * LessonVisibilityEvent drives the drawer lock.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.AccentedDrawable;
import com.valronix.fastore.events.LessonVisibilityEvent;
import com.valronix.fastore.models.Seller;

public class SellerProfileActivity extends DrawerActivity {
    private static final String TAG = "SellerProfile";

    /**
     * Taken from AppFacade or created by saveSeller. A non-null value counts as being a seller in
     * isSeller, and a null value counts as an incomplete profile in isError.
     */
    private Seller seller;
    private Button becomeSellerButton;
    private LinearLayout setSeller;
    private View progress;
    private RelativeLayout rowProfile;
    private RelativeLayout rowNews;
    private RelativeLayout rowTools;
    private RelativeLayout rowBilling;
    private RelativeLayout rowStats;
    private ImageView iconProfile;
    private ImageView iconNews;
    private ImageView iconTools;
    private ImageView iconBilling;
    private ImageView iconStats;
    private TextView textProfileError;
    private TextView textProfile;
    private TextView textNews;
    private TextView textTools;
    private TextView textBilling;
    private TextView textStats;
    /**
     * Click lock shared by the sign-up button and all five rows. Each path releases it after it
     * opens a screen or fails.
     */
    private boolean disabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_profile);
        // parentTab and currentId are inherited fields, and both are set before
        // setNavigationDrawer runs at the end of onCreate.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("currentTab")) {
                parentTab = extras.getInt("currentTab");
            }
        }
        currentId = R.id.nav_seller;
        // AppFacade is initialized with this activity before any getInstance call below.
        AppFacade.initialize(this);
        seller = AppFacade.getInstance().getCurrentSeller();
        toolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // This registration is needed for the @Subscribe handler to receive events, and onDestroy
        // undoes it.
        AppFacade.getInstance().getBus().register(this);
        becomeSellerButton = Utils.findView(this, R.id.sign_up_seller);
        progress = Utils.findView(this, R.id.seller_progress);
        setSeller = Utils.findView(this, R.id.set_sellers);
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
        iconProfile = Utils.findView(this, R.id.icon_profile);
        iconNews = Utils.findView(this, R.id.icon_news);
        iconBilling = Utils.findView(this, R.id.icon_billing);
        iconTools = Utils.findView(this, R.id.icon_tools);
        iconStats = Utils.findView(this, R.id.icon_stats);
        textProfileError = Utils.findView(this, R.id.text_profile_error);
        textProfile = Utils.findView(this, R.id.text_profile);
        textNews = Utils.findView(this, R.id.text_news);
        textBilling = Utils.findView(this, R.id.text_billing);
        textTools = Utils.findView(this, R.id.text_tools);
        textStats = Utils.findView(this, R.id.text_stats);
        rowProfile = Utils.findView(this, R.id.row_profile);
        rowNews = Utils.findView(this, R.id.row_news);
        rowTools = Utils.findView(this, R.id.row_tools);
        rowBilling = Utils.findView(this, R.id.row_billing);
        rowStats = Utils.findView(this, R.id.row_stats);
        // Icon images are set here so that checkSellerStatus can tint them.
        iconProfile.setImageResource(R.drawable.ic_account_box_black_24dp);
        iconNews.setImageResource(R.drawable.ic_assignment_black_24dp);
        iconBilling.setImageResource(R.drawable.ic_account_balance_wallet_black_24dp);
        iconTools.setImageResource(R.drawable.ic_build_black_24dp);
        iconStats.setImageResource(R.drawable.ic_assessment_black_24dp);
        checkSellerStatus();
        setNavigationDrawer(toolbar, R.id.nav_seller);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppFacade.getInstance().getBus().unregister(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back from another screen, such as their own profile, the
        // incomplete-profile warning is re-evaluated against the seller currently held.
        if (seller != null) {
            showErrors();
        }
    }

    /**
     * Tints the rows by seller status, and then shows either the profile warning or the sign-up
     * panel with its click handler.
     */
    private void checkSellerStatus() {
        reactivateIcons();
        if (isSeller()) {
            setSeller.setVisibility(View.GONE);
            showErrors();
        } else {
            setSeller.setVisibility(View.VISIBLE);
            becomeSellerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!disabled) {
                        disabled = true;
                        tryBecomeSeller();
                    }
                }
            });
        }

    }

    /**
     * Goes ahead only when the device is online and the current user's email is verified. An
     * unverified user gets an indefinite snackbar with a verify action, and an online check that
     * fails shows the no-internet snack. Both refusals release the click lock.
     */
    private void tryBecomeSeller() {
        if (checkInternetAccess() && AppFacade.getInstance().getCurrentUser().isVerified()) {
            becomeSellerButton.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            saveSeller();
        } else if (!AppFacade.getInstance().getCurrentUser().isVerified()) {
            disabled = false;
            Snackbar.make(coordinatorLayout, R.string.error_email_not_verified, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_verify_email, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openVerify();
                        }
                    })
                    .show();
        } else {
            disabled = false;
            showLongSnack(R.string.no_internet);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "data is " + data.getDataString());

    }

    /**
     * Builds a new unpublished seller from the current user's name and id and saves it.
     */
    private void saveSeller() {
        seller = new Seller();
        seller.setTitle(AppFacade.getInstance().getCurrentUser().getName());
        seller.setOwnerId(AppFacade.getInstance().getCurrentUser().getId());
        seller.setPublished(false);
        seller.save(new Callback<Seller, AppError>() {
            @Override
            public void onCompleted(Seller result) {
                // On success the saved seller is marked as the current seller, the rows are
                // enabled, and the sign-up panel is hidden. Because a fresh seller has no
                // description or location, showErrors then displays the incomplete-profile
                // warning.
                seller = result;
                AppFacade.getInstance().setIsSeller(true);
                AppFacade.getInstance().setCurrentSeller(result);
                reactivateIcons();
                setSeller.setVisibility(View.GONE);
                showLongSnack(R.string.snack_seller_activated);
                showErrors();
                TipHelper.initialize(SellerProfileActivity.this);
                disabled = false;
            }

            @Override
            public void onError(AppError error) {
                // On failure the button is re-enabled and the spinner hidden so the user can try
                // again, and the error's message code is shown.
                disabled = false;
                progress.setVisibility(View.GONE);
                becomeSellerButton.setEnabled(true);
                showLongSnack(error.getErrorMessageCode());
                Log.w(TAG, error);
            }
        });

    }

    /**
     * Opens verification with the email_verification extra set.
     */
    private void openVerify() {
        Intent verify = new Intent(this, VerificationActivity.class);
        verify.putExtra("email_verification", true);
        startActivity(verify);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
    }

    /**
     * The user counts as a seller if AppFacade says so or a seller object is held, which covers
     * the moment right after saveSeller succeeds.
     */
    private boolean isSeller() {
        return (AppFacade.getInstance().isSeller() || seller != null);
    }

    /**
     * Shows the warning text with its icon when the profile is incomplete, and hides it otherwise.
     */
    private void showErrors() {
        if (isError()) {
            setErrorImage();
            textProfileError.setVisibility(View.VISIBLE);
        } else {
            textProfileError.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the no-data message and error color, and puts the wrapped error icon on the right side
     * of the text.
     */
    private void setErrorImage() {
        textProfileError.setText(R.string.profile_no_data);
        textProfileError.setTextColor(ContextCompat.getColor(this, R.color.error_text));
        Drawable rect = ContextCompat.getDrawable(this, R.drawable.ic_error_outline_white_18dp);
        textProfileError.setCompoundDrawablesWithIntrinsicBounds(null, null, new AccentedDrawable(rect), null);
    }

    /**
     * The profile is incomplete when there is no seller, when the location description,
     * description or title is null or empty, or when the image URL or location is null. For
     * example, a seller just made by saveSeller has a title but no description, so this returns
     * true.
     */
    private boolean isError() {
        return seller == null ||
                seller.getLocationDescription() == null
                || seller.getLocationDescription().equals("") ||
                seller.getDescription() == null ||
                seller.getDescription().equals("") ||
                seller.getTitle() == null ||
                seller.getTitle().equals("") ||
                seller.getImageUrl() == null ||
                seller.getLocation() == null;
    }

    /**
     * Applies the active or inactive tint to all five icons and labels. Click listeners are
     * attached only for sellers, so rows never set up here stay inert.
     */
    private void reactivateIcons() {
        activateIcon(isSeller(), iconProfile, iconBilling, iconTools, iconStats, iconNews);
        activateText(isSeller(), textProfile, textBilling, textTools, textStats, textNews);
        if (isSeller()) {
            rowProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!disabled) {
                        disabled = true;
                        openOwnProfile();
                    }
                }
            });
            rowNews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!disabled) {
                        disabled = true;
                        openOwnNews();
                    }
                }
            });

            rowStats.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!disabled) {
                        disabled = true;
                        openOwnStats();
                    }
                }
            });
            rowBilling.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!disabled) {
                        disabled = true;
                        openOwnBilling();
                    }
                }
            });
            rowTools.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!disabled) {
                        disabled = true;
                        openOwnTools();
                    }
                }
            });
        }
    }

    /**
     * Each opener launches its screen with a fade and releases the click lock straight away, so
     * the row responds again when the user returns.
     */
    private void openOwnProfile() {
        Intent intentProfile = new Intent(this, SellersOwnProfileActivity.class);
        startActivity(intentProfile);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        disabled = false;
    }

    private void openOwnNews() {
        Intent intentNews = new Intent(this, SellersNewsActivity.class);
        startActivity(intentNews);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        disabled = false;
    }

    private void openOwnStats() {
        Intent intentStats = new Intent(this, StatisticsActivity.class);
        startActivity(intentStats);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        disabled = false;
    }

    private void openOwnBilling() {
        Intent intentBilling = new Intent(this, SellerBillingActivity.class);
        startActivity(intentBilling);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        disabled = false;
    }

    private void openOwnTools() {
        Intent intentTools = new Intent(this, SellersToolsActivity.class);
        startActivity(intentTools);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        disabled = false;
    }

    /**
     * Chooses one of two MULTIPLY tint colors depending on seller status.
     */
    private void activateIcon(boolean isSeller, ImageView... views) {
        for (ImageView iconView: views) {
            if (isSeller) {
                iconView.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
            } else {
                iconView.setColorFilter(Color.parseColor("#42000000"), PorterDuff.Mode.MULTIPLY);
            }
        }

    }

    /**
     * Sellers get the primary_text color and everyone else gets inactive_icons.
     */
    private void activateText(boolean isSeller, TextView... views) {
        for (TextView view: views) {
            if (isSeller) {
                view.setTextColor(ContextCompat.getColor(this, R.color.primary_text));
            } else {
                view.setTextColor(ContextCompat.getColor(this, R.color.inactive_icons));
            }
        }
    }

    private boolean checkInternetAccess() {
        return AppFacade.getInstance().isInternet();
    }

    /**
     * Otto bus handler, which passes the event's shown flag to reLockDrawer.
     */
    @Subscribe
    public void on(LessonVisibilityEvent event) {
        reLockDrawer(event.isShown());
    }
}
