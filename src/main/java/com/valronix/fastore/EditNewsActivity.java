/*
 * Screen where a seller writes a news post, tags it with product names, can schedule it, pin it
 * and attach an image, for a new post, an edit or a copy. onCreate reads the intent extras and
 * binds the views. When a news id is given, loadNews fills the form. Saving runs from
 * onOptionsItemSelected through saveAction, submitForm and validateNewsData into createNews.
 * createNews chains an optional image upload, the feed save and an optional seller save, and on
 * success successSaving returns to the seller news list with the saved feed as JSON. The inherited
 * disabled flag blocks double taps: handlers set it before acting and clear it when done, and
 * calendarPost holds the scheduled time shared by the pickers, validation and createNews.
 */
package com.valronix.fastore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.valronix.fastore.adapters.AutoCompleteProductAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.DisabledDrawable;
import com.valronix.fastore.decor.PressedEffectStateListDrawable;
import com.valronix.fastore.models.Feed;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.network.AmazonHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class EditNewsActivity extends EditParentActivity {
    /**
     * Set from the fromSellersNews extra; decides whether successSaving navigates up to the parent
     * or starts a new SellersNewsActivity.
     */
    private boolean fromSellersNewsActivity;

    private TextInputLayout layoutNewsText;
    private EditText newsText;
    private TextInputLayout layoutNewsProductTag;
    private MultiAutoCompleteTextView newsProductTag;
    private EditText newsPostDate;
    private EditText newsPostTime;
    private CheckBox delay;
    private RelativeLayout focus;
    private TextView subtitleDate;
    /**
     * Scheduled publish time, changed in place by the date and time pickers. setDate replaces it
     * with a copy of the current time or of the loaded feed's publish time. createNews reads it
     * only while delay is checked.
     */
    private Calendar calendarPost = new GregorianCalendar(TimeZone.getDefault());
    private TextView errorSellerImage;
    private SwitchCompat pinned;
    private AutoCompleteProductAdapter autoCompleteProductAdapter;
    /**
     * Suggestion list for the tag field; searchProducts replaces this reference with each search
     * result.
     */
    private List<Product> autocompleteList;

    private ScrollView fieldsContainer;
    private View progress;
    private View bottomMargin;

    private Menu menu;
    private Seller seller;
    /**
     * Null until loadNews fetches a post or createNews builds one; after a save it holds the Feed
     * returned by the save.
     */
    private Feed feed;
    /**
     * Tags parsed from the tag field at save time, used to extend the seller's product list and
     * attached again to the feed in successSaving.
     */
    private List<Product> products;
    /**
     * True when the loaded post was the seller's pinned feed before editing; loadNews clears it
     * for copies.
     */
    private boolean wasPinned;
    private boolean isPinned;
    /**
     * Becomes true on any change of the pinned switch, including a setChecked call in loadNews
     * that changes its state.
     */
    private boolean changedPin;
    /**
     * Seller's pinned feed id as read in onCreate; sellerSetPinnedStatus restores it when this
     * post is neither pinned now nor was pinned before.
     */
    private String currentPinnedId;
    /**
     * Set during the save when a tag is added that the seller's product list did not contain yet.
     */
    private boolean changedProducts;

    /**
     * Chooses the addedNews or updatedNews extra in successSaving; it ends up false only for a
     * loaded post that is edited rather than copied.
     */
    private boolean newFeed = true;
    private boolean isCopy;
    private boolean isEdit;
    /**
     * Id from the news_id extra. Non-null means an existing post is loaded, and backAction then
     * leaves without the discard prompt.
     */
    private String newsId = null;

    private static final String TAG = "EditNews";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before any getInstance call below, such as reading the current seller.
        AppFacade.initialize(this);
        setContentView(R.layout.activity_edit_news);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (getIntent().getExtras().containsKey("news_id")) {
                newsId = getIntent().getExtras().getString("news_id");
                // An edit is assumed here; the copy_feed extra below can turn the same id into a
                // copy.
                isEdit = true;
            }
            if (extras.containsKey("copy_feed")) {
                isCopy = extras.getBoolean("copy_feed");
            }
            if (extras.containsKey("fromSellersNews")) {
                fromSellersNewsActivity = extras.getBoolean("fromSellersNews");
            }
        }
        seller = AppFacade.getInstance().getCurrentSeller();
        // Pin state is remembered before any edit so sellerSetPinnedStatus can put it back.
        currentPinnedId = seller.getPinnedFeed();
        // Init
        type = 1;
        autocompleteList = new ArrayList<>();

        // Toolbar
        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // Back and title Toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
            actionBar.setTitle(R.string.activity_seller_news_edit);
        }

        layoutNewsText = Utils.findView(this, R.id.input_layout_news_text);
        layoutNewsProductTag = Utils.findView(this, R.id.input_layout_news_tag);
        newsText = Utils.findView(this, R.id.news_text);
        newsPostDate = Utils.findView(this, R.id.news_date_post);
        newsPostTime = Utils.findView(this, R.id.news_time_post);
        newsProductTag = Utils.findView(this, R.id.news_tag);
        subtitleDate = Utils.findView(this, R.id.subtitle_post_date);
        progress = Utils.findView(this, R.id.load_progress);
        errorSellerImage = Utils.findView(this, R.id.error_picture);
        bottomMargin = Utils.findView(this, R.id.bottom_margin2);
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
        fieldsContainer = Utils.findView(this, R.id.fields_container);
        focus = Utils.findView(this, R.id.grand_focus);
        addPhotoClick = Utils.findView(this, R.id.add_photo_click);
        addPhoto = Utils.findView(this, R.id.add_photo);
        delay = Utils.findView(this, R.id.check_delay);
        pinned = Utils.findView(this, R.id.pinned_switch);
        dropPhoto = Utils.findView(this, R.id.drop_photo);

        // setDate runs here while feed is still null, so it only seeds calendarPost and wires the
        // pickers for a new post; for an existing post it does nothing now and runs again from
        // loadNews once feed is set.
        addTagsToAutoComplete();
        setAddPhoto();
        setDate();
        // The switch only records state here; the seller's pinnedFeed is written during
        // createNews.
        pinned.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPinned = isChecked;
                changedPin = true;
            }
        });
        // Removing the picture clears imageSave, so createNews skips the upload and saves the post
        // with no image, and the image check in validateNewsData passes.
        dropPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    setDefaultAddPhoto();
                    imageSave = null;
                }
            }
        });

        // One watcher class serves both fields; it dispatches on the view id it was given.
        newsText.addTextChangedListener(new EditNewsActivity.MyTextWatcher(newsText));
        autoCompleteProductAdapter = new AutoCompleteProductAdapter(this, autocompleteList, R.layout.list_item_product);
        newsProductTag.setAdapter(autoCompleteProductAdapter);
        // Completion replaces only the token after the last comma, the same splitting used by
        // getProductsFromString and MyTextWatcher.
        newsProductTag.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        newsProductTag.addTextChangedListener(new EditNewsActivity.MyTextWatcher(newsProductTag));

        // With an id the post is an edit or a copy; the form stays behind the progress view until
        // loadNews finishes.
        if (newsId != null) {
            assert actionBar != null;
            if (isCopy) {
                actionBar.setTitle(R.string.activity_seller_news_edit_copy);
            } else {
                actionBar.setTitle(R.string.activity_seller_news_edit_edit);
            }
            showProgress(true);
            loadNews();
        } else {
            showProgress(false);
        }
        // Tips are shown only the first time AppFacade reports this activity as opened.
        if (AppFacade.getInstance().isFirstOpenActivity(getLocalClassName())) {
            TipHelper.initialize(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus register
        AppFacade.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered only while resumed, pairing with the register call in onResume.
        AppFacade.getInstance().getBus().unregister(this);
    }

    /**
     * Sets the seller's pinnedFeed from the switch: on pins this post; off after this post was
     * pinned unpins it; off otherwise restores the id seen at start. E.g. seller has post A
     * pinned, user edits B and leaves the switch off: pinnedFeed stays A. It runs after the feed
     * save, so feed.getId() is the saved id.
     */
    private void sellerSetPinnedStatus() {
        if (isPinned) {
            seller.setPinnedFeed(feed.getId());
        } else {
            if (wasPinned) {
                seller.setPinnedFeed(null);
            } else {
                seller.setPinnedFeed(currentPinnedId);
            }
        }
    }

    /**
     * Builds or updates feed from the form, then runs four chained steps, each receiving the
     * callback of the step after it: upload the image if any, save the feed with the image URL,
     * update the seller's pin and products, store the returned seller. Any error goes straight to
     * the final done handler, which re-enables taps and reports it.
     */
    private void createNews() {
        if (feed == null) {
            feed = new Feed();
            newFeed = true;
            feed.setAuthor(seller);
        } else {
            // A copy already had its id cleared in loadNews, so saving it creates a new post.
            if (isCopy) {
                newFeed = true;
            } else if (isEdit) {
                newFeed = false;
            }
        }
        // Delay on uses the chosen time. Delay off keeps an existing publish time or stamps the
        // current time. Unticking delay nulls the feed's publish time in setDate's listener, so an
        // edited post then also gets the current time.
        if (delay.isChecked()) {
            feed.setPublishAt(calendarPost.getTime());
        } else if (feed.getPublishAt() == null) {
            feed.setPublishAt(new GregorianCalendar(TimeZone.getDefault()).getTime());
        }
        // Tags are parsed once here and kept in products for the later steps.
        products = getProductsFromString(newsProductTag.getText().toString());
        feed.setProducts(products);
        feed.setDescription(newsText.getText().toString());

        new Chainer().when(new Chain<Runnable, Callback<String, AppError>>() {
                               @Override
                               public Runnable execute(final Callback<String, AppError> next, Chain.Done done) {
                                   return new Runnable() {
                                       @Override
                                       public void run() {
                                           // With no picture a null URL is passed on, and the next
                                           // step writes that null into the feed.
                                           if (imageSave != null) {
                                               AmazonHelper.uploadImage(getApplicationContext(), imageSave, next);
                                           } else {
                                               next.onCompleted(null);
                                           }
                                       }
                                   };
                               }
                           }
        ).then(new Chain<Callback<String, AppError>, Callback<Feed, AppError>>() {
            @Override
            public Callback<String, AppError> execute(final Callback<Feed, AppError> next, final Chain.Done done) {
                return new Callback<String, AppError>() {
                    @Override
                    public void onCompleted(String result) {
                        // result is the uploaded image URL, or null when no picture was chosen.
                        feed.setImageUrl(result);
                        feed.clearCache(EditNewsActivity.this);
                        feed.save(next);
                    }

                    @Override
                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).then(new Chain<Callback<Feed, AppError>, Callback<Seller, AppError>>() {
            @Override
            public Callback<Feed, AppError> execute(final Callback<Seller, AppError> next, final Chain.Done done) {
                return new Callback<Feed, AppError>() {
                    public void onCompleted(Feed result) {
                        // Continue with the saved copy, then put the local bitmap back on it, or
                        // clear both bitmap and URL when there is no picture.
                        feed = result;
                        if (imageSave != null) {
                            feed.setImage(imageSave);
                        } else {
                            feed.setImage(null);
                            feed.setImageUrl(null);
                        }
                        // Tags the seller lacks, by contains and so by Product.equals, are
                        // appended to the seller's list and mark changedProducts.
                        List<Product> sellersProducts = seller.getProducts();
                        sellerSetPinnedStatus();
                        for (Product product : products) {
                            if (!sellersProducts.contains(product)) {
                                sellersProducts.add(product);
                                changedProducts = true;
                            }
                        }
                        // Picks the write: the whole seller when pin and products changed, only
                        // the pinnedFeed field when just the pin changed, the whole seller with
                        // its product list when just products changed, otherwise no request and a
                        // null result.
                        if (changedPin && changedProducts) {
                            seller.save(next);
                        } else if (changedPin) {
                            seller.saveField("pinnedFeed", seller.getPinnedFeed(), next);
                        } else if (changedProducts) {
                            seller.setProducts(sellersProducts);
                            seller.save(next);
                        } else {
                            next.onCompleted(null);
                        }
                    }

                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).then(new Chain<Callback<Seller, AppError>, Chain.Done>() {
            @Override
            public Callback<Seller, AppError> execute(final Chain.Done next, final Chain.Done done) {
                return new Callback<Seller, AppError>() {
                    @Override
                    public void onCompleted(Seller result) {
                        // Null means no seller write happened, so the stored current seller is
                        // left as is.
                        if (result != null) {
                            seller = result;
                            AppFacade.getInstance().setCurrentSeller(seller);
                        }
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
                // Taps are re-enabled whether the save succeeded or failed.
                disabled = false;
                if (throwable != null) {
                    Log.w(TAG, throwable);
                    if (throwable instanceof AppError) {
                        // An AppError carries its own message resource; any other throwable shows
                        // the generic unknown error.
                        failedSaving(((AppError) throwable).getErrorMessageCode());
                    } else {
                        failedSaving(R.string.unknown_error);
                    }
                } else {
                    successSaving();
                }
            }
        });
    }

    /**
     * Reverses what submitForm did: re-enables Save, shows the form again and reports the message
     * in a snackbar.
     */
    private void failedSaving(int messageId) {
        menu.findItem(R.id.action_save).setEnabled(true);
        showProgress(false);
        showLongSnack(messageId);
    }

    /**
     * Author and tags are attached again to the saved feed before Gson serialises it, so the
     * receiving screen gets them. Coming from the seller news list it navigates up with the
     * extras; otherwise it starts that list anew with a fade and finishes this screen.
     */
    private void successSaving() {
        feed.setAuthor(seller);
        feed.setProducts(products);
        if (fromSellersNewsActivity) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.putExtra("shareSocial", new Gson().toJson(feed));
            upIntent.putExtra("photoName", photoFileName);
            if (newFeed) {
                upIntent.putExtra("addedNews", true);
            } else {
                upIntent.putExtra("updatedNews", true);
            }
            NavUtils.navigateUpTo(this, upIntent);
        } else {
            Intent intentNews = new Intent(this, SellersNewsActivity.class);
            intentNews.putExtra("shareSocial", new Gson().toJson(feed));
            intentNews.putExtra("photoName", photoFileName);
            if (newFeed) {
                intentNews.putExtra("addedNews", true);
            } else {
                intentNews.putExtra("updatedNews", true);
            }
            startActivity(intentNews);
            overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        // The menu kept above lets submitForm and failedSaving toggle the Save item.
        getMenuInflater().inflate(R.menu.menu_edit_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Home and Save share the disabled guard; a tap while busy returns false, so the item
        // counts as not handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!disabled) {
                    disabled = true;
                    backAction();
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.action_save:
                if (!disabled) {
                    disabled = true;
                    saveAction();
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * For a new post with any text or tags the user is asked before discarding; an empty form or
     * an existing post leaves at once. disabled is reset right away because the dialog's buttons
     * need no guard.
     */
    private void backAction() {
        if (newsId == null) {
            // checkUnsavedData is true when both fields are blank, meaning there is nothing to
            // lose.
            if (checkUnsavedData()) {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                NavUtils.navigateUpTo(this, upIntent);
            } else {
                confirmAlertDialog();
            }
        } else {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            NavUtils.navigateUpTo(this, upIntent);
        }
        disabled = false;
    }

    private void saveAction() {
        // Focus moves to the neutral grand_focus view and the keyboard closes before validation,
        // which may then focus an invalid field and show the keyboard again.
        focus.requestFocus();
        hideKeyboard(this);
        submitForm();
    }

    // Init
    private void setAddPhoto() {
        addPhoto.setImageResource(R.drawable.ic_add_a_photo_black_36dp);
        addPhoto.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY); // bk 54%
        addPhotoClick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!disabled) {
                    disabled = true;
                    onBottomSheet();
                }
            }
        });
    }

    /**
     * Both fields start disabled with greyed arrows and unlock only while delay is checked.
     * Listeners are wired only once a start time is known: for a new post, or after loadNews sets
     * feed, taking the feed's publish time when it has one and the current time otherwise.
     */
    private void setDate() {
        final Drawable dropDownArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_drop_down_black_24dp);

        newsPostDate.setCompoundDrawablesWithIntrinsicBounds(null, null, new DisabledDrawable(dropDownArrow), null);
        newsPostTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new DisabledDrawable(dropDownArrow), null);
        newsPostDate.setEnabled(false);
        newsPostTime.setEnabled(false);

        if (newsId == null || feed != null) {
            Calendar calendarCurrent = new GregorianCalendar(TimeZone.getDefault());
            calendarCurrent.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
            if (feed != null && feed.getPublishAt() != null) {
                calendarCurrent.setTimeInMillis(feed.getPublishAt().getTime());
            }
            // calendarPost becomes a separate copy, which the pickers then change in place.
            calendarPost = (Calendar) calendarCurrent.clone();
            updateDateView(newsPostDate, calendarPost, 1);
            updateDateView(newsPostTime, calendarPost, 0);

            newsPostDate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!disabled) {
                        disabled = true;
                        showDateDialog(newsPostDate, calendarPost);
                    }
                }
            });
            newsPostTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!disabled) {
                        disabled = true;
                        showTimeDialog(newsPostTime, calendarPost);
                    }
                }
            });
            delay.setText(R.string.checkbox_delay);
            // Checking enables the fields with pressed-state arrows and rechecks the date.
            // Unchecking clears any publish time on feed, so createNews stamps the current time,
            // and resets the subtitle.
            delay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        newsPostDate.setEnabled(true);
                        newsPostTime.setEnabled(true);
                        newsPostDate.setCompoundDrawablesWithIntrinsicBounds(null, null, new PressedEffectStateListDrawable(dropDownArrow), null);
                        newsPostTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new PressedEffectStateListDrawable(dropDownArrow), null);
                        validateNewsData(3);
                    } else {
                        if (feed != null) {
                            feed.setPublishAt(null);
                        }
                        newsPostDate.setEnabled(false);
                        newsPostTime.setEnabled(false);
                        newsPostDate.setCompoundDrawablesWithIntrinsicBounds(null, null, new DisabledDrawable(dropDownArrow), null);
                        newsPostTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new DisabledDrawable(dropDownArrow), null);
                        subtitleDate.setTextColor(ContextCompat.getColor(EditNewsActivity.this, R.color.secondary_text));
                        subtitleDate.setText(R.string.subtitle_post_date);
                    }
                }
            });
        }
    }

    /**
     * type 1 writes the long localised date, any other value the short time. The date check reruns
     * because both fields share one calendar.
     */
    private void updateDateView(EditText view, Calendar date, int type) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (type == 1) {
            view.setText(dateFormat.format(date.getTime()));
        } else {
            view.setText(timeFormat.format(date.getTime()));
        }
        validateNewsData(3);
    }

    /**
     * The listener changes the passed Calendar in place, so calendarPost keeps the chosen day with
     * its previous hour and minute. disabled is cleared as soon as the dialog is shown, not when
     * it closes.
     */
    private void showDateDialog(final EditText editField, final Calendar date) {
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                date.set(Calendar.YEAR, year);
                // monthOfYear from the picker is zero-based like Calendar.MONTH, so it is stored
                // unchanged.
                date.set(Calendar.MONTH, monthOfYear);
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateView(editField, date, 1);
            }
        };

        new DatePickerDialog(this, dateSetListener,
                date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
        disabled = false;
    }

    private void showTimeDialog(final EditText editField, final Calendar date) {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                date.set(Calendar.MINUTE, minute);
                updateDateView(editField, date, 0);
            }
        };

        // The final argument shows the picker in 24-hour mode; the picker starts from the
        // calendar's current hour and minute.
        new TimePickerDialog(this, timeSetListener,
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show();
        disabled = false;
    }

    /**
     * The && chain stops at the first invalid field, so only that field shows its error and takes
     * focus; e.g. with blank text the tag, date and image checks do not run. disabled is cleared
     * on each path that does not start the save.
     */
    private void submitForm() {
        // Проверка формы перед отправкой ее на сервер
        if (validateNewsData(1) && validateNewsData(2) && validateNewsData(3) && validateNewsData(4)) {
            if (checkInternetAccess()) {
                showProgress(true);
                MenuItem itemSave = menu.findItem(R.id.action_save);
                // Save stays disabled until failedSaving re-enables it or successSaving leaves the
                // screen.
                itemSave.setEnabled(false);
                createNews();
            } else {
                disabled = false;
                showLongSnack(R.string.no_internet);
            }
        } else {
            disabled = false;
        }
    }

    /**
     * Preloads the current seller's own products as suggestions; an empty result leaves the
     * adapter unchanged and an error is only logged.
     */
    private void addTagsToAutoComplete() {
        Product.findAll(AppFacade.getInstance().getCurrentSeller().getProducts(), new Callback<List<Product>, AppError>() {
            @Override
            public void onCompleted(List<Product> result) {
                if (result != null && result.size() > 0) {
                    autoCompleteProductAdapter.addAll(result);
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
            }
        });
    }

    /**
     * field picks the check: 1 text, 2 tags, 3 schedule date, 4 image; any other value returns
     * false. Checks 1 and 2 also focus the blank field and ask for the soft keyboard.
     */
    private boolean validateNewsData(int field) {
        boolean valid = false;

        switch (field) {
            case 1: // newsText
                if (newsText.getText().toString().trim().isEmpty()) {
                    layoutNewsText.setError(getString(R.string.error_news_text));
                    newsText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(newsText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    layoutNewsText.setErrorEnabled(false);
                    valid = true;
                }
                break;
            case 2: // newsProductTag
                if (newsProductTag.getText().toString().trim().isEmpty()) {
                    layoutNewsProductTag.setError(getString(R.string.error_news_tag));
                    newsProductTag.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(newsProductTag, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    layoutNewsProductTag.setErrorEnabled(false);
                    valid = true;
                }
                break;
            case 3: // newsPostDate
                // Rejected only when delay is checked and the chosen time is already past, and
                // only for a new post or one whose feed reports isDeferred.
                if (calendarPost.before(new GregorianCalendar(TimeZone.getDefault())) && (feed == null || feed.isDeferred()) && delay.isChecked()) {
                    subtitleDate.setTextColor(ContextCompat.getColor(this, R.color.error_text));
                    subtitleDate.setText(R.string.subtitle_date_error);
                } else {
                    subtitleDate.setTextColor(ContextCompat.getColor(this, R.color.secondary_text));
                    subtitleDate.setText(R.string.subtitle_post_date);
                    valid = true;
                }
                break;
            case 4: // imageSave
                if (imageSave == null) {
                    errorSellerImage.setVisibility(View.GONE);
                    valid = true;
                } else {
                    // Both ratios pass through Utils.round with the same precision, so the picture
                    // must match 16:9 at that precision; e.g. a 1280x720 image has the same raw
                    // ratio 1.777... as 1920/1080 and passes, while a square one fails.
                    double aspectRatio = Utils.round((double) imageSave.getWidth() / imageSave.getHeight(), 1);
                    double aspectRatioConstant = Utils.round((double) 1920 / 1080, 1);
                    if (aspectRatio != aspectRatioConstant) {
                        errorSellerImage.setVisibility(View.VISIBLE);
                        errorSellerImage.setText(R.string.error_news_image_size);
                    } else {
                        errorSellerImage.setVisibility(View.GONE);
                        valid = true;
                    }
                }
                break;
        }
        return valid;
    }

    @Override
    protected void setRealPhoto() {
        super.setRealPhoto();
        dropPhoto.setVisibility(View.VISIBLE);
        validateNewsData(4);
    }

    // Back confirm
    private boolean checkUnsavedData() {
        // Only text and tags count; a chosen picture or date alone does not trigger the discard
        // prompt.
        return (newsText.getText().toString().trim().isEmpty()
                && newsProductTag.getText().toString().trim().isEmpty());
    }

    /**
     * Erase leaves without saving; Cancel just closes the dialog and keeps the form.
     */
    private void confirmAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialog.setMessage(R.string.news_alert_discard);
        alertDialog.setPositiveButton(R.string.erase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent upIntent = NavUtils.getParentActivityIntent(EditNewsActivity.this);
                NavUtils.navigateUpTo(EditNewsActivity.this, upIntent);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Fetches the post by id, fills the form, loads its image into the add-photo view, then
     * resolves its product tags into the tag field. Errors at any step are only logged;
     * showProgress(false) runs either way, so the form reappears possibly partly filled.
     */
    private void loadNews() {
        new Chainer().when(new Chain<Runnable, Callback<Feed, AppError>>() {
            @Override
            public Runnable execute(final Callback<Feed, AppError> next, Chain.Done done) {
                return new Runnable() {
                    @Override
                    public void run() {
                        Feed.findOne(newsId, next);
                    }
                };
            }
        }).then(new Chain<Callback<Feed, AppError>, Callback<Bitmap, AppError>>() {
            public Callback<Feed, AppError> execute(final Callback<Bitmap, AppError> next, final Chain.Done done) {
                return new Callback<Feed, AppError>() {
                    public void onCompleted(Feed result) {
                        newFeed = false;
                        feed = result;
                        if (seller != null && seller.getPinnedFeed() != null) {
                            // wasPinned stays false when the seller has no pinned feed.
                            wasPinned = seller.getPinnedFeed().equals(feed.getId());
                        }
                        // setDate runs now that feed is set and before the copy reset, so the
                        // pickers start from the original publish time.
                        setDate();
                        // A copy drops id, publish time, likes and dislikes so saving creates a
                        // fresh post; wasPinned is cleared so turning the switch off restores the
                        // original pin instead of clearing it.
                        if (isCopy) {
                            newFeed = true;
                            wasPinned = false;
                            feed.setId(null);
                            feed.setPublishAt(null);
                            feed.setLikes(null);
                            feed.setDislikes(null);
                        }
                        // A deferred post keeps delay checked; a copy that is not deferred can
                        // still be scheduled, while an edit of one cannot.
                        if (feed.isDeferred()) {
                            delay.setChecked(true);
                        } else {
                            if (isCopy) {
                                delay.setEnabled(true);
                            } else {
                                delay.setChecked(false);
                                delay.setEnabled(false);
                            }
                        }
                        // This runs after a copy cleared its id, so a copy of the pinned post
                        // starts with the switch off.
                        if (currentPinnedId != null && currentPinnedId.equals(feed.getId())) {
                            pinned.setChecked(true);
                        }
                        newsText.setText(feed.getDescription());
                        bottomMargin.setVisibility(View.VISIBLE);
                        feed.loadImage(EditNewsActivity.this, addPhoto, next);
                    }

                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).then(new Chain<Callback<Bitmap, AppError>, Callback<List<Product>, AppError>>() {
            public Callback<Bitmap, AppError> execute(final Callback<List<Product>, AppError> next, final Chain.Done done) {
                return new Callback<Bitmap, AppError>() {
                    @Override
                    public void onCompleted(Bitmap result) {
                        // A null bitmap leaves the placeholder and imageSave as they were.
                        if (result != null) {
                            imageSave = result;
                            feed.setImage(result);
                            setRealPhoto();
                            validateNewsData(4);
                        }
                        Product.findAll(feed.getProducts(), next);
                    }

                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).then(new Chain<Callback<List<Product>, AppError>, Chain.Done>() {
            public Callback<List<Product>, AppError> execute(final Chain.Done nextChain, final Chain.Done done) {
                return new Callback<List<Product>, AppError>() {
                    @Override
                    public void onCompleted(List<Product> result) {
                        // List.toString gives e.g. "[Tea, Milk]" from each element's toString;
                        // dropping the first and last characters gives "Tea, Milk". An empty list
                        // gives "[]" and so an empty field.
                        newsProductTag.setText(result.toString().substring(1, result.toString().length() - 1));
                        // Setting the text fires the watcher, which may search and open
                        // suggestions; this closes any dropdown shown by that change.
                        newsProductTag.dismissDropDown();
                        done.done(null);
                    }

                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).done(new Chain.Done() {
            @Override
            public void done(Throwable throwable) {
                if (throwable != null) {
                    Log.w(TAG, throwable);
                }
                showProgress(false);
            }
        });
    }

    /**
     * Splits on commas, trims each name and drops blanks and repeats, using Product.equals. E.g.
     * "Tea, Milk,, Tea " gives Tea and Milk.
     */
    private List<Product> getProductsFromString(String productString) {
        List<Product> result = new ArrayList<>();
        List<String> list = Arrays.asList(productString.split(","));
        for (String productName : list) {
            Product product = new Product();
            product.setName(productName.trim());
            if (product.getName().length() > 0 && !result.contains(product)) {
                result.add(product);
            }
        }
        return result;
    }

    // Анимация индикаторов заполнения
    private void showProgress(final boolean show) {
        // Cross-fades the form and the spinner over the system short animation time; each listener
        // applies the final visibility again when its fade ends.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        fieldsContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        fieldsContainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fieldsContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }


    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focased view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private boolean checkInternetAccess() {
        // Availability comes only from AppFacade.isInternet; the save does not otherwise probe the
        // network.
        return AppFacade.getInstance().isInternet();
    }

    /**
     * Replaces the suggestions with the result of a name search. The adapter is cleared first, so
     * no match leaves it empty; errors are ignored and keep the old list.
     */
    private void searchProducts(CharSequence text) {
        Product.findProductsByName(text.toString(), new Callback<List<Product>, AppError>() {
            @Override
            public void onCompleted(List<Product> result) {
                autocompleteList = result;
                autoCompleteProductAdapter.clear();
                if (result == null || result.size() == 0) {
                    return;
                }
                autoCompleteProductAdapter.addAll(autocompleteList);
            }

            @Override
            public void onError(AppError error) {

            }
        });
    }

    /**
     * Runs the matching validation on every edit and, for the tag field, also starts a product
     * search.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchString;

            switch (view.getId()) {
                case R.id.news_text:
                    validateNewsData(1);
                    break;
                case R.id.news_tag:
                    validateNewsData(2);
                    searchString = s.toString();
                    if (searchString.contains(",")) {
                        // Only the token after the last comma is searched, trimmed. For example,
                        // "apple, pea" and "apple,pea" search "pea".
                        searchString = searchString.substring(searchString.lastIndexOf(",") + 1).trim();
                    }
                    // Search starts at three characters: "pea" searches, "pe" does not.
                    if (searchString.length() > 2) {
                        searchProducts(searchString);
                    }
                    break;
            }
        }

        public void afterTextChanged(Editable editable) {
        }
    }
}
