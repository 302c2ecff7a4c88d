/*
 * Shows the product type's tutorial screen. The step is entered only when the type has at least
 * one tutorial step. Ready moves forward, back moves back, and help opens the type's app setup
 * page, moved Up.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsiteGeneric;
import com.miraro.connected.utilities.AppUtils;

public class TutorialSetup extends SetupFlow.SetupState<TutorialSetup.TutorialAction> {

    public TutorialSetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    @Override
    protected void handleState(TutorialAction state, Object value1, Object value2) {
        switch (state) {
            case Ready: {
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            case INeedHelp: {
                String url = getSetupData().getProductType().getAppSetupUrl();
                owner.requestMoveTo(new SSExternalOverride(owner, new FragmentWebsiteGeneric(url, AppUtils.getAppString(R.string.support))), SetupFlow.Direction.Up);
                break;
            }
            case Back: {
                owner.requestMove(SetupFlow.Direction.Backward);
                break;
            }
        }
    }

    @Override
    void onStart() {
        screen = new FragmentTutorialScreen(this);
    }

    @Override
    boolean handleEnterState() {
        // Example: a product type with zero tutorial steps skips straight past this step.
        return getSetupData().getProductType().getTutorialSteps().size() >= 1;
    }

    public enum TutorialAction {
        Ready,
        INeedHelp,
        Back,
    }
}
