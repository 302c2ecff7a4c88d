/* Stand-in for the electricity price sources the app reads: the Canadian rate file
 * (/app/constellation/ca-rates.json, {"<region>": rate}) and the EIA series API
 * (/series/?series_id=ELEC.PRICE.<state or US>-RES.M, {"series":[{"data":[[period, rate]]}]}),
 * both answered from the data file rates.json it ships. Not part of the app. */
package standin.cloud;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatesStandIn {

    private static final Pattern SERIES = Pattern.compile("ELEC\\.PRICE\\.([A-Z+]+)-RES\\.M");

    RatesStandIn(CloudServer http) {
        http.route("GET", "/app/constellation/ca-rates.json", request -> CloudServer.Reply.json(200, rates().getJSONObject("canada")));
        http.route("GET", "/series/", this::series);
    }

    static JSONObject rates() throws Exception {
        return new JSONObject(Files.readString(AppCloudStandIn.dataFile("rates.json")));
    }

    private CloudServer.Reply series(CloudServer.Request request) throws Exception {
        String seriesId = request.query.getOrDefault("series_id", "");
        if (request.query.getOrDefault("api_key", "").isEmpty()) {
            return CloudServer.Reply.json(403, new JSONObject().put("error", "api_key is required"));
        }
        Matcher m = SERIES.matcher(seriesId);
        JSONObject rates = rates();
        JSONObject us = rates.getJSONObject("us");
        if (!m.matches() || !us.has(m.group(1))) {
            return CloudServer.Reply.json(404, new JSONObject().put("data", new JSONObject().put("error", "invalid series_id " + seriesId)));
        }
        JSONArray row = new JSONArray().put(rates.getString("period")).put(String.valueOf(us.getDouble(m.group(1))));
        JSONObject series = new JSONObject().put("series_id", seriesId)
                .put("name", "Average retail price of electricity : " + m.group(1) + " : residential : monthly")
                .put("units", "cents per kilowatthour").put("f", "M")
                .put("data", new JSONArray().put(row));
        return CloudServer.Reply.json(200, new JSONObject()
                .put("request", new JSONObject().put("command", "series").put("series_id", seriesId))
                .put("series", new JSONArray().put(series)));
    }
}
