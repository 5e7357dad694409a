/*
 * Drives one screen that runs one of three account flows: email verification, password recovery
 * and password change. The mode comes from an intent extra or from the path of an opened link, and
 * onCreate starts at most one of startRecovery, startChange or startEmailVerify, in that order of
 * precedence. Each flow wires a button to a submit method. The submit method checks the input and
 * locks the fields, then calls User or Auth methods whose callbacks either move to another screen
 * or unlock the form. The shared disabled flag blocks a second submit or Up press while one is
 * still being handled.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Chain;
import com.valronix.fastore.common.Chain.Done;
import com.valronix.fastore.common.Chainer;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Auth;
import com.valronix.fastore.models.User;
import com.valronix.fastore.network.ClassicAuth;

import java.util.regex.Pattern;

public class VerificationActivity extends BaseActivity {

    /**
     * Intent extra keys, read in onCreate with an else-if chain, so when several are present only
     * the first in this order is used: recovery, then email verification, then change password.
     */
    public static final String RECOVERY_PASSWORD = "recovery_password";
    public static final String EMAIL_VERIFICATION = "email_verification";
    public static final String CHANGE_PASSWORD = "change_password";
    /**
     * Extra put on the profile screen intent after a successful email verification.
     */
    public static final String SHOW_VERIFY_MESSAGE = "show_verify_message";

    /**
     * Provider value that marks an account as having its own password. It decides whether a
     * current password is asked for and checked when changing the password.
     */
    public static final String PROVIDER_LOCAL = "local";

    private static final String TAG = "VerificationActivity";

    private boolean recoveryPassword = false;
    private boolean emailVerification = false;
    private boolean changePassword = false;

    private ActionBar actionBar;

    private TextView noteText;
    private TextView noteTextPassword;
    private TextInputLayout layoutCode;
    private TextInputLayout layoutPassword;
    private TextInputLayout layoutPasswordConfirm;
    private TextInputLayout layoutPasswordCurrent;

    private EditText receivedCode;
    private EditText password;
    private EditText passwordConfirm;
    private EditText passwordCurrent;
    /**
     * Recovery code stored by submitRestifizer when the code form is submitted, and sent to the
     * server later by resetPassword together with the new password.
     */
    private String forgotPassCode;

    private Button submitCode;
    private Button savePassword;
    private View progressView;
    private View progressPassword;
    private LinearLayout globalView;
    private RelativeLayout recoveryView;
    private RelativeLayout passwordView;

    /**
     * Last path segment of an opened link. When it is not empty it is copied into the code field,
     * so the user does not have to type it.
     */
    private String token;

    private User user;
    /**
     * Whether startEmailVerify asks the server to send a new code. It starts true and is cleared
     * only when the screen was opened from a verify link, because that link already carries the
     * code.
     */
    private boolean sentCode = true;
    /**
     * Guards against double taps. Every click handler sets it before acting, and each path clears
     * it again when it stops without leaving the screen: a failed check, no connection, an error
     * callback or a finished step.
     */
    private boolean disabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification);

        Intent intent = getIntent();
        AppFacade.initialize(this);

        Bundle extras = getIntent().getExtras();

        // An extra with value false still stops the else-if chain, so any later key is then never
        // read.
        if(extras != null){
            if (extras.containsKey(RECOVERY_PASSWORD)) {
                recoveryPassword = extras.getBoolean(RECOVERY_PASSWORD);
            } else if (extras.containsKey(EMAIL_VERIFICATION)) {
                emailVerification = extras.getBoolean(EMAIL_VERIFICATION);
            } else if(extras.containsKey(CHANGE_PASSWORD)){
                changePassword = extras.getBoolean(CHANGE_PASSWORD);
            }
        }

        // Opening a link can switch the mode on as well as the extras. Example: path
        // "/reset/abc123" gives token "abc123" and turns on recovery. A path that ends in "/"
        // gives an empty token and leaves the mode as set by the extras.
        if(intent != null && intent.getData() != null) {
            String path = intent.getData().getPath();
            token = path.substring(path.lastIndexOf("/") + 1);

            if(!token.isEmpty()){
                if(path.contains("reset")){
                    recoveryPassword = true;
                } else if(path.contains("verify")){
                    // A verify link applies the stored bearer auth and starts the refresh service
                    // before verification runs. Without the auth, the verify call made later from
                    // submitEmailRestifizer would go out without the user's credentials.
                    Auth auth = AppFacade.getInstance().getAuth();
                    Auth.setBearerAuth(auth);
                    RefreshService.startMe(getApplicationContext());

                    emailVerification = true;
                    sentCode = false;
                }
            }
        }

        // The current user is needed by the email verification and change password flows.
        // startChange and submitPassword read its provider, so those paths expect it to be
        // non-null.
        user = AppFacade.getInstance().getCurrentUser();

        Toolbar myToolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }

        layoutCode = Utils.findView(this, R.id.layout_received_code);
        layoutPassword = Utils.findView(this, R.id.layout_password);
        layoutPasswordConfirm = Utils.findView(this, R.id.layout_password_confirm);
        layoutPasswordCurrent = Utils.findView(this, R.id.layout_password_current);

        noteText = Utils.findView(this, R.id.note_text);
        noteTextPassword = Utils.findView(this, R.id.note_text_password);

        receivedCode = Utils.findView(this, R.id.received_code);

        password = Utils.findView(this, R.id.pass_type);
        passwordConfirm  = Utils.findView(this, R.id.pass_type_confirm);
        passwordCurrent = Utils.findView(this, R.id.pass_type_current);

        submitCode = Utils.findView(this, R.id.submit_code);
        savePassword = Utils.findView(this, R.id.submit_password);

        progressView = Utils.findView(this, R.id.submit_progress);
        progressPassword = Utils.findView(this, R.id.password_progress);
        coordinatorLayout = Utils.findView(this, R.id.snackbar_position);
        globalView = Utils.findView(this, R.id.grand_wrapper);
        recoveryView = Utils.findView(this, R.id.recovery_wrapper);
        passwordView = Utils.findView(this, R.id.password_wrapper);

        receivedCode.addTextChangedListener(new MyTextWatcher(receivedCode));
        // The password fields get the default typeface and a password mask set in code, so all
        // three look the same and hide what is typed.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.addTextChangedListener(new MyTextWatcher(password));

        passwordConfirm.setTypeface(Typeface.DEFAULT);
        passwordConfirm.setTransformationMethod(new PasswordTransformationMethod());
        passwordConfirm.addTextChangedListener(new MyTextWatcher(passwordConfirm));

        passwordCurrent.setTypeface(Typeface.DEFAULT);
        passwordCurrent.setTransformationMethod(new PasswordTransformationMethod());
        passwordCurrent.addTextChangedListener(new MyTextWatcher(passwordCurrent));

        if (token != null && !token.isEmpty()) {
            receivedCode.setText(token);
        }

        // With no mode set, neither wrapper view is made visible by this code, and the Up button
        // falls back to the parent activity.
        if (recoveryPassword) {
            startRecovery();
        } else if (changePassword) {
            startChange();
        } else if (emailVerification) {
            startEmailVerify();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bus is registered only while the screen is in the foreground, matching the
        // unregister call in onPause.
        AppFacade.getInstance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppFacade.getInstance().getBus().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // While a submit is running, Up is ignored and reported as not handled. Otherwise
                // the flag is held only for the duration of this synchronous branch.
                if(!disabled) {
                    disabled = true;

                    // Recovery returns to login, while change and email verification both return
                    // to the profile screen. Each finishes this screen, so back does not bring it
                    // up again.
                    if (recoveryPassword) {
                        Intent login = new Intent(this, LoginActivity.class);
                        startActivity(login);
                        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                        finish();
                    } else if (changePassword) {
                        Intent profile = new Intent(this, UserProfileActivity.class);
                        startActivity(profile);
                        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                        finish();
                    } else if (emailVerification) {
                        Intent profile = new Intent(this, UserProfileActivity.class);
                        startActivity(profile);
                        overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                        finish();
                    } else {
                        Intent upIntent = NavUtils.getParentActivityIntent(this);
                        NavUtils.navigateUpTo(this, upIntent);
                    }

                    disabled = false;
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void startEmailVerify() {
        if(actionBar != null) {
            actionBar.setTitle(getString(R.string.email_title));
        }

        recoveryView.setVisibility(View.VISIBLE);
        noteText.setText(getString(R.string.note_text_recovery));

        // The result of asking for a new code is ignored, so a failure here does not block the
        // user from typing a code they already have.
        if(sentCode) {
            user.verificationStart(user.getUsername(), new Callback<Boolean, AppError>() {

                @Override
                public void onCompleted(Boolean aBoolean) {
                }

                @Override
                public void onError(AppError error) {
                }
            });
        }

        submitCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!disabled) {
                    disabled = true;
                    submitEmailCode();
                }
            }
        });
    }

    private void startRecovery() {
        if(actionBar != null) {
            actionBar.setTitle(getString(R.string.recovery_title));
        }

        // Recovery first shows only the code form. The password form is revealed by
        // showPasswordForm once a code has been entered.
        recoveryView.setVisibility(View.VISIBLE);
        noteText.setText(getString(R.string.note_text_recovery));

        submitCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!disabled) {
                    disabled = true;
                    submitRecoveryCode();
                }
            }
        });

        // The save listener is set up now but can only be reached after the password view becomes
        // visible. It passes false, so no current password is required and resetPassword is used.
        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!disabled) {
                    disabled = true;
                    submitPassword(false);
                }
            }
        });
    }

    private void startChange() {
        if(actionBar != null) {
            actionBar.setTitle(getString(R.string.change_title));
        }

        // Change mode skips the code form and shows the password form at once, including the
        // current password field that recovery does not show.
        passwordView.setVisibility(View.VISIBLE);
        noteTextPassword.setVisibility(View.GONE);
        layoutPasswordCurrent.setVisibility(View.VISIBLE);

        // Accounts from another provider that never set a password have no current password to
        // type, so the field is disabled. submitPassword and savePasswordRestifizer skip it under
        // the same condition.
        if(!user.getProvider().equals(PROVIDER_LOCAL) && !user.isSocialPassword()) {
            passwordCurrent.setEnabled(false);
        }

        savePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!disabled) {
                    disabled = true;
                    submitPassword(true);
                }
            }
        });
    }

    private void submitEmailCode() {

        // Clears any earlier error first, so a stale message does not stay next to a code that is
        // now filled in.
        layoutCode.setError(null);

        String code = receivedCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(code)) {
            layoutCode.setError(getString(R.string.error_code_required));
            focusView = receivedCode;
            cancel = true;
        }

        // An empty code puts focus back on the field, opens the keyboard and releases the lock, so
        // the user can correct it and submit again.
        if (cancel) {
            focusView.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
            disabled = false;
        } else {
            hideKeyboard(this);
            globalView.requestFocus();

            // Inputs are locked and progress is shown only once a connection is known. Without a
            // connection the lock is released and a snackbar explains why.
            if (checkInternetAccess()) {
                submitCode.setEnabled(false);
                enabledField(false, receivedCode);
                progressView.setVisibility(View.VISIBLE);

                submitEmailRestifizer(code);
            } else {
                disabled = false;
                showLongSnack(R.string.no_internet);
            }
        }
    }

    /**
     * Same checks and locking as submitEmailCode, but a valid code goes to submitRestifizer
     * instead of the server.
     */
    private void submitRecoveryCode() {

        layoutCode.setError(null);

        String code = receivedCode.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(code)) {
            layoutCode.setError(getString(R.string.error_code_required));
            focusView = receivedCode;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
            disabled = false;
        } else {
            hideKeyboard(this);
            globalView.requestFocus();

            if (checkInternetAccess()) {
                submitCode.setEnabled(false);
                enabledField(false, receivedCode);
                progressView.setVisibility(View.VISIBLE);

                submitRestifizer(code);
            } else {
                disabled = false;
                showLongSnack(R.string.no_internet);
            }
        }
    }

    /**
     * The code is not checked here. It is only stored, and the server sees it together with the
     * new password in resetPassword.
     */
    private void submitRestifizer(String code) {
        forgotPassCode = code;
        showPasswordForm();
    }

    /**
     * Hiding the code view and showing the password view completes the step, so the lock is
     * released here rather than in a callback.
     */
    private void showPasswordForm() {
        recoveryView.setVisibility(View.GONE);
        passwordView.setVisibility(View.VISIBLE);

        disabled = false;
    }

    /**
     * Shared by recovery (change false) and change (change true). Only the first failing check
     * among current password, new password empty, length and characters sets an error. The match
     * check always runs after it and, when it fails, takes the focus. Example: empty new password
     * with confirm "x" shows both errors, and focus goes to the confirm field.
     */
    private void submitPassword(boolean change) {
        layoutPassword.setError(null);
        layoutPasswordConfirm.setError(null);
        layoutPasswordCurrent.setError(null);

        String pass = password.getText().toString();
        String passConfirm = passwordConfirm.getText().toString();
        String passCurrent = passwordCurrent.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The current password is required only when changing, and only for local accounts or
        // accounts that already set a password.
        if (TextUtils.isEmpty(passCurrent) && change && (user.getProvider().equals(PROVIDER_LOCAL) || user.isSocialPassword())) {
            layoutPasswordCurrent.setError(getString(R.string.error_current_password_required));
            focusView = passwordCurrent;
            cancel = true;
        } else if (TextUtils.isEmpty(pass)) {
            layoutPassword.setError(getString(R.string.error_password_required));
            focusView = password;
            cancel = true;
        } else if (!isPasswordValidLength(pass)) {
            layoutPassword.setError(getString(R.string.error_invalid_password));
            focusView = password;
            cancel = true;
        } else if (!isPasswordValid(pass)) {
            layoutPassword.setError(getString(R.string.error_invalid_password_chars));
            focusView = password;
            cancel = true;
        }

        if (!pass.equals(passConfirm)) {
            layoutPasswordConfirm.setError(getString(R.string.error_password_confirm));
            focusView = passwordConfirm;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
            disabled = false;
        } else {
            hideKeyboard(this);
            globalView.requestFocus();

            if (checkInternetAccess()) {
                // The current password field is locked as well even in recovery, where it is
                // hidden. The error callbacks unlock the same three fields.
                enabledField(false, password, passwordConfirm, passwordCurrent);
                savePassword.setEnabled(false);
                progressPassword.setVisibility(View.VISIBLE);

                if(change){
                    savePasswordRestifizer(passCurrent, pass);
                } else {
                    resetPassword(pass);
                }
            } else {
                disabled = false;
                showLongSnack(R.string.no_internet);
            }
        }
    }

    /**
     * Toggles focus, click and long click on each field instead of enabled state. Passing true
     * restores input after a failed request.
     */
    private void enabledField(boolean enable, EditText... fields) {
        for(EditText field: fields) {
            field.setFocusable(enable);
            field.setFocusableInTouchMode(enable);
            field.setClickable(enable);
            field.setLongClickable(enable);
        }
    }

    private void resetPassword(String pass) {
        // Sends the code stored from the earlier step together with the new password. Success
        // leads to the login screen, and an error unlocks the form and shows the server's message.
        User.resetPassword(forgotPassCode, pass, new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                progressPassword.setVisibility(View.GONE);

                Intent intent = new Intent(VerificationActivity.this, LoginActivity.class);
                // Clears the back stack down to the login screen, and this screen finishes even
                // with no login screen below it, so back does not return to the reset form.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                disabled = false;
            }

            @Override
            public void onError(AppError error) {
                disabled = false;
                enabledField(true, password, passwordConfirm, passwordCurrent);
                savePassword.setEnabled(true);
                progressPassword.setVisibility(View.GONE);
                showLongSnack(error.getErrorMessageCode());
            }
        });
    }

    /**
     * Runs three steps in sequence. The first verifies the old password by logging in, or passes
     * null straight on for accounts without one. The second sets the new password, marks that a
     * password now exists and saves the user. The third reports completion. An error in any step
     * reaches the final done handler.
     */
    private void savePasswordRestifizer(final String oldPassword, final String newPassword) {

        new Chainer().when(new Chain<Runnable, Callback<Auth, AppError>>() {

            @Override
            public Runnable execute(final Callback<Auth, AppError> next, Done done) {
                return new Runnable() {
                    @Override
                    public void run() {
                        if(user.getProvider().equals(PROVIDER_LOCAL) || user.isSocialPassword()){

                            ClassicAuth classicAuth = new ClassicAuth(user.getUsername(), oldPassword);
                            Auth.login(classicAuth, next);
                        } else {
                            next.onCompleted(null);
                        }
                    }
                };
            }
        }).then(new Chain<Callback<Auth, AppError>, Callback<User, AppError>>() {
            @Override
            public Callback<Auth, AppError> execute(final Callback<User, AppError> next, final Done done) {

                return new Callback<Auth, AppError>() {
                    @Override
                    public void onCompleted(Auth auth) {
                        // Setting the social password flag means a later change from this account
                        // will ask for and check the current password.
                        user.setPassword(newPassword);
                        user.setSocialPassword(true);

                        user.save(next);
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
                    public void onCompleted(User savedUser) {
                        // Completion is signalled only when a saved user comes back.
                        if (savedUser != null) {
                            next.done(null);
                        }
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
                disabled = false;

                if (throwable != null) {
                    Log.w(TAG, throwable);

                    int messageId;

                    if (throwable instanceof AppError) {
                        messageId = ((AppError) throwable).getErrorMessageCode();
                    } else {
                        messageId = R.string.unknown_error;
                    }

                    // A login failure here means the current password was wrong, so it is reported
                    // as an incorrect password rather than as wrong login data.
                    if(messageId == R.string.error_incorrect_login_data) {
                        showLongSnack(R.string.error_incorrect_password);
                    } else {
                        showLongSnack(messageId);
                    }

                    enabledField(true, password, passwordConfirm, passwordCurrent);
                    progressPassword.setVisibility(View.GONE);
                    savePassword.setEnabled(true);
                } else {
                    // After success the user is logged out, with a new_password flag in the
                    // extras, and any social session is logged out as well, so the user has to
                    // sign in with the new password.
                    Bundle extras = new Bundle();
                    extras.putBoolean("new_password", true);

                    AppFacade.getInstance().logout(extras, VerificationActivity.this);
                    AppFacade.getInstance().logoutSocial(VerificationActivity.this, null);
                }
            }
        });
    }

    private void submitEmailRestifizer(String code) {
        user.verify(code, new Callback<Boolean, AppError>() {

            @Override
            public void onCompleted(Boolean aBoolean) {
                // Only a true result marks the user verified and stores it as the current user
                // before opening the profile with the verify message. A false result just unlocks
                // the form and shows no message.
                if(aBoolean) {
                    user.setVerified(true);
                    AppFacade.getInstance().setCurrentUser(user);

                    Intent intent = new Intent(VerificationActivity.this, UserProfileActivity.class);
                    // Clears the screens above the profile from the back stack, so back does not
                    // return to this form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(SHOW_VERIFY_MESSAGE, true);

                    startActivity(intent);
                    overridePendingTransition(R.anim.fast_fade_in, android.R.anim.fade_out);
                    finish();
                } else {
                    submitCode.setEnabled(true);
                    enabledField(true, receivedCode);
                    progressView.setVisibility(View.GONE);
                }

                disabled = false;
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                disabled = false;
                submitCode.setEnabled(true);
                enabledField(true, receivedCode);
                progressView.setVisibility(View.GONE);
                showLongSnack(error.getErrorMessageCode());
            }
        });
    }

    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();

        // When nothing has focus, a new View is created so the call still has a view to take a
        // window token from.
        if(currentFocus == null){
            currentFocus = new View(activity);
        }

        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    private boolean checkInternetAccess() {
        return AppFacade.getInstance().isInternet();
    }

    /**
     * Requires at least 6 characters. For example "abc12" (5) is rejected and "abc123" is
     * accepted.
     */
    private boolean isPasswordValidLength(String password) {
        return password.length() > 5;
    }

    /**
     * Accepts only ASCII letters, digits and the characters @ . # $ % ^ & * _ and backslash, one
     * or more of them. Any space or other symbol fails.
     */
    private boolean isPasswordValid(String password) {
        final Pattern USER_PASSWORD_PATTERN = Pattern.compile("^[a-zA-Z0-9@.#$%^&*_\\\\]+$");

        return USER_PASSWORD_PATTERN.matcher(password).matches();
    }

    /**
     * Hides a field's error as soon as its text changes, so a message set by a failed submit goes
     * away while the user edits. One watcher instance is made per field and picks the layout by
     * the field's id.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch (view.getId()) {
                case R.id.received_code:
                    layoutCode.setErrorEnabled(false);
                    break;

                case R.id.pass_type_current:
                    layoutPasswordCurrent.setErrorEnabled(false);
                    break;
                case R.id.pass_type:
                    layoutPassword.setErrorEnabled(false);
                    break;
                case R.id.pass_type_confirm:
                    layoutPasswordConfirm.setErrorEnabled(false);
                    break;
            }
        }

        public void afterTextChanged(Editable editable) {
        }
    }
}
