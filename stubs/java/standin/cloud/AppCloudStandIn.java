/* Stand-in for the app's own cloud hosts, on the local CloudServer: the sync API (SyncStandIn),
 * product registration (RegistrationStandIn), electricity rates (RatesStandIn), the voice API and
 * Home Graph request-sync (VoiceStandIn), and the internet check (/generate_204). The app reaches
 * them when the system property cloud.base.url names this server; its own hosts are the default.
 * The stand-ins' data files are read from cloud.data.dir (default stubs/java/standin/cloud/data).
 * Not part of the app. */
package standin.cloud;

import java.nio.file.Path;
import java.nio.file.Paths;

public class AppCloudStandIn {

    public static final String BASE_URL_PROPERTY = "cloud.base.url";
    public static final String DATA_DIR_PROPERTY = "cloud.data.dir";

    private static AppCloudStandIn shared;

    private final CloudServer http;
    private final SigV4Check signatures = new SigV4Check();
    private final SyncStandIn sync;
    private final RegistrationStandIn registration;
    private final VoiceStandIn voice;

    public AppCloudStandIn(CloudServer http) throws Exception {
        this.http = http;
        sync = new SyncStandIn(http, signatures);
        registration = new RegistrationStandIn(http);
        new RatesStandIn(http);
        voice = new VoiceStandIn(http, signatures);
        http.route("GET", "/generate_204", request -> new CloudServer.Reply(204, "text/plain", new byte[0]));
    }

    /**
     * One started stand-in for this process, with cloud.base.url pointing the app at it (for
     * tests, which run the app in the same process).
     */
    public static synchronized AppCloudStandIn shared() throws Exception {
        if (shared == null) {
            CloudServer server = new CloudServer(0);
            shared = new AppCloudStandIn(server);
            server.start();
            System.setProperty(BASE_URL_PROPERTY, shared.getBaseUrl());
        }
        return shared;
    }

    static Path dataFile(String name) {
        return Paths.get(System.getProperty(DATA_DIR_PROPERTY, "stubs/java/standin/cloud/data"), name);
    }

    public String getBaseUrl() {
        return http.getBaseUrl();
    }

    /**
     * Hands over session credentials the Cognito stand-in issued, so that requests signed with
     * them have their signature recomputed and checked (see SigV4Check).
     */
    public void trust(String accessKeyId, String secretKey) {
        signatures.trust(accessKeyId, secretKey);
    }

    public SyncStandIn sync() {
        return sync;
    }

    public RegistrationStandIn registration() {
        return registration;
    }

    public VoiceStandIn voice() {
        return voice;
    }
}
