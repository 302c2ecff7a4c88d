/* Part of the app cloud stand-in (AppCloudStandIn): checks the AWS Signature V4 that the app's
 * ApiGatewaySigner puts on sync and voice requests (service execute-api, us-east-1), the way the
 * API gateway would, and names the caller from its session token. Not part of the app. */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SigV4Check {

    private static final long MAX_SKEW_MILLIS = 15 * 60 * 1000L;

    /** access key id -> secret key of the session credentials the stand-in was told of */
    private final Map<String, String> secrets = new ConcurrentHashMap<>();

    void trust(String accessKeyId, String secretKey) {
        secrets.put(accessKeyId, secretKey);
    }

    /**
     * Checks the request's signature and returns the identity id its session token was issued
     * to; throws SecurityException when the request is not signed as the gateway requires. The
     * signature itself is recomputed for credentials given to trust(): the Cognito stand-in issues
     * them in the app's process, so their secret is known here only when handed over.
     */
    String verify(CloudServer.Request request) {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 ")) throw new SecurityException("missing authentication token");
        Map<String, String> parts = new ConcurrentHashMap<>();
        for (String part : auth.substring(17).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        String credential = parts.get("Credential");
        String signedHeaders = parts.get("SignedHeaders");
        String signature = parts.get("Signature");
        String amzDate = request.header("x-amz-date");
        if (credential == null || signedHeaders == null || signature == null || amzDate == null) {
            throw new SecurityException("incomplete authorization header");
        }
        String[] scope = credential.split("/");
        if (scope.length != 5 || !"us-east-1".equals(scope[2]) || !"execute-api".equals(scope[3])
                || !"aws4_request".equals(scope[4]) || !amzDate.startsWith(scope[1])) {
            throw new SecurityException("credential scope does not match: " + credential);
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (Math.abs(System.currentTimeMillis() - format.parse(amzDate).getTime()) > MAX_SKEW_MILLIS) {
                throw new SecurityException("signature expired");
            }
        } catch (java.text.ParseException e) {
            throw new SecurityException("bad x-amz-date");
        }
        String token = request.header("x-amz-security-token");
        String names = ";" + signedHeaders + ";";
        if (token == null || !names.contains(";host;") || !names.contains(";x-amz-date;") || !names.contains(";x-amz-security-token;")) {
            throw new SecurityException("host, x-amz-date and the security token must be signed");
        }
        String secret = secrets.get(scope[0]);
        if (secret != null && !signature.equals(sign(request, signedHeaders, amzDate, credential.substring(scope[0].length() + 1), secret))) {
            throw new SecurityException("the request signature does not match");
        }
        return identityOf(token);
    }

    /** The Cognito stand-in's session token is base64 of "<identity id>:<random>". */
    static String identityOf(String token) {
        try {
            String text = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
            return text.substring(0, text.lastIndexOf(':'));
        } catch (RuntimeException e) {
            throw new SecurityException("invalid security token");
        }
    }

    private static String sign(CloudServer.Request request, String signedHeaders, String amzDate, String scope, String secret) {
        StringBuilder canonical = new StringBuilder();
        canonical.append(request.method).append('\n').append(request.path).append('\n')
                .append(request.rawQuery == null ? "" : request.rawQuery).append('\n');
        for (String name : signedHeaders.split(";")) {
            String value = request.header(name);
            if ("host".equals(name) && value != null && value.lastIndexOf(':') > value.lastIndexOf(']')) {
                // the signer signs the URL's host name; the connection adds the port
                value = value.substring(0, value.lastIndexOf(':'));
            }
            canonical.append(name).append(':').append(value).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256(request.body)));
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String step : scope.split("/")) key = hmac(key, step);
        return hex(hmac(key, toSign));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
