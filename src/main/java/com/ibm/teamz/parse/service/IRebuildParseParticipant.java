package com.ibm.teamz.parse.service;

import com.ibm.team.process.common.advice.runtime.IOperationParticipant;

/**
 * Interface for the Rebuild Operation Participant.
 */
public interface IRebuildParseParticipant extends IOperationParticipant {


}
