package app.conduit;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Address and UDP port of a connection's peer (a relay node or directory).
 */
public final class Endpoint {

    public enum IpVersion {
        IPV4,
        IPV6
    }

    private InetSocketAddress socketAddress;

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    public void setSocketAddress(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    public InetAddress getAddress() {
        return socketAddress == null ? null : socketAddress.getAddress();
    }

    public void setAddress(InetAddress address, int port) {
        socketAddress = new InetSocketAddress(address, port);
    }

    public int getPort() {
        return socketAddress == null ? 0 : socketAddress.getPort();
    }

    public void setPort(int port) {
        setAddress(getAddress(), port);
    }

    public void incrementPort() {
        setPort(getPort() + 1);
    }

    /**
     * Null while no resolved address is set.
     */
    public IpVersion getIpVersion() {
        InetAddress address = getAddress();
        if (address instanceof Inet4Address) {
            return IpVersion.IPV4;
        }
        if (address instanceof Inet6Address) {
            return IpVersion.IPV6;
        }
        return null;
    }

    public boolean hasValidAddress() {
        InetAddress address = getAddress();
        return address != null && !address.isAnyLocalAddress() && !address.isMulticastAddress();
    }

    @Override
    public String toString() {
        return String.valueOf(socketAddress);
    }
}
