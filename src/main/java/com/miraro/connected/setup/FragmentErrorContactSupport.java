/*
 * Shows a support screen with contact links and the setup's pairing failure code. Done, the right
 * option and back all send Back to ContactSupportController, so the screen has a single exit. The
 * controller is passed in through the constructor before the view is built.
 */
package com.miraro.connected.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.colors.ErrorCode;

import com.miraro.connected.R;
import com.miraro.connected.utilities.SupportLinks;

class FragmentErrorContactSupport extends FragmentSetup<ContactSupportController> {

    public FragmentErrorContactSupport(ContactSupportController viewModel){
        super();
        this.viewModel = viewModel;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_error_contact_support, null);

        SupportLinks.bindSupportLinks(this);

        showErrorCode();
        setUpDone();


        return rootView;
    }

    @Override
    public void onRightOptionClicked() {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; the controller's Back handling decides where to
        // go next.
        viewModel.enter(ContactSupportController.ContactSupportAction.Back);
        return true;
    }

    private void setUpDone(){
        TextView doneButton = (TextView) rootView.findViewById(R.id.doneTextView);
        doneButton.setOnClickListener((view) -> onDoneClicked(view));
    }

    private void onDoneClicked(View view){
        onBackPressed();
    }

    private void showErrorCode() {
        TextView errorCodeTextView = (TextView) rootView.findViewById(R.id.errorCodeTextView);
        // A missing error code is shown as ErrorCode.Unknown.
        ErrorCode errorCode = viewModel.getSetupData().getPairingFailure();
        if(errorCode == null){
            errorCode = ErrorCode.Unknown;
        }
        // Concatenation makes the display code a String before it is set as text.
        errorCodeTextView.setText("" + errorCode.getDisplayCode());
    }
}
