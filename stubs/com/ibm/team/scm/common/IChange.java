/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

public interface IChange {

	/** @return 1 for an add, 2 for a modify, 16 for a delete */
	int kind();

	/** @return the state before the change, or null for an add */
	IVersionableHandle beforeState();

	/** @return the state after the change, or null for a delete */
	IVersionableHandle afterState();
}
