package com.garnolix.androidsdk.helpers;

import android.os.AsyncTask;

import com.garnolix.androidsdk.config.ClientConfig;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Background check that the service can be reached: a TCP connection to the host and port of the
 * service address. The caller overrides onPostExecute to act on the result.
 */
public class ConnectivityCheckTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            URL url = new URL(ClientConfig.getApiUrl());
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(url.getHost(), port), 5000);
                return true;
            }
        } catch (Exception e) {
            Logger.debug("ConnectivityCheckTask", "service not reachable:", e);
            return false;
        }
    }
}
