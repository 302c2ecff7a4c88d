/*
 * Shows help for a product that does not appear in the list. The step is always entered when
 * requested. Its actions either open a new PairingInfoStep or return to the previous step.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;

public class DontSeeProductSetup extends SetupFlow.SetupState<DontSeeProductSetup.DontSeeProductAction> {

    public DontSeeProductSetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    @Override
    protected void handleState(DontSeeProductAction state, Object value1, Object value2) {
        switch (state) {
            case MorePairingInformation: {
                owner.requestMoveTo(new PairingInfoStep(owner), SetupFlow.Direction.Forward);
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
        // Back is passed in both of the first two action slots, where other steps pass null in the
        // first.
        screen = new FragmentSetupGeneric<>(this, R.layout.fragment_is_dont_see_product, DontSeeProductAction.Back, DontSeeProductAction.Back, R.id.morePairingInformationTextView, DontSeeProductAction.MorePairingInformation);
    }

    @Override
    boolean handleEnterState() {
        // No condition can skip this step.
        return true;
    }

    public enum DontSeeProductAction {
        MorePairingInformation,
        Back,
    }
}
