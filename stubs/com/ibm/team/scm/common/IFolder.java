/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

/** One state of a folder */
public interface IFolder extends IVersionable, IFolderHandle {
}
