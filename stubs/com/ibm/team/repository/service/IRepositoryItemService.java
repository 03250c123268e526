/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemService {

	/** Fetch every property of the items */
	int COMPLETE = 0;

	IItemHandle fetchItem(IItemHandle handle, int properties) throws TeamRepositoryException;
}
