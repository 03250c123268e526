/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common.process;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.List;

/** The data of a deliver: the delivered change sets and the workspace they come from */
public class DeliverOperationData {

	private final List<IChangeSetHandle> _changeSetHandles;
	private final IWorkspace _sourceWorkspace;

	public DeliverOperationData(List<IChangeSetHandle> changeSetHandles, IWorkspace sourceWorkspace) {
		_changeSetHandles = changeSetHandles;
		_sourceWorkspace = sourceWorkspace;
	}

	public List<IChangeSetHandle> getChangeSetHandles() {
		return _changeSetHandles;
	}

	public IWorkspace getSourceWorkspace() {
		return _sourceWorkspace;
	}
}
