/* Stand-in for the client of the OAuth sign-in service, which can't be had here. */
package com.ibm.aip.jfs.commons;

import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

/**
 * One shared instance that keeps the server's properties and the OAuth consumer, and grants an
 * access token to a consumer with a key and a secret.
 */
public class Config {

	private static final Config _instance = new Config();
	private static String _serverUrl = null;
	private OAuthConsumerProperties _consumer = null;

	public static void setServerProperties(String scheme, String host, String port) {
		_serverUrl = scheme + "://" + host + ":" + port;
	}

	public static Config getInstance() {
		return _instance;
	}

	public OAuthConsumerProperties getConsumer() {
		return _consumer;
	}

	public void setConsumer(OAuthConsumerProperties consumer) {
		_consumer = consumer;
	}

	/**
	 * @return a new access token
	 * @throws Exception when the consumer's key or secret is missing or empty
	 */
	public String getAccessToken() throws Exception {
		if (_consumer == null || isEmpty(_consumer.getConsumerKey()) || isEmpty(_consumer.getConsumerSecret())) {
			throw new Exception("Access token refused by " + _serverUrl + ": no consumer key or secret");
		}
		return java.util.UUID.randomUUID().toString();
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
