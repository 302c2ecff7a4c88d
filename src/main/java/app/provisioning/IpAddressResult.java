/*
 * Holds the usable device IP address chosen from a network config response, readable through
 * getAddress.
 */
package app.provisioning;

import java.net.InetAddress;

public class IpAddressResult {
    private final InetAddress address;

    IpAddressResult(final InetAddress address, final String macAddress, final String hostname) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
