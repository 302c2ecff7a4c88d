/*
 * Sends a JSON token document to an API Gateway endpoint under hybrid encryption and decrypts the
 * encrypted reply. Each request wraps the body with a fresh AES-256 key and random IV. That key
 * and IV are encrypted with the RSA public key read from the public.key asset, and the client's
 * own RSA public key is included so the server can encrypt its answer back. The RSA key pair and
 * the random source are static, created once and shared by all instances. Callers set the URL and
 * token JSON, then call refreshAsync, which fetches credentials, signs and sends the encrypted
 * body, and reports a Result.
 */
package app.auth;

import android.content.Context;

import app.http2.HttpRequest;
import app.http2.HttpMethod;
import app.http2.ResponseListener2;

import c.i.a.async.TaskManager;

import com.amazonaws.auth.AWSSessionCredentials;
import com.cyritro.gattoip.P_ByteBuffer;
import com.cyritro.gattoip.P_GoIPUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SecureTokenManager {

	public interface TokenCallback {

		public final class Result {

			/**
			 * success mirrors the HTTP response. On success, message holds the decrypted reply
			 * (null if decryption failed) and error is empty; on failure, message is empty.
			 */
			final boolean success;
			final String message;
			final String error;

			Result( boolean success, String message, String error )
			{
				this.success = success;
				this.message = message;
				this.error = error;
			}

			public String getError()
			{
				return error;
			}

			public String getMessage()
			{
				return message;
			}

			public boolean isSuccess()
			{
				return success;
			}
		}

		void onResult( Result res );
	}

	// --

	private static KeyPair keyPair;
	/**
	 * Shared with keyPair and initialized alongside it in initKeys.
	 */
	private static Random random;

	private final PublicKey publicKey;
	private final HttpRequest session;

	/**
	 * Read only when credentials arrive in refreshTokens, so it holds whatever was last set at
	 * that moment.
	 */
	private String tokenJson;

	public SecureTokenManager( Context context, HttpMethod method )
	{
		this.session = new HttpRequest( context, method );
		// Null if the asset is missing or cannot be parsed; the exception is only logged.
		this.publicKey = loadPublicKey( context );

		// Runs after the fields are set; the key pair is generated once per process, not per
		// instance.
		initKeys();
	}

	/**
	 * Reads the reply in the same hex-encoded field layout that buildPayload writes: one and four
	 * are the RSA-wrapped AES key and IV, and three is the AES-CBC body. Field two is not read.
	 * Any parse or crypto failure returns null.
	 */
	private String decryptPayload( String res )
	{
		try {
			JSONObject payload = new JSONObject( res );

			final String keySymEnc = payload.getString( "one" );
			final String bodyEnc = payload.getString( "three" );
			final String ivEnc = payload.getString( "four" );

			final byte[] msg = P_GoIPUtils.fromHexString( bodyEnc );
			final byte[] keySymEncBytes = P_GoIPUtils.fromHexString( keySymEnc );
			final byte[] ivEncBytes = P_GoIPUtils.fromHexString( ivEnc );

			// decrypt the symmetric encryption key with our private RSA key
			final byte[] sym = rsaDecrypt( keyPair.getPrivate(), keySymEncBytes );
			final byte[] iv = rsaDecrypt( keyPair.getPrivate(), ivEncBytes );

			final SecretKey key = new SecretKeySpec( sym, "AES" );
			return decryptAes( iv, key, msg );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null on any failure, such as a wrong key or bad padding.
	 */
	private static String decryptAes( byte[] iv, SecretKey key, byte[] data )
	{
		try {
			IvParameterSpec ivspec = new IvParameterSpec( iv );
			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
			cipher.init( Cipher.DECRYPT_MODE, key, ivspec );
			byte[] res = cipher.doFinal( data );
			return new String( res, "UTF-8" );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	private static String encryptAes( byte[] iv, SecretKey key, byte[] data )
	{
		try {
			IvParameterSpec ivSpec = new IvParameterSpec( iv );
			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
			cipher.init( Cipher.ENCRYPT_MODE, key, ivSpec );
			byte[] result = cipher.doFinal( data );
			return P_GoIPUtils.toHexString( result );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A failure here returns null, which makes the SecretKeySpec constructor in decryptPayload
	 * throw; the caller's catch then returns null.
	 */
	private static byte[] rsaDecrypt( PrivateKey privateKey, byte[] message )
	{
		try {
			Cipher cipher = Cipher.getInstance( "RSA" );
			cipher.init( Cipher.DECRYPT_MODE, privateKey );
			cipher.update( message );
			return cipher.doFinal();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	private static String rsaEncrypt( PublicKey key, byte[] message )
	{
		try {
			Cipher cipher = Cipher.getInstance( "RSA" );
			cipher.init( Cipher.ENCRYPT_MODE, key );
			cipher.update( message );
			return P_GoIPUtils.toHexString( cipher.doFinal() );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each call uses a new AES key, so no key is shared between requests. For example, a 100-byte
	 * body is padded by PKCS5 to 112 bytes and becomes 224 hex characters in field three.
	 */
	private String buildPayload( String body )
	{
		final SecretKey sym = generateAesKey();

		// 16 bytes matches the AES block size that CBC needs for its IV.
		byte[] iv = new byte[16];
		SecureTokenManager.random.nextBytes( iv );

		String msgEnc = SecureTokenManager.encryptAes( iv, sym, body.getBytes( Charset.forName( "UTF-8" ) ) );
		String keySymEnc = SecureTokenManager.rsaEncrypt( this.publicKey, sym.getEncoded() );
		// Encrypted under the same AES key and IV as the body, so the server recovers it with the
		// key from field one.
		String keyEnc = SecureTokenManager.encryptAes( iv, sym, SecureTokenManager.keyPair.getPublic().getEncoded() );
		String ivEnc = SecureTokenManager.rsaEncrypt( this.publicKey, iv );

		final JSONObject res = new JSONObject();

		try {
			res.put( "one", keySymEnc );	// keycipherText
			res.put( "two", keyEnc );	// clientKey
			res.put( "three", msgEnc );
			res.put( "four", ivEnc );	// iv of msg body
			return res.toString();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Called by every constructor, but builds the 2048-bit pair and the SecureRandom only once. If
	 * generation fails, keyPair stays null and the next construction tries again.
	 */
	private static void initKeys()
	{
		if( keyPair == null ) {
			try {
				final KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
				kpg.initialize( 2048 );
				keyPair = kpg.generateKeyPair();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
		if( random == null ) {
			random = new SecureRandom();
		}
	}

	/**
	 * 256-bit key; returns null on failure.
	 */
	private static SecretKey generateAesKey()
	{
		try {
			KeyGenerator keygen = KeyGenerator.getInstance( "AES" );
			keygen.init( 256 );
			return keygen.generateKey();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	private static PublicKey loadPublicKey( Context context )
	{
		// Reads the whole asset in 1024-byte chunks. The bytes must be a DER-encoded X.509 public
		// key for the RSA KeyFactory to accept them.
		try( final InputStream in = context.getAssets().open( "public.key" ) ) {

			final P_ByteBuffer buf = new P_ByteBuffer();
			final byte[] b = new byte[1024];
			int n = in.read( b );

			while( n != -1 ) {
				buf.append( b, n );
				n = in.read( b );
			}

			final byte[] derBytes = buf.bytesAndClear();
			final X509EncodedKeySpec spec = new X509EncodedKeySpec( derBytes );
			final KeyFactory kf = KeyFactory.getInstance( "RSA" );
			return kf.generatePublic( spec );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * setTokenJson and setUrl must be called first. The body is built, then signed, then sent
	 * in that order, because the signature covers the body's hash and any later change invalidates
	 * it.
	 */
	private void refreshTokens( final TokenCallback callback )
	{
		//---- fetch AWS credentials
		CloudAuthManager.getInstance().getGoogleCredentials( new CloudAuthManager.CredentialsCallback() {

			// On failure, message is empty and error carries the response's error text.
			private void handleResponse( TokenCallback callback, ResponseListener2.Response res )
			{
				if( res.isSuccess() ) {
					final String resPayload = decryptPayload( res.getBody() );
					final TokenCallback.Result result = new TokenCallback.Result( res.isSuccess(), resPayload, "" );

					if( callback != null ) {
						callback.onResult( result );
					}
				}
				else {
					if( callback != null ) {
						callback.onResult( new TokenCallback.Result( res.isSuccess(), "", res.getError() ) );
					}
				}
			}

			@Override
			public void onCredentialsReceived( AWSSessionCredentials credentials )
			{
				final String data = buildPayload( tokenJson );
				// The signer is built with the session's own method name so the canonical request
				// names the verb actually sent.
				final ApiGatewaySigner signer = new ApiGatewaySigner( session.getMethod().name(), credentials );
				final Map<String, String> headers = signer.signWithPayload( session.getUrl(), data );

				// Every signed header, including Host and x-amz-date, must reach the request
				// exactly as computed.
				for( String key : headers.keySet() ) {
					session.addHeader( key, headers.get( key ) );
				}

				session.setBody( data );
				session.send( res -> handleResponse( callback, res ) );
			}

			@Override
			public void onError()
			{
				// A credential failure becomes an unsuccessful Result with a fixed error message.
				if( callback != null ) {
					callback.onResult( new TokenCallback.Result( false, "", "Error refreshing tokens!" ) );
				}
			}
		});
	}

	public void refreshAsync( final TokenCallback callback )
	{
		// Runs on a TaskManager worker. Nothing on this path posts the callback to the UI thread.
		TaskManager.getInstance().execute( () -> {

			refreshTokens( callback );
		} );
	}

	public void setTokenJson( JSONObject json )
	{
		// Serialized immediately, so later changes to the JSONObject are not sent.
		this.tokenJson = json.toString();
	}

	public void setUrl( String url )
	{
		this.session.setUrl( url );
	}
}
