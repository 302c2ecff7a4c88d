package app.http2;

/**
 * Request methods of {@link HttpRequest}; POST and PUT carry a body.
 */
public enum HttpMethod {
    GET(false),
    POST(true),
    PUT(true),
    DELETE(false);

    private final boolean hasBody;

    HttpMethod(boolean hasBody) {
        this.hasBody = hasBody;
    }

    /**
     * @return the name given to {@link java.net.HttpURLConnection#setRequestMethod(String)}.
     */
    public String getName() {
        return name();
    }

    public boolean hasBody() {
        return hasBody;
    }
}
