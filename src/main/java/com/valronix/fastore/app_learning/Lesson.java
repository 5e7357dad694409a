package com.valronix.fastore.app_learning;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valronix.fastore.AppFacade;
import com.valronix.fastore.R;
import com.valronix.fastore.TipFragment;
import com.valronix.fastore.adapters.TabPagerAdapter;
import com.valronix.fastore.events.LessonVisibilityEvent;

import static com.valronix.fastore.common.Utils.findView;

/**
 * A slideshow of tip pages shown over the whole activity. The overlay (layout lesson_overlay) is
 * taken from the activity when its layout includes it, otherwise added to the content view. Each
 * page is a TipFragment for one page code (lesson number * 10 + page).
 */
public abstract class Lesson {

    private static final String TAG = "Lesson";

    private AppCompatActivity activity;
    private View overlay;
    private ViewPager pager;
    private Button next;
    private Button close;
    private boolean shown;

    public Lesson(AppCompatActivity activity) {
        this.activity = activity;
    }

    // The TipFragment codes of the pages, in order
    protected abstract int[] getPageCodes();

    public void show() {
        // A lesson kept from an activity that is gone has no screen to show on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return;
        }
        if (overlay == null) {
            init();
        }
        pager.setCurrentItem(0, false);
        updateButtons(0);
        overlay.setVisibility(View.VISIBLE);
        shown = true;
        // Posted on, so that a screen showing its lesson from onCreate hears it once it registers
        // with the bus in onResume
        overlay.post(new Runnable() {
            @Override
            public void run() {
                AppFacade.getInstance().getBus().post(new LessonVisibilityEvent(shown));
            }
        });
    }

    public void hide() {
        overlay.setVisibility(View.GONE);
        shown = false;
        AppFacade.getInstance().getBus().post(new LessonVisibilityEvent(false));
    }

    public boolean isShown() {
        return shown;
    }

    private void init() {
        overlay = activity.findViewById(R.id.lesson_overlay);
        if (overlay == null) {
            ViewGroup content = findView(activity, android.R.id.content);
            overlay = LayoutInflater.from(activity).inflate(R.layout.lesson_overlay, content, false);
            content.addView(overlay);
        }
        pager = findView(overlay, R.id.lesson_overlay_pager);
        next = findView(overlay, R.id.lesson_overlay_next);
        close = findView(overlay, R.id.lesson_overlay_close);

        TabPagerAdapter adapter = new TabPagerAdapter(activity.getSupportFragmentManager());
        for (int code : getPageCodes()) {
            adapter.addFragment(TipFragment.newInstance(code), "");
        }
        pager.setAdapter(adapter);
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = pager.getCurrentItem();
                if (isLastPage(position)) {
                    hide();
                } else {
                    pager.setCurrentItem(position + 1);
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    // On the last page "next" becomes "got it" and closes the lesson
    private void updateButtons(int position) {
        if (isLastPage(position)) {
            next.setText(R.string.lesson_overlay_got_it);
            close.setVisibility(View.INVISIBLE);
        } else {
            next.setText(R.string.lesson_overlay_next);
            close.setVisibility(View.VISIBLE);
        }
    }

    private boolean isLastPage(int position) {
        return position == getPageCodes().length - 1;
    }
}
