/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

/** One state of a file or folder */
public interface IVersionable extends IVersionableHandle {

	String getName();

	/** @return a handle on the parent folder's item, or null for a component's root folder */
	IFolderHandle getParent();
}
