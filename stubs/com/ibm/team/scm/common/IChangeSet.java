/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

import java.util.List;

public interface IChangeSet extends IChangeSetHandle {

	List<IChange> changes();

	IComponentHandle getComponent();
}
