/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IVersionable;

/** One state of a file */
public interface IFileItem extends IVersionable {

	IFileContent getContent();

	String getContentType();
}
