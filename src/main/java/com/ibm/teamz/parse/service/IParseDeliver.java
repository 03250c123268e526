package com.ibm.teamz.parse.service;

import com.ibm.team.filesystem.common.IFileItem;

import java.io.ByteArrayOutputStream;

/**
 * Extension contract for the parseDeliverForPDP extension point, loaded from the "class"
 * attribute.
 */
public interface IParseDeliver {

	/**
	 * @param fileItem
	 * @return true if this implementor handles the file
	 */
	boolean accept(IFileItem fileItem);

	/**
	 * @param fileItem
	 * @param outputStream
	 * @param projectName
	 */
	void createResource(IFileItem fileItem, ByteArrayOutputStream outputStream,
			String projectName);

	/**
	 * @param fileItem
	 */
	void deleteResource(IFileItem fileItem);

}
