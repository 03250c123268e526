/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionableHandle;

import java.io.OutputStream;

public interface IServerSideVersionedContentService {

	/** Writes the content stored under the hash */
	void fetchContent(IVersionableHandle versionable, String hash, OutputStream outputStream)
			throws TeamRepositoryException;
}
