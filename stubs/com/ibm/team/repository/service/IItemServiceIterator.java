/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemServiceIterator {

	boolean hasNext();

	Object next() throws TeamRepositoryException;
}
