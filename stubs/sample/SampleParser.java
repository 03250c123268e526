/* Sample consumer plug-in for the start: prints what the participants hand it. */
package sample;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.teamz.parse.service.IParseDeliver;
import com.ibm.teamz.parse.service.IParseRebuild;

import java.io.ByteArrayOutputStream;

/**
 * Registered through stubs/sample/plugin.xml; accepts the files whose name ends in .cbl, and
 * on parseRebuild.
 */
public class SampleParser implements IParseDeliver, IParseRebuild {

	public boolean accept(IFileItem fileItem) {
		return fileItem != null && fileItem.getName().endsWith(".cbl");
	}

	public void createResource(IFileItem fileItem, ByteArrayOutputStream outputStream, String projectName) {
		System.out.println("createResource: project " + projectName + ", file " + fileItem.getName() + ":");
		System.out.println(outputStream);
	}

	public void deleteResource(IFileItem fileItem) {
		System.out.println("deleteResource: file " + fileItem.getName());
	}

	public void rebuild(IFileItem fileItem, ByteArrayOutputStream outputStream, String projectName) {
		System.out.println("rebuild: project " + projectName + ", file " + fileItem.getName() + ":");
		System.out.println(outputStream);
	}
}
