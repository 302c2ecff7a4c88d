/*
 * Produces the header map for an AWS Signature Version 4 signed API Gateway request, with the
 * service fixed to execute-api and the region to us-east-1. A caller builds one signer per HTTP
 * method from session credentials. It then calls signGet or signWithPayload for each request and
 * copies every returned header, including Authorization, onto that request unchanged.
 */
package app.auth;

import c.i.a.async.Strings;

import com.amazonaws.auth.AWSSessionCredentials;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApiGatewaySigner extends SigV4Base {

	private final String method;

	private ApiGatewaySigner( String service, String region, String method, String accessKeyId, String secretKey, String sessionToken )
	{
		super( service, region, accessKeyId, secretKey, sessionToken );
		this.method = method;
	}

	/**
	 * Returns null if the URL cannot be parsed. All headers are placed in the map before signing,
	 * because buildAuthorization signs exactly these entries; any header added afterwards, other
	 * than Authorization, would not match the signature.
	 */
	private Map<String, String> buildHeaders( String urlStr, String payload, Date date )
	{
		final URL url;
		try { url = new URL( urlStr ); }
		catch( Exception e ) {
			e.printStackTrace();
			return null;
		}

		final String amzDate = formatAmzDate( date );

		final Map<String, String> headers = new HashMap<>();
		headers.put( "Host", url.getHost() );
		headers.put( "x-amz-date", amzDate );
		headers.put( "Content-Type", "application/json" );

		// Added only for temporary credentials; once present, it becomes one of the signed
		// headers.
		if( Strings.isNotEmpty( sessionToken ) )
			headers.put( "x-amz-security-token", sessionToken );

		// calculate dynamic values
		final String payloadHash = sha256Hex( payload );
		final String auth = buildAuthorization( url, headers, amzDate, method, payloadHash );

		headers.put( "Authorization", auth );
		return headers;
	}

	public Map<String, String> signGet( String url )
	{
		// An empty payload is still hashed, yielding the SHA-256 of the empty string in the
		// canonical request.
		return signWithPayload( url, "" );
	}

	public Map<String, String> signWithPayload( String url, String payload )
	{
		final Date date = new Date();
		return buildHeaders( url, payload, date );
	}

	public ApiGatewaySigner( AWSSessionCredentials credentials )
	{
		// Uses GET as the method that goes into the canonical request.
		this( "execute-api", "us-east-1", "GET",
			credentials.getAWSAccessKeyId(),
			credentials.getAWSSecretKey(), credentials.getSessionToken() );
	}

	public ApiGatewaySigner( String method, AWSSessionCredentials credentials )
	{
		this( "execute-api", "us-east-1", method,
			credentials.getAWSAccessKeyId(),
			credentials.getAWSSecretKey(), credentials.getSessionToken() );
	}
}
