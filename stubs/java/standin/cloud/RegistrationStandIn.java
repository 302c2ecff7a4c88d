/* Stand-in for the vendor's product registration service: registerUser.php records a product's
 * registration (form fields as ProductRegistration posts them), isRegistered.php answers "1" or
 * "0" for a serial number from what was recorded, and the purchase-location options come from
 * the data file ProductRetailerOptions.json it ships. Not part of the app. */
package standin.cloud;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RegistrationStandIn {

    private static final String[] REQUIRED = {"first_name", "last_name", "email", "product", "serial"};

    /** serial number -> the registration form as received */
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    RegistrationStandIn(CloudServer http) {
        http.route("POST", "/app/registration/registerUser.php", this::register);
        http.route("GET", "/app/registration/isRegistered.php", request ->
                CloudServer.Reply.text(200, registrations.containsKey(request.query.getOrDefault("sn", "")) ? "1" : "0"));
        http.route("GET", "/app/registration/data/ProductRetailerOptions.json", request ->
                CloudServer.Reply.json(200, new JSONObject(Files.readString(AppCloudStandIn.dataFile("ProductRetailerOptions.json")))));
    }

    /** The registration recorded for a serial number, or null. */
    public Map<String, String> registration(String serial) {
        return registrations.get(serial);
    }

    private CloudServer.Reply register(CloudServer.Request request) {
        Map<String, String> form = CloudServer.parseForm(request.text());
        for (String field : REQUIRED) {
            if (form.getOrDefault(field, "").trim().isEmpty()) return CloudServer.Reply.text(400, field + " is required");
        }
        registrations.put(form.get("serial"), form);
        return CloudServer.Reply.text(200, "registered");
    }
}
