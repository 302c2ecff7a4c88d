package com.garnolix.androidsdk.protocol;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.config.ClientConfig;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionTest {

    /** The hello carries the API key, so an https service gets it only inside TLS. */
    @Test
    public void anHttpsServiceOpensTheSessionWithATlsHandshake() throws Exception {
        System.setProperty(ClientConfig.API_URL_PROPERTY, "https://127.0.0.1/api");
        try (final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpApi api = new HttpApi(RuntimeEnvironment.getApplication(), "https://127.0.0.1/api", "key") {
                @Override
                public void getServerList(GarnoLixCallback<List<Server>> callback) {
                    callback.onResponse(Collections.singletonList(new Server("s", "127.0.0.1", listener.getLocalPort())));
                }
            };
            Session session = new Session(api, "key", UUID.randomUUID(), "test", new Session.Listener() {
                @Override
                public void onOpened() {
                }

                @Override
                public List<Object> onCall(String method, List<Object> args) {
                    return null;
                }
            });
            session.open(null);
            try (Socket peer = listener.accept()) {
                peer.setSoTimeout(5000);
                byte[] first = new byte[1];
                new DataInputStream(peer.getInputStream()).readFully(first);
                assertEquals(0x16, first[0]); // a TLS handshake record, not the hello's '{'
            }
        }
    }
}
