/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.process.common.advice.runtime;

public interface IParticipantInfoCollector {
}
