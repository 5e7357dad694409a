/*
 * Edits the current seller's profile: it loads the seller into form fields, validates them,
 * uploads the photo and saves the seller. onCreate reads the current seller from AppFacade, fills
 * the form through loadSeller and wires listeners. Save runs submitForm, then validateData, then
 * an optional publish dialog, then saveSeller, whose Chainer uploads the full image, then a
 * 144-sized copy, then saves the seller. The inherited disabled flag guards each click or menu
 * action so only one runs at a time; every path that starts an action must clear it again. The
 * location comes from the place picker and is turned into display text by a background Geocoder
 * lookup.
 */
package com.valronix.fastore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Product;
import com.valronix.fastore.models.Seller;
import com.valronix.fastore.network.AmazonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate takes this activity
 * as the failure listener.
 */
public class EditSellersProfileActivity extends EditParentActivity
	implements GoogleApiClient.OnConnectionFailedListener {

	private final static String TAG = "EditSeller";

	/**
	 * Largest allowed width-to-height ratio of the seller photo; validatePhoto rejects wider
	 * images.
	 */
	private final static double MAX_RATIO = 1.5;

	private TextInputLayout layoutSellerTitle;
	private TextInputLayout layoutSellerDescription;
	private TextInputLayout layoutSellerPhone;
	private TextInputLayout layoutSellerLocDesc;
	private TextInputLayout layoutSellerLocMap;

	private RelativeLayout focus;
	private EditText sellerTitle;
	private EditText sellerDescription;
	private EditText sellerPhone;
	private EditText sellerLocationDescription;
	private EditText sellerLocationMap;

	private TextView errorSellerImage;
	private TextView sellerPublishStatus;
	private TextView sellerProductTags;
	private View progress;
	private ScrollView fieldsContainer;

	private SwitchCompat publish;

	/**
	 * Coordinates picked on the map, first taken from the seller; validateLocationMap requires
	 * them to be non-null and saveSeller copies them into the seller.
	 */
	private LatLng location;
	/**
	 * Set when saveSeller starts and reset only by failedSaving; while set, back and up navigation
	 * show a wait message instead of leaving.
	 */
	private boolean savingProcess;
	private Seller seller;
	private GoogleApiClient googleApiClient;
	/**
	 * Kept from onCreateOptionsMenu so startSaving and failedSaving can toggle the save item; both
	 * assume the menu has already been created.
	 */
	private Menu menu;
	/**
	 * Chooses where profileUpdate goes after a successful save: up to the parent activity, or a
	 * new SellersOwnProfileActivity.
	 */
	private boolean fromOwnProfile;
	/**
	 * Mirrors the publish switch through its listener and is copied into the seller by saveSeller.
	 */
	private boolean isPublished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppFacade is initialized before getInstance is used below to read the current seller.
		AppFacade.initialize(this);

		setContentView(R.layout.activity_edit_seller);
		type = 2;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("FROM_OWN_PROFILE")) {
				fromOwnProfile = extras.getBoolean("FROM_OWN_PROFILE");
			}
		}

		// With enableAutoManage the client is tied to this activity's lifecycle, and failures
		// reach onConnectionFailed.
		googleApiClient = new GoogleApiClient
				.Builder(this)
				.enableAutoManage(this, 0, this)
				.addApi(Places.GEO_DATA_API)
				.build();

		// The seller is assumed non-null here; getLocation is called on it right away.
		seller = AppFacade.getInstance().getCurrentSeller();
		location = seller.getLocation();

		Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
			actionBar.setSubtitle(R.string.activity_user_me_subtitle);
		}

		// Found views
		layoutSellerTitle = Utils.findView(this, R.id.input_layout_seller_title);
		layoutSellerDescription = Utils.findView(this, R.id.input_layout_seller_desc);
		layoutSellerLocDesc = Utils.findView(this, R.id.input_layout_seller_loc_desc);
		layoutSellerPhone = Utils.findView(this, R.id.input_layout_seller_phone);
		layoutSellerLocMap = Utils.findView(this, R.id.input_layout_seller_loc_map);

		sellerTitle = Utils.findView(this, R.id.seller_title);
		sellerDescription = Utils.findView(this, R.id.seller_desc);
		sellerLocationDescription = Utils.findView(this, R.id.seller_loc_desc);
		sellerPhone = Utils.findView(this, R.id.seller_phone);
		sellerLocationMap = Utils.findView(this, R.id.seller_loc_map);

		errorSellerImage = Utils.findView(this, R.id.error_picture);
		sellerPublishStatus = Utils.findView(this, R.id.publish_status);
		sellerProductTags = Utils.findView(this, R.id.product_tags_list);

		progress = Utils.findView(this, R.id.load_progress);
		coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
		fieldsContainer = Utils.findView(this, R.id.fields_container);
		focus = Utils.findView(this, R.id.grand_focus);

		addPhotoClick = Utils.findView(this, R.id.add_photo_click);
		dropPhoto = Utils.findView(this, R.id.drop_photo);
		addPhoto = Utils.findView(this, R.id.add_photo);
		publish = Utils.findView(this, R.id.publish_switch);
		// The switch is set before initListeners attaches its listener, so this call does not
		// update the status text; loadSeller sets that text instead.
		publish.setChecked(seller.isPublished());
		isPublished = seller.isPublished();

		if (seller.getImage() == null) {
			setDefaultAddPhoto();
		}

		initListeners();
		addTextWatchers();

		// The form is hidden behind the progress view until loadSeller finishes filling it.
		showProgress(true);
		loadSeller();
	}

	private void initListeners() {
		publish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sellerPublishStatus.setText(R.string.profile_publish_setting_on);
				} else {
					sellerPublishStatus.setText(R.string.profile_publish_setting_off);
				}
				// Only the field changes here; the seller itself is updated in saveSeller or by
				// the publish dialog.
				isPublished = isChecked;
			}
		});
		addPhotoClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!disabled) {
					disabled = true;
					onBottomSheet();
				}
			}
		});
		dropPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!disabled) {
					disabled = true;
					setDefaultAddPhoto();
					// Clearing imageSave makes validatePhoto report a missing image on the next
					// save.
					imageSave = null;
				}
			}
		});
		sellerLocationMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!disabled) {
					disabled = true;
					// The flag is cleared after the address lookup, after a permission request,
					// when the picker is cancelled or when it fails to start.
					openMapPicker();
				}
			}
		});
	}

	private void addTextWatchers() {
		// Only title, description and location description are revalidated while typing;
		// MyTextWatcher has no case for the map field, so its text is checked in getLocText's
		// onPostExecute.
		sellerTitle.addTextChangedListener(new MyTextWatcher(sellerTitle));
		sellerDescription.addTextChangedListener(new MyTextWatcher(sellerDescription));
		sellerLocationDescription.addTextChangedListener(new MyTextWatcher(sellerLocationDescription));
		sellerLocationMap.addTextChangedListener(new MyTextWatcher(sellerLocationMap));
		// The phone field gets only live formatting; its validity is checked on save by
		// validateSellerPhone.
		sellerPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}

	private void loadSeller() {
		String title = seller.getTitle();
		String phone = seller.getPhone();
		String description = seller.getDescription();
		String locationDescription = seller.getLocationDescription();
		LatLng location = seller.getLocation();

		if (title != null && !title.isEmpty()) {
			sellerTitle.setText(title);
		}
		if (phone != null && !phone.isEmpty()) {
			// The stored number is shown in international format; if libphonenumber cannot parse
			// it, it is shown unchanged.
			sellerPhone.setText(phoneFormatterOutput(phone));
		}
		if (description != null && !description.isEmpty()) {
			sellerDescription.setText(description);
		}
		if (locationDescription != null && !locationDescription.isEmpty()) {
			sellerLocationDescription.setText(locationDescription);
		}
		if (location != null) {
			// Starts an asynchronous lookup; sellerLocationMap is filled later in onPostExecute.
			getLocText(location);
		}
		List<Product> products = seller.getProducts();
		if (products != null && products.size() > 0) {
			// A list's toString gives "[a, b]"; cutting the first and last character leaves "a, b"
			// for the tags view, using each Product's own toString.
			String s = products.toString();
			s = s.substring(1, s.length() - 1);
			sellerProductTags.setText(s);
		}
		if (seller.isPublished()) {
			sellerPublishStatus.setText(R.string.profile_publish_setting_on);
		} else {
			sellerPublishStatus.setText(R.string.profile_publish_setting_off);
		}

		// The image arrives through the callback after loadSeller may already have returned; a
		// non-null bitmap becomes imageSave, and setRealPhoto shows and validates it.
		seller.loadImage(
				Seller.TYPE_FULL,
				this,
				addPhoto,
				new Callback<Bitmap, AppError>() {
					@Override
					public void onCompleted(Bitmap result) {
						if (result != null) {
							imageSave = result;
							setRealPhoto();
						}
					}

					@Override
					public void onError(AppError error) {
						Log.w(TAG, error);
					}
				});

		// Runs right after the image request and the geocoding task are started, so the form can
		// appear before either one has finished.
		showProgress(false);
	}

	@Override
	public void onBackPressed() {
		if (savingProcess) {
			showLongSnack(R.string.snack_wait_please);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so bus events are not delivered to this activity while it
		// is paused.
		AppFacade.getInstance().getBus().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppFacade.getInstance().getBus().unregister(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (googleApiClient != null) {
			googleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_edit_seller, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The disabled check drops a second tap while another action is running;
				// backAction clears the flag on both of its branches.
				if (!disabled) {
					disabled = true;
					backAction();
					handled = true;
				}
				break;
			case R.id.action_save:
				if (!disabled) {
					disabled = true;
					saveAction();
					handled = true;
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void backAction() {
		if (savingProcess) {
			showLongSnack(R.string.snack_wait_please);
		} else {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			NavUtils.navigateUpTo(this, upIntent);
		}

		// Cleared on both branches, so a blocked back attempt during saving does not lock the
		// menu.
		disabled = false;
	}

	private void saveAction() {
		// Moving focus to the neutral view before hiding the keyboard takes focus off any field
		// being edited.
		focus.requestFocus();
		hideKeyboard(this);

		submitForm();
	}

	@Override
	protected void setRealPhoto() {
		super.setRealPhoto();
		dropPhoto.setVisibility(View.VISIBLE);
		// A loaded or picked photo is checked at once, so a too-wide image shows its error before
		// save is pressed.
		validatePhoto();
	}

	private void submitForm() {
		// Each early return clears disabled so the save item can be tapped again after the user
		// corrects the form.
		if (!validateData()) {
			disabled = false;
			return;
		}
		if (!checkInternetAccess()) {
			showLongSnack(R.string.no_internet);
			disabled = false;
			return;
		}
		// When publishing, the dialog's positive button starts the save; when not publishing,
		// saving starts here directly.
		if (publish.isChecked()) {
			publishAlertDialog();
		} else {
			startSaving();
			saveSeller();
		}
	}

	private void startSaving() {
		showProgress(true);
		menu.findItem(R.id.action_save).setEnabled(false);
	}

	private void saveSeller() {
		savingProcess = true;

		String name = sellerTitle.getText().toString();
		String description = sellerDescription.getText().toString();
		String phone = sellerPhone.getText().toString();
		// Spaces and hyphens are removed before E.164 formatting; for example, "650 253-0000" with
		// a US default locale becomes "6502530000" and is saved as "+16502530000".
		phone = phone.replaceAll("\\s+", "");
		phone = phone.replaceAll("-", "");
		String savePhone = phoneFormatterSave(phone);
		String locationDescription = sellerLocationDescription.getText().toString();
		seller.setTitle(name);
		seller.setDescription(description);
		seller.setPhone(savePhone);
		seller.setLocationDescription(locationDescription);
		seller.setLocation(location);
		seller.setPublished(isPublished);

		// Each step's callback starts the next step, so uploads and the save run one after
		// another; an error in any step goes straight to the done handler.
		new Chainer()
				.when(new Chain<Runnable, Callback<String, AppError>>() {
					@Override
					public Runnable execute(final Callback<String, AppError> next, final Chain.Done done) {
						return new Runnable() {
							@Override
							public void run() {
								// imageSave is not null here because validateData required a photo
								// before saving could start; the bitmap's size is recorded with
								// the seller.
								AmazonHelper.uploadImage(getApplicationContext(), imageSave, next);
								seller.setPicWidth(imageSave.getWidth());
								seller.setPicHeight(imageSave.getHeight());
							}
						};
					}
				})
				.then(new Chain<Callback<String, AppError>, Callback<String, AppError>>() {
					@Override
					public Callback<String, AppError> execute(
							final Callback<String, AppError> next, final Chain.Done done) {
						return new Callback<String, AppError>() {
							@Override
							public void onCompleted(String result) {
								// A null URL leaves the seller's previous image URL as it was, and
								// the thumbnail upload still runs.
								if (result != null) {
									seller.setImageUrl(result);
								}

								AmazonHelper.uploadImage(
										getApplicationContext(),
										AmazonHelper.resizeImage(
												imageSave,
												144,
												false),
										next);
							}

							@Override
							public void onError(AppError error) {
								done.done(error);
							}
						};
					}
				})
				.then(new Chain<Callback<String, AppError>, Callback<Seller, AppError>>() {
					@Override
					public Callback<String, AppError> execute(
							final Callback<Seller, AppError> next, final Chain.Done done) {
						return new Callback<String, AppError>() {
							@Override
							public void onCompleted(String result) {
								if (result != null) {
									seller.setThumbUrl(result);
								}

								// The seller is saved only after both uploads have reported back,
								// so it carries the new image and thumbnail URLs.
								seller.save(next);
							}

							@Override
							public void onError(AppError error) {
								done.done(error);
							}
						};
					}
				})
				.then(new Chain<Callback<Seller, AppError>, Chain.Done>() {
					@Override
					public Callback<Seller, AppError> execute(Chain.Done next, final Chain.Done done) {
						return new Callback<Seller, AppError>() {
							@Override
							public void onCompleted(Seller result) {
								// The seller returned by save replaces the local one, and its
								// cached image is cleared, presumably because the picture has
								// changed.
								seller = result;
								seller.clearCache(getApplicationContext());
								AppFacade.getInstance().setCurrentSeller(seller);

								done.done(null);
							}

							@Override
							public void onError(AppError error) {
								// Errors from the save step are wrapped in a new AppError, so the
								// done handler still takes its AppError branch.
								done.done(new AppError(error));
							}
						};
					}
				})
				.done(new Chain.Done() {
					@Override
					public void done(Throwable throwable) {
						// Cleared on success and on failure; on success the activity then leaves
						// through profileUpdate.
						disabled = false;

						if (throwable != null) {
							Log.w(TAG, throwable);
							if (throwable instanceof AppError) {
								// An AppError provides its own message resource; any other
								// Throwable falls back to the generic unknown-error message.
								failedSaving(((AppError) throwable).getErrorMessageCode());
							} else {
								failedSaving(R.string.unknown_error);
							}
						} else {
							AppFacade.getInstance().setCurrentSeller(seller);
							profileUpdate();
						}
					}
				});
	}

	private void failedSaving(int message) {
		// Undoes startSaving and the saveSeller flag, so the user can edit and save again.
		savingProcess = false;

		menu.findItem(R.id.action_save).setEnabled(true);
		showLongSnack(message);
		showProgress(false);
	}

	private void profileUpdate() {
		Intent intentUpdated;
		if (fromOwnProfile) {
			intentUpdated = NavUtils.getParentActivityIntent(this);
			// The extra tells the receiving activity that the seller was changed.
			intentUpdated.putExtra("updatedSeller", true);
			NavUtils.navigateUpTo(this, intentUpdated);
			overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
		} else {
			intentUpdated = new Intent(this, SellersOwnProfileActivity.class);
			intentUpdated.putExtra("updatedSeller", true);
			startActivity(intentUpdated);
		}
		// Both branches finish this activity, so going back after a save does not return to the
		// edit form.
		finish();
	}

	// Phone helpers:
	private String phoneFormatterOutput(String phone) {
		// International format is used for display; phoneFormatterSave gives the E.164 form that
		// is stored.
		return phoneFormatter(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	private String phoneFormatterSave(String phone) {
		return phoneFormatter(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
	}

	/**
	 * Numbers without a country code are read in the region of the device's default locale; if
	 * parsing fails, the input is returned unchanged instead of throwing.
	 */
	private String phoneFormatter(String phone, PhoneNumberUtil.PhoneNumberFormat phoneNumberFormat) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, Locale.getDefault().getCountry());
			phone = phoneUtil.format(numberProto, phoneNumberFormat);
		} catch (NumberParseException ignored) {
		}

		return phone;
	}

	private boolean phoneValid(String phone) {
		boolean valid = false;
		// Cleaned the same way as in saveSeller, so the number checked here is the number that
		// gets saved.
		String phoneClean = phone.replaceAll("\\s+", "");
		phoneClean = phoneClean.replaceAll("-", "");

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneClean, Locale.getDefault().getCountry());
			// A parse failure leaves valid false, so unparseable text is rejected.
			valid = phoneUtil.isValidNumber(numberProto);
		} catch (NumberParseException ignored) {
		}

		return valid;
	}

	//Validate
	private boolean validateLocationMap() {
		// The coordinates are required whether or not the profile is published; the text is
		// required only when publishing, because isTextViewEmpty is false while the switch is off.
		boolean valid = false;

		if (!isTextViewEmpty(sellerLocationMap) && location != null) {
			layoutSellerLocMap.setErrorEnabled(false);
			valid = true;
		} else {
			layoutSellerLocMap.setError(getString(R.string.error_seller_loc_map));
			showInput(sellerLocationMap);
		}

		return valid;
	}

	private boolean validateSellerLocDesc() {
		boolean valid = false;

		// Because isTextViewEmpty depends on the publish switch, an empty location description
		// passes while the profile is not being published.
		if (sellerLocationDescription == null || isTextViewEmpty(sellerLocationDescription)) {
			layoutSellerLocDesc.setError(getString(R.string.error_seller_loc_desc));
			showInput(sellerLocationDescription);
		} else {
			layoutSellerLocDesc.setErrorEnabled(false);
			valid = true;
		}

		return valid;
	}

	private boolean validateSellerPhone() {
		boolean valid = false;

		// The phone is optional: blank input passes, and only non-blank input must be a valid
		// number.
		if(!sellerPhone.getText().toString().trim().isEmpty()
				&& !phoneValid(sellerPhone.getText().toString())) {
			layoutSellerPhone.setError(getString(R.string.error_seller_phone_invalid));
			showInput(sellerPhone);
		} else {
			layoutSellerPhone.setErrorEnabled(false);
			valid = true;
		}

		return valid;
	}

	private boolean validatePhoto() {
		boolean valid = false;

		// When there is no image, the ratio stays at MAX_RATIO and the image counts as missing
		// rather than too wide.
		double aspectRatio = MAX_RATIO;
		if (imageSave != null) {
			// Width divided by height; for example 1200x800 gives 1.5 and passes, while 1600x900
			// gives about 1.78 and is rejected as too wide.
			aspectRatio = (double) imageSave.getWidth() / imageSave.getHeight();
		}
		if (imageSave == null){
			errorSellerImage.setVisibility(View.VISIBLE);
			errorSellerImage.setText(R.string.error_seller_image_no);
		} else if (aspectRatio > MAX_RATIO) {
			errorSellerImage.setVisibility(View.VISIBLE);
			errorSellerImage.setText(R.string.error_seller_image_size);
		} else {
			errorSellerImage.setVisibility(View.GONE);
			valid = true;
		}

		return valid;
	}

	private boolean validateSellerDesc() {
		boolean valid = false;

		// Like the location description, the description is required only when the publish switch
		// is on.
		if (isTextViewEmpty(sellerDescription)) {
			layoutSellerDescription.setError(getString(R.string.error_seller_desc));
			showInput(sellerDescription);
		} else {
			layoutSellerDescription.setErrorEnabled(false);
			valid = true;
		}

		return valid;
	}

	private boolean validateSellerTitle() {
		boolean valid = false;

		// Unlike the other text fields, the title is required even when the profile is not being
		// published.
		if (sellerTitle.getText().toString().trim().isEmpty()) {
			layoutSellerTitle.setError(getString(R.string.error_seller_title));
			showInput(sellerTitle);
		} else {
			layoutSellerTitle.setErrorEnabled(false);
			valid = true;
		}

		return valid;
	}

	private void cleanErrors() {
		// Focus moves to the neutral layout first, so a field that fails validation can take focus
		// again.
		coordinatorLayout.requestFocus();
		layoutSellerLocMap.setError(null);
		layoutSellerLocDesc.setError(null);
		layoutSellerDescription.setError(null);
		layoutSellerPhone.setError(null);
		layoutSellerTitle.setError(null);
	}

	private boolean validateData() {
		// Every validator runs, with no short-circuit, so all errors appear at once; each failure
		// calls showInput, so the last failing field in this order, the title, keeps focus.
		cleanErrors();
		boolean result = true;

		if (!validateLocationMap()) {
			result = false;
		}
		if (!validateSellerLocDesc()) {
			result = false;
		}
		if (!validateSellerPhone()) {
			result = false;
		}
		if (!validatePhoto()) {
			result = false;
		}
		if (!validateSellerDesc()) {
			result = false;
		}
		if (!validateSellerTitle()) {
			result = false;
		}

		return result;
	}

	//Help methods
	private void showInput(TextView textView) {
		// Requests focus and then asks for the soft keyboard with SHOW_IMPLICIT; this is called on
		// each validation failure.
		textView.requestFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
	}

	private boolean isTextViewEmpty(TextView editText) {
		// Returns true only when the text is blank and the publish switch is on; with publishing
		// off, a blank field never counts as empty.
		return editText.getText().toString().trim().isEmpty() && publish.isChecked();
	}

	private class MyTextWatcher implements TextWatcher{
		private View view;

		/**
		 * The watched view's id selects which validator runs on each text change.
		 */
		private MyTextWatcher(View view) {
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			switch (view.getId()){
				case R.id.seller_title:
					validateSellerTitle();
					break;
				case R.id.seller_desc:
					validateSellerDesc();
					break;
				case R.id.seller_loc_desc:
					validateSellerLocDesc();
					break;
			}
		}

		@Override
		public void afterTextChanged(Editable editable) { }
	}

	private void publishAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
				R.style.MyAlertDialogStyle);

		alertDialog.setMessage(R.string.seller_alert_publish);
		alertDialog.setPositiveButton(R.string.seller_ok_publish, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marks the seller as published before saving; saveSeller also copies isPublished,
				// which is true because the switch is on.
				seller.setPublished(true);
				startSaving();
				saveSeller();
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
		// Cleared as soon as the dialog is shown, so cancelling it leaves the save action usable
		// again.
		disabled = false;
	}

	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Visibility is set now and again when the fade ends, so the final state holds even if the
		// animation is skipped.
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
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// When nothing has focus, a new view stands in so there is still a window token to pass.
		if (view == null) {
			view = new View(activity);
		}
		inputMethodManager.hideSoftInputFromWindow(
				view.getWindowToken(), 0);
	}

	private boolean checkInternetAccess() {
		return AppFacade.getInstance().isInternet();
	}

	// Location
	private void openMapPicker() {
		// When permission is missing, requestLocation asks for it, and onRequestPermissionsResult
		// opens the picker afterwards.
		if (isLocationAllowed()) {
			startPicker();
		} else {
			requestLocation();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 101 matches the startActivityForResult call in startPicker.
		if (requestCode == 101
				&& resultCode == Activity.RESULT_OK) {

			Place place = PlacePicker.getPlace(getApplicationContext(), data);
			// The picked coordinates replace location at once; the address text and the clearing
			// of disabled happen later, in getLocText's onPostExecute.
			location = place.getLatLng();

			getLocText(location);
		} else {
			if (requestCode == 101) {
				// A cancelled picker ends the map-picker action with no address lookup.
				disabled = false;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		// Request code 1006 matches requestLocation; the picker is started when that request
		// returns, and grantResults is not read.
		if (requestCode == 1006) {
			startPicker();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Always returns null; the address is delivered by writing it into sellerLocationMap on the UI
	 * thread.
	 */
	private String getLocText(final LatLng location) {

		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				Geocoder geocoder = new Geocoder(
						EditSellersProfileActivity.this, Locale.getDefault());

				String result;
				try {
					List<Address> addressList =
							geocoder.getFromLocation(
									location.latitude, location.longitude, 1);
					// Only the first geocoder match is used: its address lines plus the country
					// name, joined with ", ", for example "12 High St, Springfield" followed by
					// the country.
					if (addressList.size() > 0) {
						Address address = addressList.get(0);

						ArrayList<String> addressFragments = new ArrayList<>();

						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							addressFragments.add(address.getAddressLine(i));
						}
						addressFragments.add(address.getCountryName());
						result = TextUtils.join(", ", addressFragments);
					} else {
						result = null;
					}
				} catch (Exception ignored) {
					result = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String s) {
				// A null result empties the field, so the following validation reports the map
				// location error.
				sellerLocationMap.setText(s);
				validateLocationMap();
				// Ends a map-picker action, including one started by the picker's result in
				// onActivityResult.
				disabled = false;
			}
		}.execute();

		return null;
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.d(TAG, "connection failed");
	}

	private boolean isLocationAllowed() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION);

		return permissionCheck == PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocation() {
		ActivityCompat.requestPermissions(this,
				new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
				1006);
		disabled = false;
	}

	private void startPicker() {
		PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
		try {
			if (location != null) {
				// When coordinates already exist, the picker opens at bounds computed around them
				// by LocationHelper.calculatedBounds with the value 200.0.
				builder.setLatLngBounds(
						LocationHelper.calculatedBounds(200.0, location));
			}
			startActivityForResult(builder.build(this), 101);
			overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
		} catch (Exception e) {
			Log.w(TAG, e);
			disabled = false;
		}
	}
}
