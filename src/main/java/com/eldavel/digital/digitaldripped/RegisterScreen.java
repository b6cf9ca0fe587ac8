/*
 * Entry screen that logs the user in, registers a new account, or lets them skip straight to the
 * main activity. onCreate first checks for a stored login or a saved skip flag and, if either is
 * set, hands off to MainActivity before inflating any layout. Otherwise a link toggles
 * registrationMode between login and registration, updateMode relabels the controls, and submit
 * sends the email and password to the matching NetworkSource query. One callback serves both
 * queries: non-empty user data is stored as the user token and opens the main activity, and
 * anything else is shown as an error.
 */
package com.eldavel.digital.digitaldripped;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldavel.digital.digitaldripped.model.UserData;
import com.eldavel.digital.digitaldripped.network.NetworkSource;
import com.eldavel.digital.digitaldripped.network.OnLoginRequestComplete;
import com.eldavel.digital.digitaldripped.utils.Constants;
import com.eldavel.digital.digitaldripped.utils.Tools;

public class RegisterScreen extends AppCompatActivity {

    /**
     * Starts in registration mode; the switch link flips it and every submit reads it to pick the
     * request.
     */
    private int registrationMode = Constants.REGISTRATION_MODE_REGISTRATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means a logged-in or skipping user never sees this
        // layout, and the return keeps the listeners below from being wired.
        if (UserData.getInstance().isUserLoggedIn(this)
                || Tools.getBoolDataFromPreferences(Constants.REGISTRATION_SKIPPED, false, this)) {
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_register);
        updateMode();

        View submitView = findViewById(R.id.submitButton);
        if (submitView != null) {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submit();
                }
            });
        }

        View switchModeView = findViewById(R.id.switchModeTextView);
        if (switchModeView != null) {
            switchModeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Two-way toggle: login becomes registration, and any other value becomes
                    // login.
                    registrationMode = registrationMode == Constants.REGISTRATION_MODE_LOGIN
                            ? Constants.REGISTRATION_MODE_REGISTRATION
                            : Constants.REGISTRATION_MODE_LOGIN;
                    updateMode();
                }
            });
        }

        View forgotPasswordView = findViewById(R.id.forgotPasswordTextView);
        if (forgotPasswordView != null) {
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(RegisterScreen.this, ForgotPasswordWebViewActivity.class));
                }
            });
        }

        View skipView = findViewById(R.id.skipTextView);
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The skip flag is saved before leaving so the check at the top of onCreate
                    // bypasses this screen on later launches.
                    Tools.saveBoolDataInPreferences(Constants.REGISTRATION_SKIPPED, true, RegisterScreen.this);
                    startMainActivity();
                }
            });
        }
    }

    /**
     * Called once from onCreate and after every toggle so the labels always match
     * registrationMode; it also clears any error left from the previous mode.
     */
    private void updateMode() {
        boolean isLogin = registrationMode == Constants.REGISTRATION_MODE_LOGIN;

        Button submitButton = (Button) findViewById(R.id.submitButton);
        if (submitButton != null) {
            submitButton.setText(isLogin ? "Log in" : "Register");
        }

        TextView switchModeTextView = (TextView) findViewById(R.id.switchModeTextView);
        if (switchModeTextView != null) {
            switchModeTextView.setText(isLogin ? "New here? Register" : "Already registered? Log in");
        }

        showError("");
    }

    private void submit() {
        EditText emailEditText = (EditText) findViewById(R.id.emailEditText);
        EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        if (emailEditText == null || passwordEditText == null) {
            return;
        }

        // Only the email is trimmed; the password is sent exactly as typed, spaces included.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // Clears a previous error so a stale message isn't shown while the request is running.
        showError("");

        OnLoginRequestComplete onLoginRequestComplete = new OnLoginRequestComplete() {
            @Override
            public void onComplete(String error, String userData) {
                // Success is decided by the user data alone: if it is non-empty the error string
                // is ignored, and if it is null or empty the error string is displayed as given.
                if (!Tools.isNullOrEmpty(userData)) {
                    UserData.getInstance().setUserToken(RegisterScreen.this, userData);
                    startMainActivity();
                } else {
                    showError(error);
                }
            }
        };

        if (registrationMode == Constants.REGISTRATION_MODE_LOGIN) {
            NetworkSource.processLoginQuery(this, email, password, onLoginRequestComplete);
        } else {
            NetworkSource.processRegisterQuery(this, email, password, onLoginRequestComplete);
        }
    }

    private void showError(String error) {
        TextView errorTextView = (TextView) findViewById(R.id.errorTextView);
        if (errorTextView != null) {
            errorTextView.setText(error);
        }
    }

    /**
     * finish removes this screen from the back stack, so pressing back in the main activity does
     * not return here.
     */
    private void startMainActivity() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }
}
