package app.http2;

/**
 * Body types for {@link HttpRequest#setContentType(ContentType)}.
 */
public enum ContentType {
    JSON("application/json");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    /**
     * @return the Content-Type header value.
     */
    public String getValue() {
        return value;
    }
}
