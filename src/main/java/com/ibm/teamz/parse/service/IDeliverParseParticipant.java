package com.ibm.teamz.parse.service;

import com.ibm.team.process.common.advice.runtime.IOperationParticipant;

/**
 * Interface for the Deliver Operation Participant that passes delivered files to parse implementors.
 */
public interface IDeliverParseParticipant extends IOperationParticipant {


}
