/*
 * Subscribes a push-notification device to an SNS topic using an SNS client authorized by Cognito
 * credentials. The device token is first turned into a platform endpoint ARN: a stored ARN from
 * SettingsStore is reused if present, and otherwise one is created and stored. That ARN is then
 * subscribed to the topic with the application protocol. Once a stored ARN exists, it is used
 * as-is, so a different device token is not registered.
 */
package app.auth;

import android.text.TextUtils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.miraro.connected.main.SettingsStore;
import com.miraro.connected.push.PushNotificationManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SnsEndpointRegistrar {

	private final AmazonSNSClient snsClient;

	public SnsEndpointRegistrar(CognitoCachingCredentialsProvider credentialsProvider)
	{
		this.snsClient = new AmazonSNSClient( credentialsProvider );
	}

	/**
	 * Returns null when creation fails for any reason other than an existing endpoint. Only a
	 * non-empty ARN is persisted.
	 */
	private String registerEndpoint( String deviceToken )
	{
		String endpointArn = null;

		try {
			final CreatePlatformEndpointRequest cpe = new CreatePlatformEndpointRequest()
					.withPlatformApplicationArn( PushNotificationManager.getInstance().getTopicArn() )
					.withToken( deviceToken );

			final CreatePlatformEndpointResult endpoint = this.snsClient.createPlatformEndpoint( cpe );
			endpointArn = endpoint.getEndpointArn();
		}
		catch( InvalidParameterException e ) {
			// if the Platform endpoint already exists, then we get an exception, but we need the
			// arn, so we need to parse it out of the exception
			final String msg = e.getErrorMessage();
			// Group 1 captures the ARN up to the next space after the word Endpoint. The whole
			// message must match for it to be used.
			String patternString = ".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*";
			final Pattern p = Pattern.compile( patternString );
			final Matcher m = p.matcher( msg );

			if( m.matches() ) {
				endpointArn = m.group( 1 );
			}
			else {
				e.printStackTrace();
			}
		}

		if( !TextUtils.isEmpty( endpointArn ) ) {
			SettingsStore.getInstance().setGcmEndpoint( endpointArn );
		}

		return endpointArn;
	}

	private String getOrCreateEndpoint( String deviceToken )
	{
		String endpoint = SettingsStore.getInstance().getGcmEndpoint();

		if( TextUtils.isEmpty( endpoint ) ) {
			endpoint = registerEndpoint( deviceToken );
		}

		return endpoint;
	}

	private SubscribeResult subscribeTopic( String protocol, String endpoint, String topicArn )
	{
		return this.snsClient.subscribe( topicArn, protocol, endpoint );
	}

	public SubscribeResult subscribe( String deviceToken, String topicArn )
	{
		// If subscribing throws, an empty SubscribeResult is returned, so its subscription ARN can
		// be null.
		SubscribeResult res = new SubscribeResult();
		final String endpointArn = getOrCreateEndpoint( deviceToken );

		try {
			// The application protocol delivers to the platform endpoint ARN rather than to an
			// address such as an email.
			res = subscribeTopic( "application", endpointArn, topicArn );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}

		return res;
	}
}
