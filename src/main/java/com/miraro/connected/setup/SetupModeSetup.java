/*
 * Asks whether one product or several are being set up, for product types that use dimmer setup.
 * The answer is stored as the setup's busy flag, and then the flow moves forward. The screen's
 * text is filled with the product type's singular and plural names. Back returns to the previous
 * step.
 */
package com.miraro.connected.setup;

import app.colors.ProductType;

import com.miraro.connected.R;
import com.miraro.connected.main.FragmentWebsiteGeneric;

import java.util.ArrayList;
import java.util.List;

public class SetupModeSetup extends SetupFlow.SetupState<SetupModeSetup.SetupModeAction> {

    public SetupModeSetup(SetupFlow owner) {
        super(owner, StateFlags.STANDARD);
    }

    @Override
    protected void handleState(SetupModeAction state, Object value1, Object value2) {
        switch (state) {
            case SetupOne: {
                // The busy flag set here later decides which pairing tutorial steps appear and
                // which network screen they show.
                getSetupData().setBusy(false);
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }
            case SetupMultiple: {
                getSetupData().setBusy(true);
                owner.requestMove(SetupFlow.Direction.Forward);
                break;
            }

            case INeedHelp: {
                String url = "https://vendor.example/supportDimmerSwitchFindPrimary";
                String header = "Test screen";
                owner.requestMoveTo(new SSExternalOverride(owner, new FragmentWebsiteGeneric(url, header)), SetupFlow.Direction.Up);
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
        ProductType type = getSetupData().getProductType();
        FragmentSetupGeneric generic = new FragmentSetupGeneric<>(this, R.layout.fragment_setup_one_or_multiple, null, SetupModeAction.Back, R.id.setupOneLinearLayout, SetupModeAction.SetupOne, R.id.setupMultipleLinearLayout, SetupModeAction.SetupMultiple);
        // Order matters: the singular name comes first, then the plural name.
        List<Object> args = new ArrayList<>();
        args.add(type.getName());
        args.add(type.getPluralName());
        generic.setFormatArgs(args);
        screen = generic;
    }

    @Override
    boolean handleEnterState() {
        // Product types without dimmer setup skip this step and keep whatever busy value was set
        // before.
        return getSetupData().getProductType().usesDimmerSetup();
    }

    public enum SetupModeAction {
        SetupOne,
        SetupMultiple,
        INeedHelp,
        Back,
    }
}
