/*
 * Backs the connection-failed screen in the Failed state, exposing the pairing failure code and
 * packet error kept in the setup context. Retry starts a fresh PairAndConnectStep moving forward.
 * Back opens the cancel dialog instead of stepping backward.
 */
package com.miraro.connected.setup;

import app.colors.ErrorCode;

import com.cyritro.gattoip.packet.GoIPPacket;

public class ProductHelpStep extends SetupFlow.SetupState<ProductHelpStep.ConnectionFailedAction> {

    enum ConnectionFailedAction {
        RetryConnection,
        Back
    }

    public ProductHelpStep(SetupFlow controller) {
        super(controller, StateFlags.Failed);
    }

    public ErrorCode getConnectionFailedState() {
        return getSetupData().getPairingFailure();
    }

    public GoIPPacket.Error getError() {
        return getSetupData().getPacketError();
    }

    @Override
    protected void handleState(ConnectionFailedAction action, Object data, Object extraData) {
        switch (action) {
            case RetryConnection:
                owner.requestMoveTo(new PairAndConnectStep(owner), SetupFlow.Direction.Forward);
                break;

            case Back:
                owner.showCancelDialog();
                break;
        }
    }

    @Override
    void onStart() {
        screen = FragmentConnectionFailed.newInstance(this);
    }

    @Override
    boolean handleEnterState() {
        return true;
    }
}
