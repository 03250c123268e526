/* Stand-in for the sign-in service's OAuth consumer, which can't be had here. */
package com.ibm.team.jfs.app.oauth;

public class OAuthConsumerProperties {

	private final String _consumerKey;
	private final String _consumerSecret;

	public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
		_consumerKey = consumerKey;
		_consumerSecret = consumerSecret;
	}

	public String getConsumerKey() {
		return _consumerKey;
	}

	public String getConsumerSecret() {
		return _consumerSecret;
	}
}
