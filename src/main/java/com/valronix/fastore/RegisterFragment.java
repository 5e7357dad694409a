/*
 * Runs the sign-up screen. A form of email, name, city, phone and two password fields is checked
 * locally, packed into a User and sent through a chain that saves the user, logs in with the same
 * credentials, sets the bearer token and fetches the current user. The city field keeps its text,
 * placeId and coordinates only from a Places autocomplete pick, through a GoogleApiClient that the
 * lifecycle methods connect and disconnect. Three loaders fill email, name and phone suggestions
 * from the device owner's profile when contacts may be read, and a ReadContactEvent on the bus
 * reruns them. A shared disabled flag allows one registration attempt at a time, and on success
 * the host is told through the SignInCallback given to setCallback.
 */
package com.valronix.fastore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.adapters.AutoCompleteLocAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chain.Done;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.events.ReadContactEvent;
import com.valronix.fastore.models.Auth;
import com.valronix.fastore.models.User;
import com.valronix.fastore.network.ClassicAuth;
import com.valronix.fastore.network.Networking;
import com.valronix.restifizer.RestifizerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * Implements the loader callbacks for the three profile queries and the Places connection-failure
 * hook. The host is cast to BaseActivity in onCreate and to LoginActivity when an attempt starts
 * or fails, so it must be both.
 */
public class RegisterFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "RegisterFragment";
    private CoordinatorLayout coordinatorLayout;
    private TextInputLayout layoutEmail, layoutName, layoutCity, layoutPhone, layoutPassword, layoutPasswordConfirm;
    private AutoCompleteTextView emailView, nameView, cityView, phoneView;
    private EditText passwordView, passwordConfirmView;
    private Button emailSignUpButton;
    private AutoCompleteLocAdapter adapter;
    /**
     * Set through setCallback and used only when the registration chain ends without error.
     */
    private SignInCallback callbackOk;
    /**
     * Coordinates of the picked city. They are cleared when the field gains focus and filled later
     * by the place lookup, so they can be null even when placeId is set.
     */
    private LatLng location;
    /**
     * Id of the prediction the user picked. A null value means there is no valid city choice, and
     * then losing focus erases the city text.
     */
    private String placeId;
    private CheckBox privacyPolicy;
    private TextView textPrivacyPolicy;
    private RelativeLayout regBlock;
    private View regFormView, progressView;
    private GoogleApiClient googleApiClient;
    private BaseActivity activity;

    /**
     * Guard shared by the city handlers, both submit paths and the registration chain. It is set
     * before an attempt and cleared when validation fails, when no connection is found, or when
     * the chain's done handler runs.
     */
    private boolean disabled;

    /**
     * Lets the host continue after sign-up succeeds.
     */
    interface SignInCallback {
        void signInProceed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The facade is initialised here because onStart, onStop and checkInternetAccess all call
        // AppFacade.getInstance().
        AppFacade.initialize(getContext());
        LocationHelper.initialize(getActivity());
        activity = (BaseActivity) getActivity();
        // enableAutoManage ties the client to the host activity with client id 0 and sends failed
        // connections to onConnectionFailed. The client is built before onCreateView so the city
        // adapter can receive it.
        googleApiClient = new GoogleApiClient
                .Builder(getActivity())
                .enableAutoManage(getActivity(), 0, this)
                .addApi(Places.GEO_DATA_API).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means ReadContactEvent reaches this
        // fragment only while it is started.
        AppFacade.getInstance().getBus().register(this);

        // Connect to the Places API
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppFacade.getInstance().getBus().unregister(this);

        // Releases the prediction buffer held by the city adapter before the client disconnects.
        if (adapter.autocompletePredictions != null) {
            adapter.autocompletePredictions.release();
        }
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The snackbar anchor is looked up in the activity's layout, not in this fragment's view.
        // cleanErrors moves focus to it.
        this.coordinatorLayout = Utils.findView(getActivity(), R.id.snackbar_position);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        regBlock = Utils.findView(rootView, R.id.reg_block);
        layoutEmail = Utils.findView(rootView, R.id.layout_email);
        layoutName = Utils.findView(rootView, R.id.layout_name);
        layoutCity = Utils.findView(rootView, R.id.layout_city);
        layoutPhone = Utils.findView(rootView, R.id.layout_phone);
        layoutPassword = Utils.findView(rootView, R.id.layout_password);
        layoutPasswordConfirm = Utils.findView(rootView, R.id.layout_password_confirm);
        emailView = Utils.findView(rootView, R.id.email);
        nameView = Utils.findView(rootView, R.id.name);
        cityView = Utils.findView(rootView, R.id.city);
        privacyPolicy = Utils.findView(rootView, R.id.checkbox_privacy_policy);
        textPrivacyPolicy = Utils.findView(rootView, R.id.textview_privacy_policy);
        phoneView = Utils.findView(rootView, R.id.phone);
        passwordView = Utils.findView(rootView, R.id.pass_type);
        passwordConfirmView = Utils.findView(rootView, R.id.pass_type_confirm);
        emailSignUpButton = Utils.findView(rootView, R.id.email_sign_up_button);
        regFormView = Utils.findView(rootView, R.id.reg_form);
        progressView = Utils.findView(rootView, R.id.reg_progress);

        // Each watcher clears its field's error as the user types. Phone gets the platform
        // formatting watcher instead, so a phone error stays until the next validation.
        emailView.addTextChangedListener(new MyTextWatcher(emailView));
        nameView.addTextChangedListener(new MyTextWatcher(nameView));
        cityView.addTextChangedListener(new MyTextWatcher(cityView));
        phoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        passwordView.addTextChangedListener(new MyTextWatcher(passwordView));
        passwordConfirmView.addTextChangedListener(new MyTextWatcher(passwordConfirmView));
        
        passwordConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (disabled) return false;
                disabled = true;
                attemptRegister();
                return true;
            }
        });
        // The button stays disabled until the privacy checkbox is checked; see its listener in
        // initListeners.
        emailSignUpButton.setEnabled(false);
        // Resetting the typeface and then adding the transformation keeps both password fields
        // masked while they are drawn in the default font.
        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());
        passwordConfirmView.setTypeface(Typeface.DEFAULT);
        passwordConfirmView.setTransformationMethod(new PasswordTransformationMethod());
        // The city adapter loads predictions through googleApiClient and is fed by the city text
        // watcher.
        adapter = new AutoCompleteLocAdapter(getActivity(), googleApiClient, cityView);
        cityView.setAdapter(adapter);

        initListeners();
        // Fills suggestions now if contacts may be read; otherwise a later ReadContactEvent
        // triggers the same call.
        populateAutoComplete();
        return rootView;
    }

    private void initListeners() {
        // Only a choice from the dropdown leaves text in the field. Gaining focus wipes the text,
        // placeId and location, and losing focus without a pick wipes the text again. Example:
        // type "Par", tap elsewhere without choosing, and the field is emptied.
        cityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    placeId = null; // reset place id on focus
                    location = null; // and the place's coordinates with it
                    cityView.setText(""); // reset user input every new request
                } else if (placeId == null) { // delete text if place id not exist
                    cityView.setText("");
                }
            }
        });
        // Reopens the prediction list on tap. The guard is set and cleared around the call, so the
        // tap is ignored only while an attempt or selection is in progress.
        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disabled) return;
                disabled = true;
                cityView.showDropDown();
                disabled = false;
            }
        });
        // Picking a prediction sets the text and placeId at once, then asks the Places API for the
        // coordinates. The guard is cleared before that lookup answers.
        cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (disabled) return;
                disabled = true;
                // The text and placeId must both be set before regBlock takes focus below. Losing
                // focus while placeId is null would erase the text just written. Setting the text
                // also fires the city watcher, which requests predictions again.
                cityView.setText(adapter.getItem(i).getPrimaryText(null));
                // sets placeId
                placeId = adapter.getItem(i).getPlaceId();
                // after selection hide a keyboard
                hideKeyboard(getActivity());
                // get focus to remove cursor from city view
                regBlock.requestFocus();
                // get LatLng by placeId
                Places.GeoDataApi.getPlaceById(googleApiClient, adapter.getItem(i).getPlaceId())
                        .setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(@NonNull PlaceBuffer places) {
                                // location is updated only on success; on failure it stays
                                // null, as the field's focus reset it. The callback is
                                // asynchronous, so location may still be unset when the user
                                // submits.
                                if (places.getStatus().isSuccess()) {
                                    // Only the first place in the buffer is read, and the buffer
                                    // is released after the status check whether or not it
                                    // succeeded.
                                    location = places.get(0).getLatLng();
                                }
                                places.release();
                            }
                        });
                disabled = false;
            }
        });
        // This path sets the guard before attemptRegister, which clears it on every early exit.
        emailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disabled) return;
                disabled = true;
                attemptRegister();
            }
        });
        // Checking or unchecking the box directly enables or disables the sign-up button.
        privacyPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                emailSignUpButton.setEnabled(isChecked);
            }
        });
        // Opens the privacy policy page in whatever app handles ACTION_VIEW for that URI.
        textPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/ru/privacy-policy"));
                startActivity(policy);
            }
        });
        // This replaces the earlier editor action listener. It runs only when the policy box is
        // checked and no attempt is running; returning false leaves the action to the IME.
        passwordConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView textView, int i, KeyEvent keyEvent) {
                // Like the button path, this path sets disabled before attemptRegister.
                if (privacyPolicy.isChecked() && !disabled) {
                    disabled = true;
                    attemptRegister();
                }
                return false;
            }
        });
    }


    /**
     * Loader ids 0, 1 and 2 map to profile emails, names and phones in onCreateLoader and
     * onLoadFinished.
     */
    private void populateAutoComplete() {
        if (mayRequestContacts()) {
            populateAutoComplete(0);
            populateAutoComplete(1);
            populateAutoComplete(2);
        }
    }

    private void populateAutoComplete(int type) {
        // initLoader reuses a loader that already has this id. A repeated call from a
        // ReadContactEvent therefore redelivers its data instead of creating a new loader.
        getLoaderManager().initLoader(type, null, this);
    }

    /**
     * Checks whether contacts may be read
     *
     * @return false if no permission else true
     */
    private boolean mayRequestContacts() {
        // Below Android M, contacts are assumed readable. From M on, only a granted READ_CONTACTS
        // counts, and no permission is requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (getActivity().checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed Places connection is only logged; nothing else in this class reacts to it.
        Log.d(TAG, "connection failed");
    }

    // activity helpers

    /**
     * permits user to enter only this symbols
     *
     * @param password user password
     * @return true if condition pass
     */
    private boolean isPasswordValid(String password) {
        // Accepts one or more ASCII letters, digits and the symbols @ . # $ % ^ & * _ and
        // backslash. The four backslashes in the Java string become one literal backslash in the
        // class. Example: "pass_1" matches, while "pass 1" fails on the space. The pattern is
        // compiled on every call.
        Pattern USER_PASSWORD_PATTERN =
                Pattern.compile("^[a-zA-Z0-9@.#$%^&*_\\\\]+$");
        return USER_PASSWORD_PATTERN.matcher(password).matches();
    }

    /**
     * Length of password
     *
     * @param password user password
     * @return true if condition pass
     */
    private boolean isPasswordValidLength(String password) {
        // At least six characters: "abc12" (5) fails and "abc123" (6) passes.
        return password.length() > 5;
    }

    /**
     * @param phone to format
     * @return E164 format
     */
    private String phoneFormatterSave(String phone) {
        // Numbers without a leading plus are parsed using the default locale's country as the
        // region. Parsed numbers are rewritten to E164, which is a plus sign followed by digits
        // only.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, Locale.getDefault().getCountry());
            phone = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // return phone number without formatting
        }
        // On a parse failure the input comes back unchanged, so callers can receive a number that
        // is not in E164 form.
        return phone;
    }

    /**
     * @param phone to check
     * @return true if condition pass
     */
    private boolean phoneValid(String phone) {
        // A parse failure leaves isValid false. A parsed number must also pass the library's
        // validity check.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean isValid = false;
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, Locale.getDefault().getCountry());
            isValid = phoneUtil.isValidNumber(numberProto);
        } catch (NumberParseException e) {
            // unparsable number is treated as invalid
        }
        return isValid;
    }

    private boolean isEmailValid(String email) {
        // Uses the platform email pattern on the raw text. Nothing is trimmed, so surrounding
        // spaces make the match fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Clears field errors while the user types
     */
    private class MyTextWatcher implements TextWatcher {

        /**
         * The field this watcher serves; onTextChanged switches on its id.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // nothing here
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Phone has no case because the phone field uses the formatting watcher, not this one.
            switch (view.getId()) {
                case R.id.email:
                    layoutEmail.setError(null);
                    layoutEmail.setErrorEnabled(false);
                    break;
                case R.id.name:
                    layoutName.setError(null);
                    layoutName.setErrorEnabled(false);
                    break;
                case R.id.city:
                    // Every change to the city text requests new predictions, including text set
                    // by code such as the focus reset and a dropdown pick. Only the message is
                    // cleared here; the error flag is not turned off.
                    adapter.autoCompletePlacesLoadData(charSequence.toString());
                    layoutCity.setError(null);
                    break;
                case R.id.pass_type:
                    layoutPassword.setError(null);
                    layoutPassword.setErrorEnabled(false);
                    break;
                case R.id.pass_type_confirm:
                    layoutPasswordConfirm.setError(null);
                    layoutPasswordConfirm.setErrorEnabled(false);
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // nothing here
        }
    }

    /**
     * Validates fields and return false if it empty or not valid
     * Also displays proper error message
     *
     * @return false if invalid or empty
     */
    private boolean validateEmail() {
        // Empty and malformed emails get different messages. On failure, focus and the soft
        // keyboard move to the email field.
        String username = getText(emailView);
        boolean passed = false;
        // Check for a valid email address.
        if (TextUtils.isEmpty(username)) {
            layoutEmail.setError(getString(R.string.error_field_required));
            requestFocus(emailView);
        } else if (!isEmailValid(username)) {
            layoutEmail.setError(getString(R.string.error_invalid_email));
            requestFocus(emailView);
        } else {
            layoutEmail.setError(null);
            layoutEmail.setErrorEnabled(false);
            passed = true;
        }
        return passed;
    }

    /**
     * Validate phone, empty is ok but if not empty should pass validation
     *
     * @return true if phone field empty or valid, false if phone not valid
     */
    private boolean validatePhone() {
        boolean passed = false;
        // An empty field passes, and so does any number the library accepts after getPhone has
        // stripped and formatted it.
        if (!TextUtils.isEmpty(getPhone()) && !phoneValid(getPhone())) {
            layoutPhone.setError(getString(R.string.error_invalid_phone));
            requestFocus(phoneView);
        } else {
            layoutPhone.setError(null);
            layoutPhone.setErrorEnabled(false);
            passed = true;
        }
        return passed;
    }

    /**
     * @return true if pass
     */
    private boolean validatePassword() {
        // Check if password is valid.
        String password = getText(passwordView);
        String passwordConfirm = getText(passwordConfirmView);
        boolean passed = false;
        // Checks run in this order: empty, length, characters, then the match with the
        // confirmation. Only the first failure is shown. Example: "ab#" reports the length error
        // even though its characters are allowed. The confirmation is compared only once the
        // password itself passes.
        if (TextUtils.isEmpty(password)) {
            layoutPassword.setError(getString(R.string.error_password_required));
            requestFocus(passwordView);
        } else if (!isPasswordValidLength(password)) {
            layoutPassword.setError(getString(R.string.error_invalid_password));
            requestFocus(passwordView);
        } else if (!isPasswordValid(password)) {
            layoutPassword.setError(getString(R.string.error_invalid_password_chars));
            requestFocus(passwordView);
        } else {
            layoutPassword.setError(null);
            layoutPassword.setErrorEnabled(false);
            // A mismatch is shown on the confirmation field, not on the password field.
            if (!password.equals(passwordConfirm)) {
                layoutPasswordConfirm.setError(getString(R.string.error_password_confirm));
                requestFocus(passwordConfirmView);
            } else {
                layoutPasswordConfirm.setError(null);
                layoutPasswordConfirm.setErrorEnabled(false);
                passed = true;
            }
        }
        return passed;
    }

    /**
     * @return true if passed
     */
    private boolean validateName() {
        boolean passed = false;
        // Any non-empty name passes, including one made only of spaces.
        if (TextUtils.isEmpty(getText(nameView))) {
            layoutName.setError(getString(R.string.error_name_required));
            requestFocus(nameView);
        } else {
            layoutName.setError(null);
            layoutName.setErrorEnabled(false);
            passed = true;
        }
        return passed;
    }

    // end activity helpers

    private void requestFocus(TextView view) {
        // Validators call this on each failure, so when several fields fail, the one checked last
        // ends up with focus and the keyboard request.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void cleanErrors() {
        // Focus moves to the snackbar anchor first. Only the messages are cleared; errorEnabled
        // stays as it was.
        coordinatorLayout.requestFocus();
        // Reset errors.
        layoutEmail.setError(null);
        layoutName.setError(null);
        layoutCity.setError(null);
        layoutPhone.setError(null);
        layoutPassword.setError(null);
        layoutPasswordConfirm.setError(null);
    }

    private String getText(TextView view) {
        return view.getText().toString();
    }

    private String getPhone() {
        // Spaces and hyphens are removed before parsing. Example: "12 34-56" becomes "123456",
        // which is then formatted to E164 if the library can parse it.
        String phone = phoneView.getText().toString().replaceAll("\\s+", "").replaceAll("-", "");
        return phoneFormatterSave(phone);
    }


    /**
     * Validate all fields and under the hood call sign up request
     */
    private void attemptRegister() {
        // All four validators run even after one fails, so every invalid field shows its error
        // together. Email is checked last, so it takes focus whenever it fails.
        cleanErrors();
        boolean cancel = false;
        if (!validatePassword()) {
            cancel = true;
        }
        if (!validatePhone()) {
            cancel = true;
        }
        if (!validateName()) {
            cancel = true;
        }
        if (!validateEmail()) {
            cancel = true;
        }
        if (cancel) {
            // No request is made, so the guard must be cleared here or later submits would be
            // ignored.
            disabled = false;
        } else {
            // Make autocomplete down disappear
            hideKeyboard(getActivity());
            if (checkInternetAccess()) {
                ((LoginActivity) getActivity()).setSwipeEnabled(false);
                showProgress(true);
                saveUser();
            } else {
                disabled = false;
                // The guard is cleared first, so the user can submit again once a connection is
                // available.
                activity.showLongSnack(R.string.no_internet);
            }
        }
    }

    private void saveUser() {
        User user = new User();
        user.setName(getText(nameView));
        // The email is lowercased to form the username, and the login step later uses this same
        // lowercased value.
        user.setUsername(getText(emailView).toLowerCase());
        user.setPassword(getText(passwordView));
        // this one not required
        user.setPhone(getPhone());
        // this one not required
        user.setHomeLocation(location);
        // this one not required
        user.setPlaceId(placeId);
        // Phone may be the raw stripped text if parsing failed. Location may be null even when
        // placeId is set, if the coordinate lookup has not answered or did not succeed.
        register(user);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Visibility is set immediately and again in onAnimationEnd, so the final state holds
            // once the alpha fade finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            regFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            regFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    regFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            regFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Id 0 builds the email query, id 1 the name query, and any other id the phone query. Each
     * reads the device owner's profile data rows filtered by MIME type, with primary rows first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return i == 0 ?
                new CursorLoader(getActivity(),
                        // Retrieve data rows for the device user's 'profile' contact.
                        Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI
                                , ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                        ProfileQuery.PROJECTION,
                        // Select only email addresses.
                        ContactsContract.Contacts.Data.MIMETYPE +
                                " = ?", new String[]{ContactsContract.CommonDataKinds.Email
                        .CONTENT_ITEM_TYPE},
                        // Show primary email addresses first. Note that there won't be
                        // a primary email address if the user hasn't specified one.
                        ContactsContract.Contacts.Data.IS_PRIMARY + " DESC") :
                i == 1 ? new CursorLoader(getActivity(),
                        // Retrieve data rows for the device user's 'profile' contact.
                        Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI
                                , ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                        ProfileQuery.PROJECTION2,
                        // Select only names.
                        ContactsContract.Contacts.Data.MIMETYPE +
                                " = ?", new String[]{ContactsContract.CommonDataKinds.StructuredName
                        .CONTENT_ITEM_TYPE},
                        // Show primary names first.
                        ContactsContract.Contacts.Data.IS_PRIMARY + " DESC") :
                        new CursorLoader(getActivity(),
                                // Retrieve data rows for the device user's 'profile' contact.
                                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI
                                        , ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                                ProfileQuery.PROJECTION3,
                                // Select only phone numbers.
                                ContactsContract.Contacts.Data.MIMETYPE +
                                        " = ?", new String[]{ContactsContract
                                .CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                                // Show primary phone numbers first.
                                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    // read from contacts
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Each branch collects column 0 of its cursor into a list and replaces the matching
        // field's suggestions. An empty cursor gives an empty list, because moveToFirst leaves it
        // past the last row.
        switch (cursorLoader.getId()) {
            case 0:
                List<String> emails = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    emails.add(cursor.getString(ProfileQuery.ADDRESS));
                    cursor.moveToNext();
                }

                addEmailsToAutoComplete(emails);
                break;
            case 1:
                List<String> names = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    names.add(cursor.getString(ProfileQuery.NAMES));
                    cursor.moveToNext();
                }
                addNamesToAutoComplete(names);
                break;
            case 2:
                List<String> phones = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    phones.add(cursor.getString(ProfileQuery.PHONES));
                    cursor.moveToNext();
                }
                addPhonesToAutoComplete(phones);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // nothing here
    }

    /**
     * Column lists for the three profile loaders. ADDRESS, NAMES and PHONES all point at column 0,
     * which is the email address, the display name and the number in their respective projections.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private interface ProfileQuery {

        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
        };

        String[] PROJECTION2 = {
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
        };

        String[] PROJECTION3 = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};

        int ADDRESS = 0;
        int NAMES = 0;
        int PHONES = 0;
    }

    /**
     * adds emails to autocomplete
     *
     * @param emailAddressCollection
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        R.layout.autocomplete_items, emailAddressCollection);
        // A fresh adapter is built on every load, so a reload replaces the earlier suggestions
        // instead of adding to them.
        emailView.setAdapter(adapter);
    }

    /**
     * adds names to autocomplete
     *
     * @param namesCollection
     */
    private void addNamesToAutoComplete(List<String> namesCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        R.layout.autocomplete_items, namesCollection);
        // Built the same way as the email adapter, from display names only.
        nameView.setAdapter(adapter);
    }

    /**
     * adds phones to autocomplete
     *
     * @param phonesCollection
     */
    private void addPhonesToAutoComplete(List<String> phonesCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(),
                        R.layout.autocomplete_items, phonesCollection);
        // Suggestions come from the NUMBER column as stored, before the formatting watcher or
        // getPhone touch them.
        phoneView.setAdapter(adapter);
    }


    /**
     * Tries to close current keyboard
     *
     * @param activity
     */
    private void hideKeyboard(Activity activity) {
        // When no view has focus, a new view is created so the call still has a view to read a
        // window token from.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // find current focused view for keyboard
        View view = activity.getCurrentFocus();
        // if no view focused create it
        if (view == null) {
            view = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private boolean checkInternetAccess() {
        // A false result makes attemptRegister stop before any request and show a snackbar.
        return AppFacade.getInstance().isInternet();
    }

    /* Request code for the place picker result */
    private static final int PICK_LOCATION_GET_NAME = 101;

    /**
     * Each step's execute receives the next step's input and a done hook, and returns what the
     * previous step invokes. The runnable saves the user. The save callback logs in with the saved
     * username and password. The login callback installs the access token as bearer auth and loads
     * the user "me". The last callback ends with null. Any error, or a null saved user turned into
     * a new AppError, goes straight to the final done handler.
     */
    public void register(final User user) {
        new Chainer().when(new Chain<Runnable, Callback<User, AppError>>() {
            @Override
            public Runnable execute(final Callback<User, AppError> next, Chain.Done done) {
                return new Runnable() {
                    @Override
                    public void run() {
                        user.save(next);
                    }
                };
            }
        }).then(new Chain<Callback<User, AppError>, Callback<Auth, AppError>>() {
            @Override
            public Callback<User, AppError> execute(final Callback<Auth, AppError> next, final Done done) {
                return new Callback<User, AppError>() {
                    @Override
                    public void onCompleted(User result) {
                        if (result != null) {
                            ClassicAuth classicAuth = new ClassicAuth(user.getUsername(), user.getPassword());
                            Auth.login(classicAuth, next);
                        } else {
                            done.done(new AppError());
                        }
                    }

                    @Override
                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).then(new Chain<Callback<Auth, AppError>, Callback<User, AppError>>() {
            @Override
            public Callback<Auth, AppError> execute(final Callback<User, AppError> next, final Done done) {
                return new Callback<Auth, AppError>() {
                    @Override
                    public void onCompleted(Auth result) {
                        RestifizerManager restifizerManager = Networking.getInstance().getRestifizerManager();
                        // The token must be configured before findById, so that the "me" request
                        // is sent as the newly logged-in user.
                        restifizerManager.configBearerAuth(result.getAccessToken());
                        User.findById("me", next);
                    }

                    @Override
                    public void onError(AppError error) {
                        done.done(error);
                    }
                };
            }
        }).then(new Chain<Callback<User, AppError>, Done>() {
            @Override
            public Callback<User, AppError> execute(final Done next, final Done done) {
                return new Callback<User, AppError>() {
                    @Override
                    public void onCompleted(User result) {
                        // The fetched user is not used; reaching this callback only marks the
                        // chain as successful.
                        next.done(null);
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
                // The guard is cleared on both outcomes, but only the failure branch restores the
                // form and swipe.
                disabled = false;
                if (throwable != null) {
                    int messageId;
                    if (throwable instanceof AppError) {
                        // An AppError supplies its own message resource; any other throwable shows
                        // the generic unknown-error text.
                        messageId = ((AppError) throwable).getErrorMessageCode();
                    } else {
                        messageId = R.string.unknown_error;
                    }
                    activity.showLongSnack(messageId);
                    // A fragment detached meanwhile has no form or pager left to restore.
                    if (isAdded()) {
                        showProgress(false);
                        ((LoginActivity) getActivity()).setSwipeEnabled(true);
                    }
                } else {
                    // The form stays hidden behind the progress view, and the host takes over
                    // through the callback, so setCallback must have been called before a
                    // successful attempt.
                    callbackOk.signInProceed();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful place-picker result with this request code is handled here; everything
        // else goes to the default handling.
        if (requestCode == PICK_LOCATION_GET_NAME && resultCode == Activity.RESULT_OK) {
            Place place = PlacePicker.getPlace(getActivity(), data);
            // Only the city text comes from the picked place; placeId and location are left as
            // they were.
            getLocText(place.getLatLng());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reverse-geocodes on a background thread to one locality name. No address, or any exception,
     * gives null, and onPostExecute writes that into the field, leaving it empty.
     */
    private void getLocText(final LatLng latLng) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Geocoder geocoder;
                    geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    // At most one address is requested, and only its locality is used.
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (addresses.size() > 0) {
                        return addresses.get(0).getLocality();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String city) {
                cityView.setText(city);
            }
        }.execute();
    }

    /**
     * Must be called before a registration can succeed, because the done handler calls callbackOk
     * directly.
     */
    public void setCallback(SignInCallback callback) {
        this.callbackOk = callback;
    }

    @Subscribe
    public void on(ReadContactEvent event) {
        // Received only while the fragment is started. It reruns the permission check and the
        // three loaders, as when the form was built.
        Log.d(TAG, "event " + event);
        populateAutoComplete();
    }
}
