/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.process.common.advice;

/** An operation that the server runs its participants on */
public class AdvisableOperation {

	private final Object _operationData;

	public AdvisableOperation(Object operationData) {
		_operationData = operationData;
	}

	public Object getOperationData() {
		return _operationData;
	}
}
