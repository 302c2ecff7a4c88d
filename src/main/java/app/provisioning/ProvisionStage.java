/*
 * Stages of Wi-Fi provisioning, reported in order as a flow completes them.
 */
package app.provisioning;

public enum ProvisionStage {
    SET_CONFIG,
    REBOOT_DEVICE,
    CONNECT_BLE,
    JOIN_NETWORK_REQUEST,
    JOIN_NETWORK,
    GET_IP_ADDRESS,
    CONNECT_WIFI,
    FINISHED
}
