/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.common;

/** An item or state id; each generated id is one object, so ids compare by identity */
public final class UUID {

	private final String _value = java.util.UUID.randomUUID().toString();

	private UUID() {
	}

	public static UUID generate() {
		return new UUID();
	}

	public String getUuidValue() {
		return _value;
	}
}
