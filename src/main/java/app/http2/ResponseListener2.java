package app.http2;

import java.net.HttpURLConnection;

/**
 * Receives exactly one onResponse per sendRequest that gets past prepareConnection.
 */
public interface ResponseListener2 {
    /**
     * Receives events from a Http connection.
     *
     * @param response the response data from the web request.
     */
    void onResponse(Response response);

    /**
     * Static class that holds response data.
     *
     * @see #getBody()
     * @see #getError()
     * @see #getStatusCode()
     */
    class Response {
        private final String body;
        private final int statusCode;
        private final String error;

        /**
         * statusCode -1 means an IOException occurred before any response; the body is then "".
         */
        Response(int statusCode, String body, String error) {
            this.body = body;
            this.statusCode = statusCode;
            this.error = error;
        }

        /**
         * @return the error message from the web request (if any).
         */
        public String getError() {
            return error;
        }

        /**
         * @return the body of the response.
         */
        public String getBody() {
            return body;
        }

        /**
         * @return the status code returned from the web request.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * @return <code>true</code> on a status code from 200 to 206 and <code>false</code> otherwise.
         */
        public boolean isSuccess() {
            // Inclusive range 200 to 206, so a 204 counts as success with an empty body.
            return statusCode >= HttpURLConnection.HTTP_OK &&
                    statusCode <= HttpURLConnection.HTTP_PARTIAL;
        }
    }
}
