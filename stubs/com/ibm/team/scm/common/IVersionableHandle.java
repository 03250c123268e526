/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IVersionableHandle extends IItemHandle {
}
