/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IScmService {

	IVersionable fetchState(IVersionableHandle handle, String[] properties, IProgressMonitor monitor)
			throws TeamRepositoryException;

	/**
	 * @return for each handle, the name/item pairs from the component's root folder down to and
	 *         including that item, as they stand in the configuration
	 */
	IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider configuration,
			IVersionableHandle[] handles, String[] properties, IProgressMonitor monitor)
			throws TeamRepositoryException;
}
