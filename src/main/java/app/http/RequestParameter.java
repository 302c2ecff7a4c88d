/*
 * Holds one accessor, getValue, read by the GET and POST request loops.
 */
package app.http;

public class RequestParameter {
	public String getValue() {
		throw null;
	}
}
