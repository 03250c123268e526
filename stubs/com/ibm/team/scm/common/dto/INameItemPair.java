/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.scm.common.dto;

public interface INameItemPair {

	String getName();
}
