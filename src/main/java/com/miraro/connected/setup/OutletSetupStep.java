/*
 * Setup-flow state offering to keep outlet defaults or customize them. The generic screen maps two
 * text views to the two choices, and handleState records the choice as the skipped flag in the
 * shared setup data before moving forward.
 */
package com.miraro.connected.setup;

import com.miraro.connected.R;
import com.miraro.connected.device.AbstractDevice;

public class OutletSetupStep extends SetupFlow.SetupState<OutletSetupStep.OutletSetupAction> {

    public OutletSetupStep(SetupFlow owner)
    {
        super(owner, new StateFlags(false, true, false, false));
    }

    enum OutletSetupAction
    {
        UseOutletDefaults, UseOutletCustomized, Back
    }

    @Override
    protected void handleState(OutletSetupAction state, Object param1, Object param2) {
        switch (state)  {

            case UseOutletDefaults:
                getSetupData().setSkipped(true);

                // Choosing defaults sets each product's custom name to null and resets its
                // rectangle image.
                for (AbstractDevice device : getSetupData().getProducts()) {
                    device.setCustomName(null);
                    device.resetRectangleImage();
                }

                owner.requestMove(SetupFlow.Direction.Forward);
                break;

            case UseOutletCustomized:
                getSetupData().setSkipped(false);
                owner.requestMove(SetupFlow.Direction.Forward);
                break;

            case Back:
                // Back opens the cancel dialog instead of moving backward.
                owner.showCancelDialog();
                break;

        }
    }

    @Override
    void onStart() {
        // Passes the Back action, then pairs of view id and action: the no-thanks view gives
        // UseOutletDefaults, the customize view gives UseOutletCustomized.
        screen = new FragmentSetupGeneric<>(this, R.layout.fragment_lets_get_set_up, null, OutletSetupAction.Back,
                R.id.noThanksUseDefaultsTextView, OutletSetupAction.UseOutletDefaults,
                R.id.customizeOutletsTextView, OutletSetupAction.UseOutletCustomized);
    }

    @Override
    boolean handleEnterState() {
        return true;
    }



}
