/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

public interface IFolderHandle extends IVersionableHandle {
}
