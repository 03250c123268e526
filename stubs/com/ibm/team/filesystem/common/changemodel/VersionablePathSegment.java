/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.filesystem.common.changemodel;

import com.ibm.team.scm.common.IVersionable;

/** The segment that a file or folder adds to a path: its name */
public class VersionablePathSegment {

	private final String _name;

	private VersionablePathSegment(String name) {
		_name = name;
	}

	public static VersionablePathSegment pathFor(IVersionable versionable) {
		return new VersionablePathSegment(versionable.getName());
	}

	public String toString() {
		return _name;
	}
}
