/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.common;

/** A handle on an item, and on one of its states where it has a state id */
public interface IItemHandle {

	UUID getItemId();

	UUID getStateId();

	boolean hasStateId();
}
