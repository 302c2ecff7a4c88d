/*
 * Fetches a residential electricity rate for one region and hands it to a RateCallback as a
 * double. Codes in the fixed Canadian-province list are looked up in one JSON object of rates
 * keyed by code; any other code is inserted into a series id and read from a time-series response.
 * Both paths build an HttpGetRequest whose callback forwards success, error and progress unchanged
 * and parses the body in onResult. The request is then enqueued through the shared request
 * manager, so results arrive on the main thread.
 */
package app.http;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectricityRateFetcher {
	private HttpGetRequest request;

	private final RateCallback callback;
	private final String region;
	private final String[] regionCodes = {"ON", "BC", "QC", "AB", "NS", "SK", "MB", "NL+LD", "NL", "LD", "NB", "PEI", "NWT", "NU", "YK"};

	public static class RateCallback {
		void onSuccess() {}
		void onError(Exception e) {}
		void onProgress(int current, int total) {}
		public void onRate(double rate) {
			throw null;
		}
	}

	public ElectricityRateFetcher(String region, RateCallback cb) {
		this.region = region;
		callback = cb;
	}

	public void fetchRate() {
		// Matching is exact and case-sensitive, so "on" falls through to the second endpoint.
		if (Arrays.asList(regionCodes).contains(region)) {
			// The cloud.base.url system property, when set, replaces the host part for both
			// endpoints.
			request = new HttpGetRequest(System.getProperty("cloud.base.url", "https://company.example") + "/app/constellation/ca-rates.json", new HttpRequest.HttpRequestCallback() {
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onSuccess() {
					callback.onSuccess();
				}
		
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onError(Exception e) {
					callback.onError(e);
				}
		
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onProgress(int current, int total) {
					callback.onProgress(current, total);
				}
		
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onResult(String result) {
					try {
						JSONObject rates = new JSONObject(result);
						// Any JSON value is accepted and turned into text before parsing, so a
						// number 0.13 or a string "0.13" both yield 0.13; a missing key throws
						// JSONException and is reported through onError.
						Object regionRate = rates.get(region);
		
						double rate = Double.parseDouble(regionRate.toString());
		
						callback.onRate(rate);
					} catch (JSONException | NumberFormatException e) {
						callback.onError(e);
					}
				}
			});
			request.enqueue();
		} else {
			request = new HttpGetRequest(System.getProperty("cloud.base.url", "http://api.eia.gov") + "/series/?api_key=YOUR_API_KEY&series_id=ELEC.PRICE." + region + "-RES.M&num=1&out=json", new HttpRequest.HttpRequestCallback() {
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onSuccess() {
					callback.onSuccess();
				}
		
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onError(Exception e) {
					callback.onError(e);
				}
		
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onProgress(int current, int total) {
					callback.onProgress(current, total);
				}
		
				@Override // app.http.HttpRequest.HttpRequestCallback
				public void onResult(String result) {
					try {
						JSONObject response       = new JSONObject(result);
						JSONArray  seriesArray    = response.getJSONArray("series");
						JSONObject seriesObject   = seriesArray.getJSONObject(0);
						JSONArray  dataArray      = seriesObject.getJSONArray("data");
						// Takes the first series and its first data row, then parses element 1 of
						// that row, so data [["x", "15.2"]] gives 15.2; an empty array throws
						// JSONException.
						JSONArray  firstDataArray = dataArray.getJSONArray(0);
		
						double rate = Double.parseDouble(firstDataArray.getString(1));
		
						callback.onRate(rate);
					} catch (JSONException | NumberFormatException e) {
						callback.onError(e);
					}
				}
			});
			request.enqueue();
		}
	}
}
