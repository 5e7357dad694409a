package com.valronix.fastore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.valronix.fastore.adapters.AutoCompleteLocAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Auth;
import com.valronix.fastore.models.User;
import com.valronix.fastore.network.AuthInterface;
import com.valronix.fastore.network.SocialLogin;

/**
 * The signed-in user's account: edit name, e-mail, phone and town; verify the e-mail; change the
 * password; link or unlink social networks; log out; delete the account.
 */
public class UserProfileActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "UserProfileActivity";
    private static final String[] NETWORKS = {"facebook", "google", "twitter", "vk"};
    private static final String[] LINK_PATHS = {Auth.FB_LINK, Auth.GOOGLE_LINK, Auth.TWITTER_LINK, Auth.VK_LINK};

    private User user;
    private SocialLogin socialLogin;
    private GoogleApiClient placesClient;
    private AutoCompleteLocAdapter adapter;
    private EditText nameView, emailView, phoneView;
    private AutoCompleteTextView cityView;
    private TextView verifiedView;
    private View verifyButton;
    private SwitchCompat[] socialSwitches;
    private String placeId;
    private LatLng location;
    private int pendingNetwork;
    private boolean disabled;

    /** Link reports true and unlink false: either way the result is the new attachment state. */
    private final Callback<Boolean, AppError> linkCallback = new Callback<Boolean, AppError>() {
        @Override
        public void onCompleted(Boolean attached) {
            user.setSocialAttached(NETWORKS[pendingNetwork], attached);
            AppFacade.getInstance().setCurrentUser(user);
            linkDone(0);
        }

        @Override
        public void onError(AppError error) {
            linkDone(error.getErrorMessageCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFacade.initialize(this);
        setContentView(R.layout.activity_user_profile);
        user = AppFacade.getInstance().getCurrentUser();

        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.profile_title);
        }
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
        nameView = Utils.findView(this, R.id.profile_name);
        emailView = Utils.findView(this, R.id.profile_email);
        phoneView = Utils.findView(this, R.id.profile_phone);
        cityView = Utils.findView(this, R.id.profile_city);
        verifiedView = Utils.findView(this, R.id.profile_verified);
        verifyButton = Utils.findView(this, R.id.profile_verify);
        socialSwitches = new SwitchCompat[]{
                Utils.<SwitchCompat>findView(this, R.id.switch_facebook),
                Utils.<SwitchCompat>findView(this, R.id.switch_google),
                Utils.<SwitchCompat>findView(this, R.id.switch_twitter),
                Utils.<SwitchCompat>findView(this, R.id.switch_vk)};

        // Client id 0 for Places, 1 for Google sign-in (inside SocialLogin).
        placesClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API).build();
        adapter = new AutoCompleteLocAdapter(this, placesClient, cityView);
        cityView.setAdapter(adapter);
        cityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.autoCompletePlacesLoadData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AutocompletePrediction prediction = adapter.getItem(position);
                cityView.setText(prediction.getPrimaryText(null), false);
                placeId = prediction.getPlaceId();
                Places.GeoDataApi.getPlaceById(placesClient, placeId)
                        .setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(@NonNull PlaceBuffer places) {
                                if (places.getStatus().isSuccess()) {
                                    location = places.get(0).getLatLng();
                                }
                            }
                        });
            }
        });

        socialLogin = new SocialLogin(this, 1, new Callback<AuthInterface, AppError>() {
            @Override
            public void onCompleted(AuthInterface result) {
                if (result != null) {
                    user.link(result, linkCallback);
                } else {
                    linkDone(0);
                }
            }

            @Override
            public void onError(AppError error) {
                linkDone(error.getErrorMessageCode());
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disabled) return;
                switch (view.getId()) {
                    case R.id.profile_save:
                        saveProfile();
                        break;
                    case R.id.profile_verify:
                        openVerification(VerificationActivity.EMAIL_VERIFICATION);
                        break;
                    case R.id.profile_change_password:
                        openVerification(VerificationActivity.CHANGE_PASSWORD);
                        break;
                    case R.id.profile_logout:
                        AppFacade.getInstance().logoutSocial(UserProfileActivity.this, socialLogin.getGoogleApiClient());
                        AppFacade.getInstance().logout(UserProfileActivity.this);
                        break;
                    case R.id.profile_delete:
                        confirmDelete();
                        break;
                }
            }
        };
        int[] ids = {R.id.profile_save, R.id.profile_verify, R.id.profile_change_password,
                R.id.profile_logout, R.id.profile_delete};
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }

        showUser();
        if (getIntent().getBooleanExtra(VerificationActivity.SHOW_VERIFY_MESSAGE, false)) {
            showLongSnack(R.string.profile_snack_email_verified);
        }
    }

    private void showUser() {
        nameView.setText(user.getName());
        emailView.setText(user.getUsername());
        phoneView.setText(user.getPhone());
        placeId = user.getPlaceId();
        location = user.getHomeLocation();
        if (placeId != null && !placeId.isEmpty()) {
            Places.GeoDataApi.getPlaceById(placesClient, placeId)
                    .setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(@NonNull PlaceBuffer places) {
                            if (places.getStatus().isSuccess() && places.getCount() > 0) {
                                cityView.setText(places.get(0).getName(), false);
                            }
                            places.release();
                        }
                    });
        }
        verifiedView.setText(user.isVerified() ? R.string.profile_email_verified : R.string.profile_email_not_verified);
        verifyButton.setVisibility(user.isVerified() ? View.GONE : View.VISIBLE);
        showSocial();
    }

    private void showSocial() {
        boolean[] attached = {user.isFacebookAttached(), user.isGoogleAttached(),
                user.isTwitterAttached(), user.isVkAttached()};
        for (int i = 0; i < socialSwitches.length; i++) {
            socialSwitches[i].setOnCheckedChangeListener(null);
            socialSwitches[i].setChecked(attached[i]);
            socialSwitches[i].setOnCheckedChangeListener(this);
        }
    }

    /**
     * Switching on runs the network's sign-in and links its credential; switching off unlinks.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (disabled) {
            showSocial();
            return;
        }
        disabled = true;
        for (int i = 0; i < socialSwitches.length; i++) {
            if (socialSwitches[i] == button) pendingNetwork = i;
        }
        if (checked) {
            socialLogin.login(NETWORKS[pendingNetwork]);
        } else {
            user.unlink(LINK_PATHS[pendingNetwork], linkCallback);
        }
    }

    private void linkDone(int messageId) {
        disabled = false;
        showSocial();
        if (messageId != 0) showLongSnack(messageId);
    }

    private void saveProfile() {
        user.setName(nameView.getText().toString().trim());
        user.setUsername(emailView.getText().toString().trim().toLowerCase());
        user.setPhone(phoneView.getText().toString().trim());
        user.setPlaceId(placeId);
        user.setHomeLocation(location);
        if (user.isDataInvalid()) {
            showLongSnack(R.string.profile_error_data);
            return;
        }
        if (!AppFacade.getInstance().isInternet()) {
            showLongSnack(R.string.no_internet);
            return;
        }
        disabled = true;
        // The stored user has an empty password; null keeps it out of the update.
        user.setPassword(null);
        user.save(new Callback<User, AppError>() {
            @Override
            public void onCompleted(User result) {
                disabled = false;
                if (result != null) {
                    user = result;
                    AppFacade.getInstance().setCurrentUser(result);
                    showUser();
                }
                showLongSnack(R.string.profile_snack_saved);
            }

            @Override
            public void onError(AppError error) {
                disabled = false;
                showLongSnack(error.getErrorMessageCode());
            }
        });
    }

    private void openVerification(String mode) {
        Intent verification = new Intent(this, VerificationActivity.class);
        verification.putExtra(mode, true);
        startActivity(verification);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
    }

    private void confirmDelete() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialog.setMessage(R.string.profile_delete_confirm);
        alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAccount();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    private void deleteAccount() {
        disabled = true;
        user.delete(new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean result) {
                // AppFacade.logout would post a logout for the deleted user, so the session is
                // cleared directly.
                AppFacade.getInstance().logoutSocial(UserProfileActivity.this, socialLogin.getGoogleApiClient());
                AppFacade.getInstance().clearUser();
                Intent login = new Intent(UserProfileActivity.this, LoginActivity.class);
                login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(login);
                overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onError(AppError error) {
                disabled = false;
                showLongSnack(error.getErrorMessageCode());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent news = new Intent(this, NewsActivity.class);
            news.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(news);
            overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        socialLogin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "Places connection failed");
    }
}
