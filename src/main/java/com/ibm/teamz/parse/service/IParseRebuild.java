/*
 * Contract for plug-ins that receive each added or modified file's fetched content and first-level
 * folder name.
 */
package com.ibm.teamz.parse.service;

import com.ibm.team.filesystem.common.IFileItem;

import java.io.ByteArrayOutputStream;

public interface IParseRebuild {

	/**
	 * @param fileItem
	 * @param outputStream
	 * @param projectName
	 */
	void rebuild(IFileItem fileItem, ByteArrayOutputStream outputStream,
			String projectName);

}
