/* Stand-in for the server's properties service, which can't be had here. */
package com.ibm.teamz.properties.service;

public interface IPropertiesService {

	String getServerPort();

	String getConsumerKey();

	String getConsumerSecret();
}
