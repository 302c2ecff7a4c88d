/*
 * Checked exception that keeps the NetGetConfigResponse behind a failed IP address lookup, so
 * callers can read it through getResponse.
 */
package app.provisioning;

import com.cyritro.gattoip.packet.NetGetConfigResponse;

public class ConfigResponseException extends Exception {
    private final NetGetConfigResponse response;

    ConfigResponseException(final NetGetConfigResponse response) {
        this.response = response;
    }

    public final NetGetConfigResponse getResponse() {
        return response;
    }
}
