/*
 * Device type for a socket: it reports the type name "Socket" and ProductType.Socket, can be built
 * from a pairing id or a ProductDevice, and adds nothing else.
 */
package com.miraro.connected.device;

import app.colors.ProductType;

public class Socket extends AbstractDevice {

    public Socket(String pairingId) {
        super(pairingId);
    }

    public Socket(ProductDevice productDevice) {
        super(productDevice);
    }

    @Override
    public String getDeviceType() {
        return typeName();
    }

    @Override
    public ProductType getModel() {
        return ProductType.Socket;
    }

    public static String typeName() {
        return "Socket";
    }
}
