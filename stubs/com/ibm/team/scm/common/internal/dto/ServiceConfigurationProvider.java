/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

/** The configuration of a component in a workspace; the stand-in server's workspaces hold one component */
public class ServiceConfigurationProvider {

	public static final Factory FACTORY = new Factory();
	private final IWorkspace _workspace;

	private ServiceConfigurationProvider(IWorkspace workspace) {
		_workspace = workspace;
	}

	public IWorkspace getWorkspace() {
		return _workspace;
	}

	public static class Factory {
		public ServiceConfigurationProvider create(IWorkspace workspace, IComponentHandle component) {
			return new ServiceConfigurationProvider(workspace);
		}
	}
}
