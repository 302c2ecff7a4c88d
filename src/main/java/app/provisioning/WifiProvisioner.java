package app.provisioning;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.MethodResult;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.GoIPWifiStatus;
import com.cyritro.gattoip.packet.NetCommandListener;
import com.cyritro.gattoip.packet.NetCommandRequest;
import com.cyritro.gattoip.packet.NetCommandResponse;
import com.cyritro.gattoip.packet.NetGetConfigListener;
import com.cyritro.gattoip.packet.NetGetConfigRequest;
import com.cyritro.gattoip.packet.NetGetConfigResponse;
import com.cyritro.gattoip.packet.WifiGetConfigListener;
import com.cyritro.gattoip.packet.WifiGetConfigRequest;
import com.cyritro.gattoip.packet.WifiGetConfigResponse;
import com.cyritro.gattoip.packet.WifiSetConfigResponse;
import com.miraro.connected.device.DeviceManager;
import com.miraro.connected.utilities.Logger;

import e.a.c_2;
import e.a.i.b.a;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class WifiProvisioner {

    /**
     * Tries the IPv4 address, then the IPv6 map keys, and returns the first one that is not
     * wildcard, loopback or link-local. Returns null when none qualifies or none exists.
     */
    private static IpAddressResult findDeviceAddress(final GoIPDevice device, final NetGetConfigResponse response) {
        InetAddress result = null;
        final List<InetAddress> inetAddresses = new ArrayList<>();

        if (response.getIp4Address() != null) {
            inetAddresses.add(response.getIp4Address());
        }

        if (response.getIp6Map() != null) {
            inetAddresses.addAll(response.getIp6Map().keySet());
        }

        for (final InetAddress current : inetAddresses) {
            // Null entries are skipped.
            if (current == null) {
                continue;
            }

            if (result == null) {
                result = current;
            }

            if (!current.isAnyLocalAddress() && !current.isLoopbackAddress() && !current.isLinkLocalAddress()) {
                device.getManager().getLogger().w("GetIpHelper", "Got an ip address of: " + current.toString());
                return new IpAddressResult(current, response.getNetMacAddress(), response.getHostname());
            }
        }

        return null;
    }

    public static c_2<ProvisionStep> configureWifi(
            final GoIPDevice device,
            final String ssid,
            final GoIPWifiSecurity authType,
            final String password
    ) {
        // Stages run SET_CONFIG, REBOOT_DEVICE, JOIN_NETWORK, GET_IP_ADDRESS, FINISHED. After the
        // reboot, the Wi-Fi status check gets 11 retries 2 s apart until it is configured, joined
        // and link-up. The IP query gets 14 retries 5 s apart, up to 70 s of waits.
        return sendWifiConfig(device, ssid, authType, password)
                .w(
                        response -> {
                            Logger.log("++-- CP1");
                            // An unsuccessful set-config becomes a ProvisionException tagged
                            // SET_CONFIG.
                            return response.wasSuccess() ?
                                    new ProvisionStep(ProvisionStage.SET_CONFIG, true) :
                                    c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG)));
                        }
                )
                .m(rebootDevice(device, true))
                .m(getValidWifiConfig(device)
                        .z(new RetryWithDelay(12, 2000))
                        .w(response -> {
                            Logger.log("++-- CP3");
                            return response.wasSuccess() ?
                                    new ProvisionStep(ProvisionStage.JOIN_NETWORK, true) :
                                    c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
                        }))
                .h(ProvisionStep.class)
                .m(requestIpAddress(device, 15, 5000)
                        .w(result -> {
                            Logger.log("++-- CP4");
                            // The address is not used here. The provisionWifiWith* variants open a
                            // Wi-Fi transport on it.
                            return new ProvisionStep(ProvisionStage.GET_IP_ADDRESS, true);
                        })
                        .m(upstream -> upstream.c(new ProvisionStep(ProvisionStage.FINISHED, true))));
    }

    /**
     * REBOOT_DEVICE succeeds even when the reboot response is unsuccessful. With connectAgain,
     * success waits for a fresh connection; RetryWithDelay(3, 2000) allows 2 reconnect retries 2 s
     * apart.
     */
    private static c_2<ProvisionStep> rebootDevice(final GoIPDevice device, boolean connectAgain) {
        Logger.log("++-- CP2");

        return c_2.n(emitter -> {
            if (emitter.d()) {
                return;
            }

            Logger.log("++-- CP2.1");

            device.reboot(response -> {
                if (emitter.d()) {
                    return;
                }

                Logger.log("++-- CP2.2");

                // A failed reboot response is only logged, and the flow continues.
                if (!response.wasSuccess()) {
                    Logger.log("++-- CP2.4 - error: " + response.getError());
                }

                // Runs in both branches, before any reconnect attempt.
                device.disconnect();

                if (connectAgain) {
                    connectDevice(device).z(new RetryWithDelay(3, 2000))
                            .o(20, TimeUnit.SECONDS)
                            .A(
                                    v -> {
                                        // Checked again because this runs later, after the
                                        // reconnect.
                                        if (emitter.d()) {
                                            return;
                                        }
                                        Logger.log("++-- CP2.3");
                                        emitter.c(new ProvisionStep(ProvisionStage.REBOOT_DEVICE, true));
                                        emitter.a();
                                    },
                                    emitter::b
                            );
                } else {
                    Logger.log("++-- CP2.5 - done");
                    emitter.c(new ProvisionStep(ProvisionStage.REBOOT_DEVICE, true));
                    emitter.a();
                }


            });
        });
    }

    /**
     * Sends a set wifi config command and reboots the device, without waiting for it to reconnect or join the network.
     */
    public static c_2<ProvisionStep> configureWifiAsync(
            final GoIPDevice device,
            final String ssid,
            final GoIPWifiSecurity authType,
            final String password
    ) {
        // Stops after the reboot and reports FINISHED without checking join status or address.
        return sendWifiConfig(device, ssid, authType, password)
                .w(
                        response -> {
                            Logger.log("++-- CP100");
                            return response.wasSuccess() ?
                                    new ProvisionStep(ProvisionStage.SET_CONFIG, true) :
                                    c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG)));
                        }
                )
                .m(rebootDevice(device, false))
                .h(ProvisionStep.class)
                .m(upstream -> upstream.c(new ProvisionStep(ProvisionStage.FINISHED, true)))
                .x(a.a());
    }

    private static c_2<WifiSetConfigResponse> sendWifiConfig(final GoIPDevice device, final String ssid, final GoIPWifiSecurity authType, final String password) {
        Logger.log("++-- CP0.1");
        return c_2.n(emitter -> {
            if (emitter.d()) {
                return;
            }

            Logger.log("++-- CP0.2");

            device.setWifiConfig(ssid, authType, password, response -> {
                Logger.log("++-- CP0.3");
                // Runs before the emitter check, so the device is refreshed even when the response
                // is dropped.
                DeviceManager.getInstance().refreshDevice(device);

                if (emitter.d()) {
                    return;
                }

                emitter.c(response);
                emitter.a();
            });
        });
    }

    private static c_2<?> connectDevice(final GoIPDevice device) {
        Logger.log("++-- CP2.6 - Connecting");
        // Shared by the StateListener and the failure callback below. The first to add an entry
        // decides the outcome, and the other then does nothing. One list is made per connectDevice
        // call.
        final ArrayList<Object> completionFlags = new ArrayList<>();

        return c_2.n(emitter -> {
            if (emitter.d()) {
                return;
            }

            Logger.log("++-- CP5");

            device.connect(new StateListener(emitter, completionFlags, device),
                    e -> {
                        if (emitter.d()) {
                            return;
                        }

                        // An attempt already in progress is not a failure; the StateListener still
                        // decides the outcome.
                        if (e.status() == ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED) {
                            Logger.log("++-- CP5.3, Ignoring fail due to status of ALREADY_CONNECTING_OR_CONNECTED");
                            return;
                        }

                        if (completionFlags.size() > 0) {
                            return;
                        }

                        completionFlags.add(new Object());

                        Logger.log("++-- CP5.2 " + e);

                        // Reported as REBOOT_DEVICE because connecting is part of the reboot step.
                        emitter.b(new ProvisionException(new ProvisionStep(ProvisionStage.REBOOT_DEVICE)));
                    });
        });


    }

    /**
     * Joins without rebooting. It sends the join request, checks Wi-Fi status with 14 retries 2 s
     * apart, then the IP with 14 retries 5 s apart.
     */
    public static c_2<ProvisionStep> provisionWifiWithJoin(final GoIPDevice device, final String ssid, final GoIPWifiSecurity authType, final String password) {
        return sendWifiConfig(device, ssid, authType, password)
                .w(response -> response.wasSuccess() ?
                        new ProvisionStep(ProvisionStage.SET_CONFIG, true) :
                        c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG))))
                .m(requestJoinNetwork(device).w(response -> response.wasSuccess() ?
                        new ProvisionStep(ProvisionStage.JOIN_NETWORK_REQUEST, true) :
                        c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK_REQUEST)))))
                .m(getValidWifiConfig(device)
                        .z(new RetryWithDelay(15, 2000))
                        .w(response -> response.wasSuccess() ?
                                new ProvisionStep(ProvisionStage.JOIN_NETWORK, true) :
                                c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)))))
                .h(ProvisionStep.class)
                .m(requestIpAddress(device, 15, 5000)
                        .w(result -> {
                            // The transport is opened on the found address before GET_IP_ADDRESS
                            // is reported.
                            device.newWifiTransport(result.getAddress());
                            return new ProvisionStep(ProvisionStage.GET_IP_ADDRESS, true);
                        })
                        .m(upstream -> upstream.c(new ProvisionStep(ProvisionStage.FINISHED, true))));
    }

    /**
     * Same stages as configureWifi, but the status check gets 9 retries 1 s apart and a Wi-Fi
     * transport is opened on the address.
     */
    public static c_2<ProvisionStep> provisionWifiWithReboot(final GoIPDevice device, final String ssid, final GoIPWifiSecurity authType, final String password) {
        return sendWifiConfig(device, ssid, authType, password)
                .w(response -> response.wasSuccess() ?
                        new ProvisionStep(ProvisionStage.SET_CONFIG, true) :
                        c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG))))
                .m(rebootDevice(device, true))
                .m(getValidWifiConfig(device)
                        .z(new RetryWithDelay(10, 1000))
                        .w(response -> response.wasSuccess() ?
                                new ProvisionStep(ProvisionStage.JOIN_NETWORK, true) :
                                c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)))))
                .h(ProvisionStep.class)
                .m(requestIpAddress(device, 15, 5000)
                        .w(result -> {
                            device.newWifiTransport(result.getAddress());
                            return new ProvisionStep(ProvisionStage.GET_IP_ADDRESS, true);
                        })
                        .m(upstream -> upstream.c(new ProvisionStep(ProvisionStage.FINISHED, true))));
    }

    /**
     * An unsuccessful response and a response without a usable address both fail with
     * ConfigResponseException, so RetryWithDelay handles them the same way.
     */
    public static c_2<IpAddressResult> requestIpAddress(final GoIPDevice device, final int maxRetries, final int delayMillis) {
        Logger.log("++-- CP7");
        return c_2.n(emitter -> {
            if (emitter.d()) {
                return;
            }

            Logger.log("++-- CP7.1");
            device.send(new NetGetConfigRequest(), (NetGetConfigListener) response -> {
                DeviceManager.getInstance().refreshDevice(device);

                if (emitter.d()) {
                    return;
                }
                Logger.log("++-- CP7.2 " + response);
                if (response.wasSuccess()) {
                    final IpAddressResult result = findDeviceAddress(device, response);

                    if (result != null) {
                        emitter.c(result);
                        emitter.a();
                    } else {
                        // No usable address counts as a failure, same as an unsuccessful response.
                        emitter.b(new ConfigResponseException(response));
                    }
                } else {
                    emitter.b(new ConfigResponseException(response));
                }
            });
        }).x(a.a()).z(new RetryWithDelay(maxRetries, delayMillis));
    }

    private static c_2<WifiGetConfigResponse> getWifiConfig(final GoIPDevice device) {
        return c_2.n(emitter -> {
            if (emitter.d()) {
                return;
            }
            Logger.log("++-- CP2.5");

            final MethodResult result = device.send(
                    new WifiGetConfigRequest(),
                    (WifiGetConfigListener) response -> {
                        DeviceManager.getInstance().refreshDevice(device);
                        Logger.log("++-- CP2.6");

                        if (emitter.d()) {
                            return;
                        }

                        emitter.c(response);
                        emitter.a();
                        Logger.log("++-- CP2.7");
                    });

            // A send that returns anything but SUCCESS fails at once, tagged JOIN_NETWORK.
            if (result != MethodResult.SUCCESS) {
                emitter.b(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
            }
        });
    }

    private static c_2<WifiGetConfigResponse> getValidWifiConfig(final GoIPDevice device) {
        Logger.log("++-- CP getWifiConfig_forceValid");
        return getWifiConfig(device).D(response -> {
            Logger.log("++-- CP2.4");
            // All three statuses must hold. A successful response missing any one fails as
            // JOIN_NETWORK, so the caller's retry keeps polling until the device has joined.
            return response.wasSuccess() && response.isAll(GoIPWifiStatus.CONFIGURED, GoIPWifiStatus.JOINED, GoIPWifiStatus.LINKUP) ?
                    c_2.v(response) :
                    c_2.s(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
        });
    }

    private static c_2<NetCommandResponse> requestJoinNetwork(final GoIPDevice device) {
        Logger.log("++-- CP joinNetwork");
        return c_2.n(emitter -> {
            if (emitter.d()) {
                return;
            }

            final MethodResult result = device.send(
                    new NetCommandRequest((byte) 1),
                    (NetCommandListener) response -> {
                        DeviceManager.getInstance().refreshDevice(device);

                        if (emitter.d()) {
                            return;
                        }

                        emitter.c(response);
                        emitter.a();
                    });

            // A send that returns anything but SUCCESS fails at once.
            if (result != MethodResult.SUCCESS) {
                emitter.b(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
            }
        });
    }
}
