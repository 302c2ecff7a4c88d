/*
 * Implements AWS Signature Version 4 for subclasses. buildAuthorization assembles the
 * Authorization header from a credential scope, the sorted signed header names and a signature.
 * The signature is an HMAC over a string to sign, which holds the hash of a canonical request
 * built from method, path, query, headers and payload hash. The HMAC key comes from a chain
 * derived from the secret key, date, region and service. Callers must pass the same header map and
 * amzDate they send; any Authorization entry in the map is left out of signing.
 */
package app.auth;

import c.i.a.async.Strings;

import com.cyritro.enc.EncryptUtil;
import com.cyritro.gattoip.P_GoIPUtils;
import com.cyritro.gattoip.util.Utils_String;
import com.miraro.connected.utilities.Logger;

import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class SigV4Base {

	private static final Charset UTF8 = Charset.forName( "UTF-8" );

	private final String accessKeyId;
	private final String secretKey;

	private String region;
	private String service;

	/**
	 * Package-visible so a subclass can add the security-token header before signing.
	 */
	final String sessionToken;

	SigV4Base( String service, String region, String accessKeyId, String secretKey, String sessionToken )
	{
		this.service = service;
		this.region = region;
		this.accessKeyId = accessKeyId;
		this.secretKey = secretKey;
		this.sessionToken = sessionToken;
	}

	/**
	 * Lowercases names, keeps values as given, sorts the name:value lines and ends each with a
	 * newline. For example, Host, x-amz-date and Content-Type yield the lines
	 * content-type:application/json, host:..., x-amz-date:..., in that order.
	 */
	private static String canonicalHeaders( Map<String, String> headers )
	{
		final List<String> allHeaders = new ArrayList<String>();

		for( String key : headers.keySet() ) {
			if( !key.equalsIgnoreCase( "authorization" ) ) {
				allHeaders.add( Utils_String.concatString( key.toLowerCase(), ":", headers.get( key ) ) );
			}
		}

		final StringBuilder sb = new StringBuilder();
		Collections.sort( allHeaders );

		for( String header : allHeaders ) {
			sb.append( header ).append( "\n" );
		}

		return sb.toString();
	}

	/**
	 * canonicalHeaders already ends with a newline, so the newline appended after it leaves the
	 * blank line the format expects before the signed header names. The query string is appended
	 * as it appears in the URL.
	 */
	private String canonicalRequest( URL url, Map<String, String> headers, String method, String payloadHash )
	{
		final StringBuilder sb = new StringBuilder();
		sb.append( method );
		sb.append( "\n" );
		sb.append( canonicalPath( url ) );
		sb.append( "\n" );

		if( Strings.isNotEmpty( url.getQuery() ) ) {
			sb.append( url.getQuery() );
		}

		sb.append( "\n" );
		sb.append( SigV4Base.canonicalHeaders( headers ) );
		sb.append( "\n" );
		sb.append( signedHeaderNames( headers ) );
		sb.append( "\n" );
		sb.append( payloadHash );

		final String s = sb.toString();

		return s;
	}

	/**
	 * Returns an empty array on failure, so the key chain continues instead of throwing.
	 */
	private static byte[] hmacSha256( byte[] key, String data )
	{
		try {
			final String algorithm = "HmacSHA256";
			final Mac mac = Mac.getInstance( algorithm );
			mac.init( new SecretKeySpec( key, algorithm ) );
			return mac.doFinal( data.getBytes( UTF8 ) );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return new byte[0];
	}

	private String credentialString( String amzDate )
	{
		return Utils_String.concatString( this.accessKeyId, "/", credentialScope( amzDate ) );
	}

	private String credentialScope( String amzDate )
	{
		// The first eight characters of amzDate are its yyyyMMdd part. The scope therefore reads
		// date/region/service/aws4_request.
		return Utils_String.concatString( amzDate.substring( 0, 8 ), "/", region, "/", service, "/", "aws4_request" );
	}

	private static String canonicalPath( URL url )
	{
		final String path = url.getPath();
		// An empty path is signed as "/".
		return Strings.isEmpty( path ) ? "/" : path;
	}

	static String sha256Hex( String s )
	{
		final byte[] digest = EncryptUtil.sha256( new byte[][] { s.getBytes( UTF8 ) } );
		final String hex = P_GoIPUtils.toHexString( digest );
		return(hex.toLowerCase());
	}

	private String deriveSignature( URL url, String secretKey, String regionName, String serviceName, Map<String, String> headers, String amzDate, String method, String payloadHash )
	{
		// Each step keys the next HMAC: the secret prefixed with AWS4 signs the date, that result
		// signs the region, then the service, then aws4_request. The final key signs the string to
		// sign.
		final byte[] kSecret = Utils_String.concatString( "AWS4", secretKey ).getBytes( UTF8 );
		final byte[] kDate = hmacSha256( kSecret, amzDate.substring( 0, 8 ) );
		final byte[] kRegion = hmacSha256( kDate, regionName );
		final byte[] kService = hmacSha256( kRegion, serviceName );
		final byte[] kSigning = hmacSha256( kService, "aws4_request" );
		final byte[] signature = hmacSha256( kSigning, stringToSign( amzDate, url, headers, method, payloadHash ) );

		final String result = P_GoIPUtils.toHexString( signature );

		return result.toLowerCase();
	}

	private static String signedHeaderNames( Map<String, String> headers )
	{
		final List<String> keys = new ArrayList<String>();
		for( String header : headers.keySet() ) {
			keys.add( header.toLowerCase() );
		}
		// Removes the exact lowercase name, matching canonicalHeaders' case-insensitive exclusion
		// of Authorization.
		keys.remove( "authorization" );
		Collections.sort( keys );
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for( String key : keys ) {
			sb.append( key );
			// Places a semicolon between names but not after the last, giving for example
			// content-type;host;x-amz-date.
			if( n++ != keys.size() - 1 ) {
				sb.append( ";" );
			}
		}

		return sb.toString();
	}

	private String stringToSign( String amzDate, URL url, Map<String, String> headers, String method, String payloadHash )
	{
		String canonicalRequest = canonicalRequest( url, headers, method, payloadHash );
		String hash = sha256Hex( canonicalRequest );
		// Four lines: the algorithm, the full timestamp, the credential scope and the hex hash of
		// the canonical request.
		String result = "AWS4-HMAC-SHA256" + "\n" + amzDate + "\n" + credentialScope( amzDate ) + "\n" + hash;

		Logger.logInfo( "stringToSign = " + result );
		return result;
	}

	static String formatAmzDate( Date date )
	{
		// ISO8601 Basic format: yyyyMMdd'T'HHmmss'Z'
		final DateFormat dfm = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'", new Locale( "en_US_POSIX" ) );
		// UTC is required because the pattern writes a literal Z suffix.
		dfm.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

		return dfm.format( date );
	}

	/**
	 * Produces AWS4-HMAC-SHA256 Credential=keyId/scope, SignedHeaders=names, Signature=lowercase
	 * hex.
	 */
	String buildAuthorization( URL url, Map<String, String> headers, String amzDate, String method, String payloadHash )
	{
		return Utils_String.concatString(
			"AWS4-HMAC-SHA256 Credential=",
			credentialString( amzDate ),
			", ",
			"SignedHeaders=",
			signedHeaderNames( headers ),
			", ",
			"Signature=",
			deriveSignature( url, secretKey, region, service, headers, amzDate, method, payloadHash )
		);
	}
}
