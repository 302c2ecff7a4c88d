package com.miraro.connected.voice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.screen.BaseScreen;
import app.analytics.AnalyticsLogger;
import app.auth.AmazonAuthManager;
import app.colors.EnableState;
import app.colors.ErrorCode;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.miraro.connected.R;
import com.miraro.connected.main.BaseLifecycleFragment;
import com.miraro.connected.main.NavigationController;
import com.miraro.connected.utilities.ToastUtils;

/**
 * Sign-in screen that starts Amazon authorization. On success it opens product linking in the
 * Enabling state.
 */
public class FragmentSingleSignIn extends BaseLifecycleFragment {

    /**
     * The dim is shown before authorize.
     */
    private void startLogin(View view) {

        // Show the dim.

        NavigationController.getInstance().showDim();

        // Start the Amazon login authorization process.

        AmazonAuthManager manager = AmazonAuthManager.getInstance();

        manager.authorize(new AmazonAuthManager.AuthListener() {

            @Override
            public void onCancel(AuthCancellation cause) {

                // Inform the consumer that the auth was cancelled.

                ToastUtils.showToastResource(R.string.alexa_auth_cancelled, Toast.LENGTH_LONG);
            }

            @Override
            public void onError(AuthError ae) {

                // Report the error to the consumer.

                String text = getFormattedString(R.string.EC__Alexa_LoginError, ErrorCode.Alexa_LoginError);
                // The toast text comes from the error-code resource. Details carried by the
                // AuthError are not shown.
                ToastUtils.showToast(text, Toast.LENGTH_LONG);
            }

            // The logged-in flag is set before the linking screen opens, so that screen starts
            // with the account already marked logged in.
            @Override
            public void onSuccess() {

                // Analytics.

                AnalyticsLogger.trackFilter();

                // Set the logged-in status.

                VoiceAccessoryManager.getInstance().setLoggedIn(getContext(), true);

                // Show the linking of products screen.

                NavigationController.getInstance().showFragmentOverlap(FragmentLinkingProducts.newInstance(EnableState.Enabling));

                // Inform the consumer that they have successfully logged in.

                ToastUtils.showToastResource(R.string.alexa_login_successful, Toast.LENGTH_LONG);
            }
        });
    }

    private void setupSignInButton() {

        // Hook-up the sign in button.

        TextView signInTextView = rootView.findViewById(R.id.signInNowTextView);
        // The method reference passes the clicked view to startLogin, which does not use it.
        signInTextView.setOnClickListener(this::startLogin);
    }

    public static BaseScreen newInstance() {

        // Create the fragment.

        FragmentSingleSignIn fragmentSingleSignIn = new FragmentSingleSignIn();
        return fragmentSingleSignIn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Load the fragment view.

        rootView = inflater.inflate(R.layout.fragment_single_signin, null, false);
        // Inflating with no parent and attachToRoot false means no layout params from the
        // container are applied to rootView.
        setupSignInButton();
        return rootView;
    }
}
