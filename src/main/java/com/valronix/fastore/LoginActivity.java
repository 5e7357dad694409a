package com.valronix.fastore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valronix.fastore.adapters.TabPagerAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.events.ReadContactEvent;
import com.valronix.fastore.models.Auth;
import com.valronix.fastore.models.User;
import com.valronix.fastore.network.AuthInterface;
import com.valronix.fastore.network.ClassicAuth;
import com.valronix.fastore.network.SocialLogin;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * Sign-in (page 0: e-mail and password, or a social network) and registration (page 1:
 * RegisterFragment). After success it returns to the screen named by "parentActivity" (NewsActivity
 * when there is none), opening the tab given as "currentTab".
 */
public class LoginActivity extends BaseActivity implements RegisterFragment.SignInCallback {

    private static final int REQUEST_READ_CONTACTS = 2;

    private SwipeViewPager viewPager;
    private SocialLogin socialLogin;
    private TextInputLayout layoutEmail, layoutPassword;
    private EditText emailView, passwordView;
    private View formView, progressView;
    private String parentActivity;
    private String sellerJson;
    private int currentTab;
    private boolean contactsRequested;
    private boolean disabled;

    private final Callback<Auth, AppError> loginCallback = new Callback<Auth, AppError>() {
        @Override
        public void onCompleted(Auth result) {
            signInProceed();
        }

        @Override
        public void onError(AppError error) {
            stopWork(error.getErrorMessageCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppFacade.initialize(this);
        setContentView(R.layout.activity_login);
        int targetTab = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            targetTab = extras.getInt("targetTab");
            currentTab = extras.getInt("currentTab");
            parentActivity = extras.getString(DrawerActivity.PARENT_ACTIVITY);
            sellerJson = extras.getString("seller_id");
        }
        Toolbar toolbar = Utils.findView(this, R.id.my_toolbar);
        toolbar.setTitle(R.string.login_title);
        setSupportActionBar(toolbar);
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);

        // Client id 1: RegisterFragment auto-manages its Places client under id 0 in this activity.
        socialLogin = new SocialLogin(this, 1, new Callback<AuthInterface, AppError>() {
            @Override
            public void onCompleted(AuthInterface result) {
                if (result != null) {
                    Auth.login(result, loginCallback);
                } else {
                    stopWork(0);
                }
            }

            @Override
            public void onError(AppError error) {
                stopWork(error.getErrorMessageCode());
            }
        });

        viewPager = Utils.findView(this, R.id.login_viewpager);
        TabLayout tabLayout = Utils.findView(this, R.id.login_tabs);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SignInFragment(), getString(R.string.login_tab_sign_in));
        adapter.addFragment(new RegisterFragment(), getString(R.string.login_tab_register));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) requestContacts();
            }
        });
        viewPager.setCurrentItem(targetTab);

        if (extras != null && extras.getBoolean("new_password")) {
            showLongSnack(R.string.login_snack_new_password);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a RegisterFragment restored by the fragment manager.
        if (fragment instanceof RegisterFragment) {
            ((RegisterFragment) fragment).setCallback(this);
        }
    }

    /**
     * Called by RegisterFragment: false while a registration runs, true again after a failure.
     */
    public void setSwipeEnabled(boolean enabled) {
        viewPager.swipeEnabled = enabled;
    }

    /**
     * The session is stored by Auth.login; the user is loaded before leaving so the next screen's
     * drawer shows the name and e-mail.
     */
    @Override
    public void signInProceed() {
        User.findById("me", new Callback<User, AppError>() {
            @Override
            public void onCompleted(User result) {
                AppFacade.getInstance().setCurrentUser(result);
                returnToParent();
            }

            @Override
            public void onError(AppError error) {
                returnToParent();
            }
        });
    }

    private void returnToParent() {
        // The service arms its refresh alarm at start only for a logged-in user, so a running one
        // arms it now and one no longer running is started again.
        if (RefreshService.instance != null) {
            RefreshService.instance.setAlarm();
        } else {
            RefreshService.startMe(this);
        }
        Intent intent = new Intent(this, NewsActivity.class);
        if (parentActivity != null && !parentActivity.isEmpty()) {
            intent.setClassName(this, parentActivity);
        }
        intent.putExtra("targetTab", currentTab);
        if (sellerJson != null) {
            intent.putExtra("seller_id", sellerJson);
        } else if (SellerPublicProfileActivity.class.getName().equals(parentActivity)) {
            // Without the seller the page cannot be rebuilt, so the open one is reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
        finish();
    }

    void initSignIn(View rootView) {
        layoutEmail = Utils.findView(rootView, R.id.layout_sign_in_email);
        layoutPassword = Utils.findView(rootView, R.id.layout_sign_in_password);
        emailView = Utils.findView(rootView, R.id.sign_in_email);
        passwordView = Utils.findView(rootView, R.id.sign_in_password);
        formView = Utils.findView(rootView, R.id.sign_in_form);
        progressView = Utils.findView(rootView, R.id.sign_in_progress);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disabled) return;
                switch (view.getId()) {
                    case R.id.sign_in_button:
                        attemptSignIn();
                        break;
                    case R.id.forgot_password:
                        forgotPassword();
                        break;
                    case R.id.sign_in_facebook:
                        if (startWork()) socialLogin.login("facebook");
                        break;
                    case R.id.sign_in_google:
                        if (startWork()) socialLogin.login("google");
                        break;
                    case R.id.sign_in_twitter:
                        if (startWork()) socialLogin.login("twitter");
                        break;
                    case R.id.sign_in_vk:
                        if (startWork()) socialLogin.login("vk");
                        break;
                }
            }
        };
        int[] ids = {R.id.sign_in_button, R.id.forgot_password, R.id.sign_in_facebook,
                R.id.sign_in_google, R.id.sign_in_twitter, R.id.sign_in_vk};
        for (int id : ids) {
            rootView.findViewById(id).setOnClickListener(listener);
        }
    }

    private void attemptSignIn() {
        String email = requireText(layoutEmail, emailView, R.string.error_field_required);
        String password = requireText(layoutPassword, passwordView, R.string.error_password_required);
        if (email != null && password != null && startWork()) {
            Auth.login(new ClassicAuth(email.toLowerCase(), password), loginCallback);
        }
    }

    private void forgotPassword() {
        String email = requireText(layoutEmail, emailView, R.string.error_field_required);
        if (email != null && startWork()) {
            User.forgotPassword(email.toLowerCase(), new Callback<Boolean, AppError>() {
                @Override
                public void onCompleted(Boolean result) {
                    stopWork(0);
                    Intent recovery = new Intent(LoginActivity.this, VerificationActivity.class);
                    recovery.putExtra(VerificationActivity.RECOVERY_PASSWORD, true);
                    startActivity(recovery);
                    overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                }

                @Override
                public void onError(AppError error) {
                    stopWork(error.getErrorMessageCode());
                }
            });
        }
    }

    /**
     * Returns the trimmed text, or null after showing errorId on the field when it is empty.
     */
    private String requireText(TextInputLayout layout, EditText field, int errorId) {
        String text = field.getText().toString().trim();
        layout.setError(TextUtils.isEmpty(text) ? getString(errorId) : null);
        return TextUtils.isEmpty(text) ? null : text;
    }

    private boolean startWork() {
        if (!AppFacade.getInstance().isInternet()) {
            showLongSnack(R.string.no_internet);
            return false;
        }
        disabled = true;
        formView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Ends a sign-in attempt; messageId 0 (a cancelled social sign-in) shows no message.
     */
    private void stopWork(int messageId) {
        disabled = false;
        formView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        if (messageId != 0) showLongSnack(messageId);
    }

    private void requestContacts() {
        if (!contactsRequested && ContextCompat.checkSelfPermission(this, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            contactsRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppFacade.getInstance().getBus().post(new ReadContactEvent());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        socialLogin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Page 0: the sign-in form; its views are handled by the activity.
     */
    public static class SignInFragment extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
            ((LoginActivity) getActivity()).initSignIn(rootView);
            return rootView;
        }
    }

    /**
     * A ViewPager whose swiping can be switched off.
     */
    public static class SwipeViewPager extends ViewPager {
        boolean swipeEnabled = true;

        public SwipeViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return swipeEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return swipeEnabled && super.onTouchEvent(event);
        }
    }
}
