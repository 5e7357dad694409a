/*
 * Displays one tutorial page: a title, a description and an image chosen by an integer lesson
 * type. newInstance stores the type in the argument bundle, onCreate reads it back and passes it
 * to init, which calls one of the initLesson methods to fill the title, description and imageRes
 * fields from string and drawable resources. onCreateView then inflates tip_fragment and copies
 * those three fields into its views. init therefore has to run before the view is built, which the
 * fragment lifecycle ensures by calling onCreate first.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valronix.fastore.common.Utils;

public class TipFragment extends Fragment {

    private static final String ARG_LESSON_TYPE = "lesson_type";

    /**
     * Filled by one of the initLesson methods during onCreate; they stay null, null and 0 when no
     * arguments were given or the type matches no case.
     */
    private String title;
    private String description;
    private int imageRes;

    /**
     * Empty public constructor so the framework can recreate the fragment; the lesson type travels
     * in the arguments instead of constructor parameters.
     */
    public TipFragment() {
    }

    /**
     * Use this rather than the constructor: the type goes into the arguments bundle, which
     * survives recreation, rather than into a field.
     */
    public static TipFragment newInstance(int type) {
        TipFragment result = new TipFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LESSON_TYPE, type);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Missing arguments or a missing key leave the fields at their defaults; because
        // containsKey is checked first, the getInt fallback is never used.
        if (args != null) {
            if (args.containsKey(ARG_LESSON_TYPE)) {
                init(args.getInt(ARG_LESSON_TYPE, 501));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tip_fragment, container, false);

        TextView titleTextView = Utils.findView(view, R.id.app_learning_title);
        TextView descriptionTextView = Utils.findView(view, R.id.app_learning_description);
        ImageView image = Utils.findView(view, R.id.app_learning_image);

        // These read the fields set in onCreate, which the lifecycle calls before onCreateView, so
        // the values are already loaded here.
        titleTextView.setText(title);
        descriptionTextView.setText(description);

        image.setImageResource(imageRes);

        return view;
    }

    // Maps a lesson type code to its title, description and image
    private void init(int type) {
        // Codes are grouped by their first three digits, one run per lesson series: 501x panel,
        // 502x profile, 503x news, 504x tools, 505x billing, with the last digit picking the page
        // inside the series. Any other value, such as 5016, falls to default and sets nothing.
        switch (type) {
            case 5011:
                initLessonPanelProfile();
                break;
            case 5012:
                initLessonPanelNews();
                break;
            case 5013:
                initLessonPanelStats();
                break;
            case 5014:
                initLessonPanelBilling();
                break;
            case 5015:
                initLessonPanelTools();
                break;
            case 5021:
                initLessonProfileMain();
                break;
            case 5022:
                initLessonProfileEdit();
                break;
            case 5023:
                initLessonProfileEditLocation();
                break;
            case 5031:
                initLessonNewsList();
                break;
            case 5032:
                initLessonNewsEdit();
                break;
            case 5033:
                initLessonNewsEditDate();
                break;
            case 5041:
                initLessonToolsFirstPage();
                break;
            case 5042:
                initLessonToolsSecondPage();
                break;
            case 5051:
                initLessonBillingFirstPage();
                break;
            case 5052:
                initLessonBillingSecondPage();
                break;
            default:
                break;
        }
    }

    /**
     * getString needs the fragment attached to a context, which holds during onCreate where init
     * calls these methods.
     */
    private void initLessonPanelNews() {
        // Each initLesson method sets all three fields together, so the text and image always come
        // from the same lesson.
        title = getString(R.string.lesson_panel_news_title);
        description = getString(R.string.lesson_panel_news_description);
        imageRes = R.drawable.news;
    }

    private void initLessonPanelProfile() {
        title = getString(R.string.lesson_panel_profile_title);
        description = getString(R.string.lesson_panel_profile_description);
        imageRes = R.drawable.profile;
    }

    private void initLessonPanelStats() {
        title = getString(R.string.lesson_panel_stats_title);
        description = getString(R.string.lesson_panel_stats_description);
        imageRes = R.drawable.stats;
    }

    private void initLessonPanelBilling() {
        title = getString(R.string.lesson_panel_billing_title);
        description = getString(R.string.lesson_panel_billing_description);
        imageRes = R.drawable.billing;
    }

    private void initLessonPanelTools() {
        title = getString(R.string.lesson_panel_tools_title);
        description = getString(R.string.lesson_panel_tools_description);
        imageRes = R.drawable.tools;
    }

    /**
     * Profile series: the main, edit and edit-location pages use matching lesson_sellers_profile
     * strings and profile_* images.
     */
    private void initLessonProfileMain() {
        title = getString(R.string.lesson_sellers_profile_title);
        description = getString(R.string.lesson_sellers_profile_description);
        imageRes = R.drawable.profile_main;
    }

    private void initLessonProfileEdit() {
        title = getString(R.string.lesson_sellers_profile_edit_title);
        description = getString(R.string.lesson_sellers_profile_edit_description);
        imageRes = R.drawable.profile_edit;
    }

    private void initLessonProfileEditLocation() {
        title = getString(R.string.lesson_sellers_profile_edit_location_title);
        description = getString(R.string.lesson_sellers_profile_edit_location_description);
        imageRes = R.drawable.profile_edit_location;
    }

    /**
     * News series: list, edit and edit-date pages, each with its own news_* image.
     */
    private void initLessonNewsList() {
        title = getString(R.string.lesson_news_list_title);
        description = getString(R.string.lesson_news_list_description);
        imageRes = R.drawable.news_list;
    }

    private void initLessonNewsEdit() {
        title = getString(R.string.lesson_news_edit_title);
        description = getString(R.string.lesson_news_edit_description);
        imageRes = R.drawable.news_edit;
    }

    private void initLessonNewsEditDate() {
        title = getString(R.string.lesson_news_edit_date_title);
        description = getString(R.string.lesson_news_edit_date_description);
        imageRes = R.drawable.news_edit_date;
    }

    /**
     * Tools pages use the tools_social image for page one and tools_invite for page two.
     */
    private void initLessonToolsFirstPage() {
        title = getString(R.string.lesson_tools_page1_title);
        description = getString(R.string.lesson_tools_page1_description);
        imageRes = R.drawable.tools_social;
    }

    private void initLessonToolsSecondPage() {
        title = getString(R.string.lesson_tools_page2_title);
        description = getString(R.string.lesson_tools_page2_description);
        imageRes = R.drawable.tools_invite;
    }

    /**
     * Billing pages show profile_billing drawables, recharge for the first page and debit for the
     * second.
     */
    private void initLessonBillingFirstPage() {
        title = getString(R.string.lesson_billing_page1_title);
        description = getString(R.string.lesson_billing_page1_description);
        imageRes = R.drawable.profile_billing_recharge;
    }

    private void initLessonBillingSecondPage() {
        title = getString(R.string.lesson_billing_page2_title);
        description = getString(R.string.lesson_billing_page2_description);
        imageRes = R.drawable.profile_billing_debit;
    }
}
