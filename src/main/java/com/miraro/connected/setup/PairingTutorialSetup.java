/*
 * Shows one pairing tutorial screen, picked by the PairingStep passed to the constructor. The step
 * is entered only for product types that use dimmer setup, and then only for AddToNetwork or when
 * the setup is busy. The busy flag also picks between the primary and solo network screens. Help
 * opens the support web page for this tutorial number, moved Up.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsiteGeneric;
import com.miraro.connected.utilities.AppUtils;

public class PairingTutorialSetup extends SetupFlow.SetupState<PairingTutorialSetup.PairingTutorialAction> {

    /**
     * Fixed for the life of this instance. It decides the screen, the entry rule and the help
     * page.
     */
    private final PairingStep step;

    public PairingTutorialSetup(SetupFlow owner, PairingStep step) {
        super(owner, StateFlags.STANDARD);
        this.step = step;
    }

    @Override
    protected void handleState(PairingTutorialAction state, Object value1, Object value2) {
        switch (state) {
            case Continue: {
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            case Help: {
                // Tutorial numbers start at one: PairPrimary is 1, PairSecondary is 2,
                // AddToNetwork is 3.
                int tutorialStep = step.ordinal() + 1;
                String url = getSetupData().getProductType().getTroubleshootUrl(tutorialStep);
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
        switch (step) {
            case PairPrimary: {
                screen = new FragmentTutorialInwall(this, FragmentTutorialInwall.TutorialStep.PutPrimaryInPairingMode);
                break;
            }
            case PairSecondary: {
                screen = new FragmentTutorialInwall(this, FragmentTutorialInwall.TutorialStep.PutSecondaryInPairingMode);
                break;
            }
            case AddToNetwork: {
                // SetupModeSetup sets busy when the user chooses to set up several products, and
                // that choice selects the primary network screen over the solo one.
                screen = new FragmentTutorialInwall(this, getSetupData().isBusy() ? FragmentTutorialInwall.TutorialStep.AddPrimaryToNetwork : FragmentTutorialInwall.TutorialStep.AddSoloToNetwork);
                break;
            }
        }
    }

    @Override
    boolean handleEnterState() {
        if (!getSetupData().getProductType().usesDimmerSetup()) {
            return false;
        }
        // Example: a dimmer product with busy false shows only AddToNetwork; with busy true it
        // shows all three steps.
        return step == PairingStep.AddToNetwork || getSetupData().isBusy();
    }

    public enum PairingTutorialAction {
        Continue,
        Help,
        Back,
    }

    enum PairingStep {
        PairPrimary,
        PairSecondary,
        AddToNetwork,
    }
}
