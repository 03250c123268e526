/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.filesystem.common;

public interface IFileContent {

	/** @return the hash that the content is stored under */
	String getHash();

	String getCharacterEncoding();
}
