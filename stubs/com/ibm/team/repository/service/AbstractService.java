/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.service;

import java.util.HashMap;
import java.util.Map;

/** A server component, which gets the services that the server hands in */
public abstract class AbstractService {

	private final Map<Class<?>, Object> _services = new HashMap<Class<?>, Object>();

	public void addService(Class<?> type, Object service) {
		_services.put(type, service);
	}

	protected Object getService(Class<?> type) {
		return _services.get(type);
	}
}
