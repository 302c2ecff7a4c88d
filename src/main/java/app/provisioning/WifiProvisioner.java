/*
 * Provisions a GoIPDevice onto Wi-Fi as RxJava chains that emit one ProvisionStep per completed
 * stage. Each device command is wrapped in Observable.create, turning its callback into one item
 * and completion, and each wrapper checks disposal before emitting an item. The public flows chain
 * these so a stage starts only after the previous one completes: send the Wi-Fi config, reboot or
 * send a join command, and, except in configureWifiAsync, poll Wi-Fi status until configured,
 * joined and link up, then poll the network config for a usable IP address. A failing stage ends
 * the chain with a ProvisionException naming a stage, or with the last ConfigResponseException
 * from the IP lookup.
 */
package app.provisioning;

import com.cyritro.gattoip.ConnectionFailListener;
import com.cyritro.gattoip.GoIPDevice;
import com.cyritro.gattoip.MethodResult;
import com.cyritro.gattoip.config.GoIPWifiSecurity;
import com.cyritro.gattoip.config.GoIPWifiStatus;
import com.cyritro.gattoip.packet.GoIPPacket;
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

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class WifiProvisioner {

    /**
     * Gathers candidates with the IPv4 address first, then the IPv6 map's keys in that map's
     * iteration order, and returns the first that is not a wildcard, loopback or link-local
     * address, or null when none qualifies. For example, with no IPv4 address and IPv6 keys
     * link-local then global, the link-local one is skipped and the global one is returned.
     */
    private static IpAddressResult findDeviceAddress(final GoIPDevice device, final NetGetConfigResponse response) {
        InetAddress result = null;
        final List<InetAddress> inetAddresses = new ArrayList<>();

        // Either source may be absent; with both absent the list is empty and the method returns
        // null, which requestIpAddress turns into a retried error.
        if (response.getIp4Address() != null) {
            inetAddresses.add(response.getIp4Address());
        }

        if (response.getIp6Map() != null) {
            inetAddresses.addAll(response.getIp6Map().keySet());
        }

        for (final InetAddress current : inetAddresses) {
            // Skips null entries so the address checks below never dereference null.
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

    /**
     * Emits SET_CONFIG, REBOOT_DEVICE, JOIN_NETWORK, GET_IP_ADDRESS and FINISHED in that order;
     * concatWith subscribes each stage only after the previous completes, so an error at any stage
     * stops the rest. The device is rebooted and reconnected, Wi-Fi status is polled up to 12
     * times 2 s apart, then the IP lookup runs up to 15 times 5 s apart.
     */
    public static Observable<ProvisionStep> configureWifi(
            final GoIPDevice device,
            final String ssid,
            final GoIPWifiSecurity authType,
            final String password
    ) {
        return sendWifiConfig(device, ssid, authType, password)
                .flatMap(
                        response -> {
                            Logger.log("++-- CP1");
                            // A rejected config becomes an error here, so the reboot that follows
                            // is never sent.
                            return response.wasSuccess() ?
                                    Observable.just(new ProvisionStep(ProvisionStage.SET_CONFIG, true)) :
                                    Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG)));
                        }
                )
                .concatWith(rebootDevice(device, true))
                .concatWith(getValidWifiConfig(device)
                        .retryWhen(new RetryWithDelay(12, 2000))
                        .flatMap(response -> {
                            Logger.log("++-- CP3");
                            return response.wasSuccess() ?
                                    Observable.just(new ProvisionStep(ProvisionStage.JOIN_NETWORK, true)) :
                                    Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
                        }))
                .cast(ProvisionStep.class)
                .concatWith(requestIpAddress(device, 15, 5000)
                        .map(result -> {
                            Logger.log("++-- CP4");
                            // Only the arrival of an address matters here; unlike
                            // provisionWifiWithJoin and provisionWifiWithReboot, the address is
                            // not handed to newWifiTransport.
                            return new ProvisionStep(ProvisionStage.GET_IP_ADDRESS, true);
                        })
                        .concatWith(Observable.just(new ProvisionStep(ProvisionStage.FINISHED, true))));
    }

    /**
     * Turns device.reboot into one REBOOT_DEVICE step. With connectAgain it disconnects,
     * reconnects and emits only once the device is initialized again; without it, it emits as soon
     * as the reboot callback runs.
     */
    private static Observable<ProvisionStep> rebootDevice(final GoIPDevice device, boolean connectAgain) {
        // Runs when the chain is assembled; the reboot itself is sent only on subscription, after
        // the config step completes.
        Logger.log("++-- CP2");

        return Observable.create(emitter -> {
            if (emitter.isDisposed()) {
                return;
            }

            Logger.log("++-- CP2.1");

            device.reboot(response -> {
                if (emitter.isDisposed()) {
                    return;
                }

                Logger.log("++-- CP2.2");

                // A failed reboot response is only logged; the step still disconnects and reports
                // success.
                if (!response.wasSuccess()) {
                    Logger.log("++-- CP2.4 - error: " + response.getError());
                }

                device.disconnect();

                if (connectAgain) {
                    // Up to three connection attempts 2 s apart, all within one 20 s timeout; a
                    // connect failure or timeout reaches the outer emitter through onError. This
                    // subscription is separate from the outer one, which is why the success
                    // callback checks disposal again.
                    connectDevice(device).retryWhen(new RetryWithDelay(3, 2000))
                            .timeout(20, TimeUnit.SECONDS)
                            .subscribe(
                                    v -> {
                                        if (emitter.isDisposed()) {
                                            return;
                                        }
                                        Logger.log("++-- CP2.3");
                                        emitter.onNext(new ProvisionStep(ProvisionStage.REBOOT_DEVICE, true));
                                        emitter.onComplete();
                                    },
                                    emitter::onError
                            );
                } else {
                    // configureWifiAsync takes this path and does not wait for the device to come
                    // back.
                    Logger.log("++-- CP2.5 - done");
                    emitter.onNext(new ProvisionStep(ProvisionStage.REBOOT_DEVICE, true));
                    emitter.onComplete();
                }


            });
        });
    }

    /**
     * Sends a set wifi config command and reboots the device, without waiting for it to reconnect or join the network.
     */
    public static Observable<ProvisionStep> configureWifiAsync(
            final GoIPDevice device,
            final String ssid,
            final GoIPWifiSecurity authType,
            final String password
    ) {
        // Emits SET_CONFIG, REBOOT_DEVICE and FINISHED, delivering them on the Android main
        // thread; a rejected config ends the chain before the reboot is sent.
        return sendWifiConfig(device, ssid, authType, password)
                .flatMap(
                        response -> {
                            Logger.log("++-- CP100");
                            return response.wasSuccess() ?
                                    Observable.just(new ProvisionStep(ProvisionStage.SET_CONFIG, true)) :
                                    Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG)));
                        }
                )
                .concatWith(rebootDevice(device, false))
                .cast(ProvisionStep.class)
                .concatWith(Observable.just(new ProvisionStep(ProvisionStage.FINISHED, true)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps setWifiConfig as one response item whose success is judged by callers. No timeout is
     * applied, so the step lasts until the callback runs.
     */
    private static Observable<WifiSetConfigResponse> sendWifiConfig(final GoIPDevice device, final String ssid, final GoIPWifiSecurity authType, final String password) {
        Logger.log("++-- CP0.1");
        return Observable.create(emitter -> {
            if (emitter.isDisposed()) {
                return;
            }

            Logger.log("++-- CP0.2");

            device.setWifiConfig(ssid, authType, password, response -> {
                Logger.log("++-- CP0.3");
                // The refresh happens before the disposal check, so it runs even when the
                // subscriber has gone.
                DeviceManager.getInstance().refreshDevice(device);

                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onNext(response);
                emitter.onComplete();
            });
        });
    }

    /**
     * Connects the device and emits once it is initialized, or errors with REBOOT_DEVICE on a
     * connection failure. rebootDevice is its only caller, and its retryWhen reruns this block,
     * calling connect again with a fresh listener and flag list.
     */
    private static Observable<?> connectDevice(final GoIPDevice device) {
        Logger.log("++-- CP2.6 - Connecting");

        return Observable.create(emitter -> {
            if (emitter.isDisposed()) {
                return;
            }

            Logger.log("++-- CP5");

            // Shared by the StateListener and the failure callback below. The first to add an entry
            // decides the outcome, and the other then does nothing. One list is made per
            // subscription.
            final ArrayList<Object> completionFlags = new ArrayList<>();

            device.connect(new StateListener(emitter, completionFlags, device),
                    e -> {
                        if (emitter.isDisposed()) {
                            return;
                        }

                        // This status does not decide the outcome; the StateListener still
                        // completes the observable when the device reaches INITIALIZED.
                        if (e.status() == ConnectionFailListener.Status.ALREADY_CONNECTING_OR_CONNECTED) {
                            Logger.log("++-- CP5.3, Ignoring fail due to status of ALREADY_CONNECTING_OR_CONNECTED");
                            return;
                        }

                        if (completionFlags.size() > 0) {
                            return;
                        }

                        completionFlags.add(new Object());

                        Logger.log("++-- CP5.2 " + e);

                        // Reported under REBOOT_DEVICE since reconnection is part of the reboot
                        // step.
                        emitter.onError(new ProvisionException(new ProvisionStep(ProvisionStage.REBOOT_DEVICE)));
                    });
        });


    }

    /**
     * Emits SET_CONFIG, JOIN_NETWORK_REQUEST, JOIN_NETWORK, GET_IP_ADDRESS and FINISHED without
     * rebooting: a NET_JOIN command is sent, then Wi-Fi status is polled up to 15 times 2 s apart
     * and the IP lookup runs up to 15 times 5 s apart.
     */
    public static Observable<ProvisionStep> provisionWifiWithJoin(final GoIPDevice device, final String ssid, final GoIPWifiSecurity authType, final String password) {
        return sendWifiConfig(device, ssid, authType, password)
                .flatMap(response -> response.wasSuccess() ?
                        Observable.just(new ProvisionStep(ProvisionStage.SET_CONFIG, true)) :
                        Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG))))
                .concatWith(requestJoinNetwork(device).flatMap(response -> response.wasSuccess() ?
                        Observable.just(new ProvisionStep(ProvisionStage.JOIN_NETWORK_REQUEST, true)) :
                        Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK_REQUEST)))))
                .concatWith(getValidWifiConfig(device)
                        .retryWhen(new RetryWithDelay(15, 2000))
                        .flatMap(response -> response.wasSuccess() ?
                                Observable.just(new ProvisionStep(ProvisionStage.JOIN_NETWORK, true)) :
                                Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)))))
                .cast(ProvisionStep.class)
                .concatWith(requestIpAddress(device, 15, 5000)
                        .map(result -> {
                            // Side effect inside map: the found address is given to
                            // newWifiTransport before GET_IP_ADDRESS is emitted.
                            device.newWifiTransport(result.getAddress());
                            return new ProvisionStep(ProvisionStage.GET_IP_ADDRESS, true);
                        })
                        .concatWith(Observable.just(new ProvisionStep(ProvisionStage.FINISHED, true))));
    }

    /**
     * Same stages as configureWifi, but Wi-Fi status is polled up to 10 times 1 s apart and the
     * found address is given to newWifiTransport.
     */
    public static Observable<ProvisionStep> provisionWifiWithReboot(final GoIPDevice device, final String ssid, final GoIPWifiSecurity authType, final String password) {
        return sendWifiConfig(device, ssid, authType, password)
                .flatMap(response -> response.wasSuccess() ?
                        Observable.just(new ProvisionStep(ProvisionStage.SET_CONFIG, true)) :
                        Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.SET_CONFIG))))
                .concatWith(rebootDevice(device, true))
                .concatWith(getValidWifiConfig(device)
                        .retryWhen(new RetryWithDelay(10, 1000))
                        .flatMap(response -> response.wasSuccess() ?
                                Observable.just(new ProvisionStep(ProvisionStage.JOIN_NETWORK, true)) :
                                Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)))))
                .cast(ProvisionStep.class)
                .concatWith(requestIpAddress(device, 15, 5000)
                        .map(result -> {
                            device.newWifiTransport(result.getAddress());
                            return new ProvisionStep(ProvisionStage.GET_IP_ADDRESS, true);
                        })
                        .concatWith(Observable.just(new ProvisionStep(ProvisionStage.FINISHED, true))));
    }

    /**
     * Sends a network config request and emits the first usable address chosen by
     * findDeviceAddress. retryWhen wraps the whole create, so each retry sends a new request; with
     * 15 and 5000 there is one attempt plus 14 retries 5 s apart, and after the last failure its
     * ConfigResponseException goes downstream.
     */
    public static Observable<IpAddressResult> requestIpAddress(final GoIPDevice device, final int maxRetries, final int delayMillis) {
        Logger.log("++-- CP7");
        return Observable.<IpAddressResult>create(emitter -> {
            if (emitter.isDisposed()) {
                return;
            }

            Logger.log("++-- CP7.1");
            device.send(new NetGetConfigRequest(), (NetGetConfigListener) response -> {
                DeviceManager.getInstance().refreshDevice(device);

                if (emitter.isDisposed()) {
                    return;
                }
                Logger.log("++-- CP7.2 " + response);
                // An unsuccessful response and a successful one without a usable address are both
                // errors, so both are retried.
                if (response.wasSuccess()) {
                    final IpAddressResult result = findDeviceAddress(device, response);

                    if (result != null) {
                        emitter.onNext(result);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new ConfigResponseException(response));
                    }
                } else {
                    emitter.onError(new ConfigResponseException(response));
                }
            });
        }).observeOn(AndroidSchedulers.mainThread()).retryWhen(new RetryWithDelay(maxRetries, delayMillis));
    }

    /**
     * Wraps a Wi-Fi config request as one response item, whatever its status.
     */
    private static Observable<WifiGetConfigResponse> getWifiConfig(final GoIPDevice device) {
        return Observable.create(emitter -> {
            if (emitter.isDisposed()) {
                return;
            }
            Logger.log("++-- CP2.5");

            final MethodResult result = device.send(
                    new WifiGetConfigRequest(),
                    (WifiGetConfigListener) response -> {
                        DeviceManager.getInstance().refreshDevice(device);
                        Logger.log("++-- CP2.6");

                        if (emitter.isDisposed()) {
                            return;
                        }

                        emitter.onNext(response);
                        emitter.onComplete();
                        Logger.log("++-- CP2.7");
                    });

            // A send that does not return SUCCESS fails at once with JOIN_NETWORK, which the
            // caller's retryWhen counts as a failed attempt.
            if (result != MethodResult.SUCCESS) {
                emitter.onError(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
            }
        });
    }

    /**
     * Turns any response that is not fully joined into an error so the caller's retryWhen polls
     * again.
     */
    private static Observable<WifiGetConfigResponse> getValidWifiConfig(final GoIPDevice device) {
        Logger.log("++-- CP getWifiConfig_forceValid");
        return getWifiConfig(device).flatMap(response -> {
            Logger.log("++-- CP2.4");
            // All three statuses are required: a response that is CONFIGURED and JOINED but not
            // LINKUP still errors and, in configureWifi, is retried 2 s later.
            return response.wasSuccess() && response.isAll(GoIPWifiStatus.CONFIGURED, GoIPWifiStatus.JOINED, GoIPWifiStatus.LINKUP) ?
                    Observable.just(response) :
                    Observable.error(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
        });
    }

    /**
     * Sends the NET_JOIN command and emits its response unchecked; provisionWifiWithJoin decides
     * success, and this step has no retry.
     */
    private static Observable<NetCommandResponse> requestJoinNetwork(final GoIPDevice device) {
        Logger.log("++-- CP joinNetwork");
        return Observable.create(emitter -> {
            if (emitter.isDisposed()) {
                return;
            }

            final MethodResult result = device.send(
                    new NetCommandRequest(GoIPPacket.NET_JOIN),
                    (NetCommandListener) response -> {
                        DeviceManager.getInstance().refreshDevice(device);

                        if (emitter.isDisposed()) {
                            return;
                        }

                        emitter.onNext(response);
                        emitter.onComplete();
                    });

            // A send that does not return SUCCESS fails at once, labelled with the JOIN_NETWORK
            // stage.
            if (result != MethodResult.SUCCESS) {
                emitter.onError(new ProvisionException(new ProvisionStep(ProvisionStage.JOIN_NETWORK)));
            }
        });
    }
}
