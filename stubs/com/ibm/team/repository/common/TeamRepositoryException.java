/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {

	public TeamRepositoryException(String message) {
		super(message);
	}
}
