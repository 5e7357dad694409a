/*
 * Shows a seller's statistics screen: total feed views and subscribers, plus two ranked lists, one
 * of towns and one of products, each with a count. onCreate binds the views, shows the progress
 * view and calls loadData, which fetches Statistics for the current seller asynchronously. On
 * success the totals are shown at once, town place ids are resolved to names through
 * LocationHelper before rendering, and products are sorted by count. Both lists go through
 * initListStatistics, which hides the progress view and adds one shaded row per entry. On a null
 * result or an error both totals show "0" and a snackbar reports the failure.
 */
package com.valronix.fastore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.models.Statistics;
import com.valronix.fastore.models.Town;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class StatisticsActivity extends BaseActivity {

    public static final String TAG = "StatisticsActivity";

    /**
     * Content that showProgress swaps with the progress view, fading one out while the other fades
     * in.
     */
    private RelativeLayout statisticsWrapper;
    private TextView feedViews;
    private TextView subscribers;

    /**
     * Taken from AppFacade in onCreate; its id keys the statistics request.
     */
    private Seller seller;

    private View progress;

    /**
     * city_container and tag_container receive the inflated rows, while city_data and tags_data
     * are only shown or hidden as a whole by initListStatistics.
     */
    private LinearLayout statCityContainer;
    private LinearLayout statTagContainer;
    private LinearLayout cityData;
    private LinearLayout tagData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);

        // Runs before getInstance below, which reads the current seller.
        AppFacade.initialize(this);

        seller = AppFacade.getInstance().getCurrentSeller();

        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progress = Utils.findView(this, R.id.load_progress);

        statisticsWrapper = Utils.findView(this, R.id.statistics_wrapper);
        feedViews = Utils.findView(this, R.id.feed_views);
        subscribers = Utils.findView(this, R.id.feed_subscribers);

        // coordinatorLayout is not declared in this class, so it is inherited from BaseActivity;
        // here it is given the snackbar_position view.
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);

        statCityContainer = Utils.findView(this, R.id.city_container);
        statTagContainer = Utils.findView(this, R.id.tag_container);

        cityData = Utils.findView(this, R.id.city_data);
        tagData = Utils.findView(this, R.id.tags_data);

        // Every view field must be bound before this point, because showProgress and the load
        // callbacks use them.
        showProgress(true);
        loadData();
    }

    private void loadData() {
        // With no seller id the request is skipped entirely, so nothing later changes the progress
        // view or the totals.
        if (seller.getId() == null || seller.getId().isEmpty()) {
            return;
        }

        Statistics.getStatictics(seller.getId(), new Callback<Statistics, AppError>() {
            @Override
            public void onCompleted(Statistics result) {
                // A null result is handled like an error: zero totals, progress hidden, snackbar
                // shown.
                if (result != null) {
                    String feedViewsString = String.valueOf(result.getFeedViews());
                    String subscribersString = String.valueOf(result.getSubscribers());
                    showStats(feedViewsString, subscribersString);

                    // Both lists hide the progress view when they render; the town list does so
                    // only after its asynchronous name lookup completes.
                    showCity(result.getTowns());
                    showProducts(result.getProducts());
                } else {
                    showStats("0", "0");
                    showProgress(false);
                    showLongSnack(R.string.error_load_stats);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);

                showStats("0", "0");

                showLongSnack(R.string.error_load_stats);
                showProgress(false);
            }
        });

    }

    /**
     * Visibility is set at once and again when each fade ends, so the final state holds whatever
     * the animation does; with show=true the wrapper becomes GONE and fades to alpha 0 while
     * progress becomes VISIBLE and fades to 1.
     */
    private void showProgress(final boolean show) {
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        statisticsWrapper.setVisibility(show ? View.GONE : View.VISIBLE);
        statisticsWrapper.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        statisticsWrapper.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progress.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void showStats(String feedViewsString, String subscribersString) {
        feedViews.setText(feedViewsString);
        // fadeInAnimation is an inherited field; the same instance is started on both text views.
        feedViews.startAnimation(fadeInAnimation);

        subscribers.setText(subscribersString);
        subscribers.startAnimation(fadeInAnimation);
    }

    private void showCity(List<Town> list) {
        // Turns town place ids into display names, keeping the map's insertion order as the row
        // order; on failure the error is logged and shown, and the town rows are never added.
        LocationHelper.getInstance().placeIdToName(list, new Callback<LinkedHashMap<String, Integer>, AppError>() {
            @Override
            public void onCompleted(LinkedHashMap<String, Integer> result) {
                initListStatistics(result, statCityContainer, cityData);
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                showLongSnack(R.string.error_load_stats);
            }
        });
    }

    private void showProducts(List<Product> list) {
        // Sorts in place, largest count first: comparing lhs=3 with rhs=7 returns 7-3=4, which is
        // positive, so 7 is placed before 3.
        Collections.sort(list, new Comparator<Product>() {
            @Override
            public int compare(Product lhs, Product rhs) {
                return rhs.getCount() - lhs.getCount();
            }
        });

        // LinkedHashMap keeps the sorted order for the rows; a repeated product name keeps its
        // first position but takes the later count.
        LinkedHashMap<String, Integer> productsMap = new LinkedHashMap<>(list.size());

        for (Product product : list) {
            productsMap.put(product.getName(), product.getCount());
        }

        initListStatistics(productsMap, statTagContainer, tagData);
    }

    private void initListStatistics(LinkedHashMap<String, Integer> list, LinearLayout container, LinearLayout data) {
        // Called once per list, so the progress view is hidden by whichever list renders first.
        showProgress(false);
        if (list != null && list.size() != 0) {
            // Each following row's accent background is 0.15 more transparent than the one before
            // it.
            double colorAlpha = 1;

            for (Map.Entry<String, Integer> item : list.entrySet()) {
                initListItem(container, colorAlpha, item);
                colorAlpha -= 0.15;
            }

            data.setVisibility(View.VISIBLE);
            data.startAnimation(fadeInAnimation);
        } else {
            data.setVisibility(View.GONE);
        }
    }

    private void initListItem(LinearLayout container, double colorAlpha, Map.Entry<String, Integer> entry) {

        View statRow = getLayoutInflater().inflate(R.layout.stat_row, container, false);
        TextView nameValue = Utils.findView(statRow, R.id.row_name);
        TextView numberValue = Utils.findView(statRow, R.id.number_value);
        RelativeLayout backColor = Utils.findView(statRow, R.id.number_background);

        backColor.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
        // Converts the 0..1 fraction to the 0..255 alpha range, clamping negatives to 0: row 1
        // gets 255, row 2 gets (int)(0.85*255)=216, and from row 8 on the fraction is below zero,
        // so the background is fully transparent.
        int currentAlpha = (int) (colorAlpha >= 0 ? (colorAlpha * 255) : 0);
        backColor.getBackground().setAlpha(currentAlpha);

        nameValue.setText(entry.getKey());
        // Counts are formatted with the default locale's grouping, for example 12345 becomes
        // 12,345 in a US locale.
        numberValue.setText(NumberFormat.getInstance().format(entry.getValue()));

        container.addView(statRow);
    }
}
