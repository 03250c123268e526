/* Stand-in for the SCM server's part: delivers folder states through both participants. */
package server;

import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.teamz.parse.service.DeliverParseParticipant;
import com.ibm.teamz.parse.service.RebuildParseParticipant;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Loads plugin.xml and the sample plug-in into the extension registry, then takes each folder named
 * on the command line as the next state of one component: it delivers one change set that takes
 * the component from the previous folder's files (none before the first) to this folder's files,
 * through both participants. The folders at the top are the projects.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		ScmServer.addPlugin("com.ibm.teamz.parse.service", new FileInputStream("src/main/resources/plugin.xml"));
		ScmServer.addPlugin("sample", new FileInputStream("stubs/sample/plugin.xml"));
		ScmServer server = new ScmServer();
		DeliverParseParticipant deliverParticipant = new DeliverParseParticipant();
		RebuildParseParticipant rebuildParticipant = new RebuildParseParticipant();
		server.handIn(deliverParticipant);
		server.handIn(rebuildParticipant);
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		for (String folder : args) {
			Path root = Paths.get(folder);
			Map<String, byte[]> nextFiles = new TreeMap<String, byte[]>();
			try (Stream<Path> paths = Files.walk(root)) {
				for (Path path : paths.filter(Files::isRegularFile).toList()) {
					nextFiles.put(root.relativize(path).toString(), Files.readAllBytes(path));
				}
			}
			IChangeSet changeSet = server.newChangeSet();
			for (Map.Entry<String, byte[]> file : nextFiles.entrySet()) {
				if (!Arrays.equals(file.getValue(), files.get(file.getKey()))) {
					server.put(changeSet, file.getKey(), file.getValue());
				}
			}
			for (String path : files.keySet()) {
				if (!nextFiles.containsKey(path)) {
					server.remove(changeSet, path);
				}
			}
			files = nextFiles;
			System.out.println("Delivering " + folder);
			AdvisableOperation operation = server.deliver(changeSet);
			deliverParticipant.run(operation, null, null, null);
			rebuildParticipant.run(operation, null, null, null);
		}
	}
}
