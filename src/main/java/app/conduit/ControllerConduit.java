package app.conduit;

import app.crypto.DerivedCoin;

public class ControllerConduit extends IotDevice {

    // Controller credentials.
    private DerivedCoin credentials;

    /**
     * Controller conduit constructor.
     *
     * @param world World region code.
     * @param key   Controller credentials.
     */
    ControllerConduit(byte world, DerivedCoin key) {
        // The role is always CONTROLLER.
        super(Role.CONTROLLER, world);
        credentials = key;
    }

    /**
     * Accessor used to obtain controller identifier.
     *
     * @return Bytes comprising controller identifier.
     */
    @Override
    byte[] getControllerId() {
        // With no derived coin stored for the product, the controller presents an empty id.
        return credentials == null ? new byte[0] : credentials.getBytes();
    }

    /**
     * Accessor to get accessory id.
     *
     * @return Bytes comprising an accessory identifier.
     */
    @Override
    byte[] getAccessoryId() {
        // A controller always reports an empty accessory id, never null.
        return new byte[0];
    }
}
