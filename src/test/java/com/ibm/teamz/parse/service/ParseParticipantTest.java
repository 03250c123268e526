/*
 * Tests the deliver and rebuild participants against the in-memory ScmServer: each test builds
 * change sets with put and remove, wraps one in a deliver operation, hands the server's services
 * to a new participant and runs it. The Recorder, loaded through the extension registry, appends
 * one line per call to the shared _received list, and each test compares that list with the calls
 * it expects, in order. loadPlugins registers both plug-in xmls once, before any participant runs.
 * setUp resets the OAuth properties, the shared Config consumer and _received, since these outlive
 * a single test.
 */
package com.ibm.teamz.parse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.aip.jfs.commons.Config;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChangeSet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.ScmServer;

/**
 * Runs the participants as the server joins them: the in-memory server hands in its services, and
 * the registry holds plugin.xml and test-plugin.xml, which registers on parseDeliverForPDP a class
 * that does not exist and then the Recorder, and on parseRebuild the Recorder.
 */
public class ParseParticipantTest {

	/** What the registered implementors received, in order */
	private static final List<String> _received = new ArrayList<String>();
	/**
	 * JUnit makes a new instance for each test, so each test starts from a server that holds only
	 * the root folder.
	 */
	private final ScmServer _server = new ScmServer();

	/** Accepts the files ending in .cbl, and records what it receives */
	public static class Recorder implements IParseDeliver, IParseRebuild {
		public boolean accept(IFileItem fileItem) {
			// Rejects everything else, so proj/notes.txt in the deliver test yields no line.
			return fileItem != null && fileItem.getName().endsWith(".cbl");
		}

		public void createResource(IFileItem fileItem, ByteArrayOutputStream outputStream, String projectName) {
			// The stream prints as its content, so a file put with "v2" records "create mod.cbl
			// proj v2".
			_received.add("create " + fileItem.getName() + " " + projectName + " " + outputStream);
		}

		public void deleteResource(IFileItem fileItem) {
			// The state id lets the test check that the delete gets the state from before the
			// change.
			_received.add("delete " + fileItem.getName() + " " + fileItem.getStateId().getUuidValue());
		}

		public void rebuild(IFileItem fileItem, ByteArrayOutputStream outputStream, String projectName) {
			_received.add("rebuild " + fileItem.getName() + " " + projectName + " " + outputStream);
		}
	}

	@BeforeClass
	public static void loadPlugins() throws Exception {
		// The first argument is the namespace that the plug-in's extension points are declared
		// under.
		ScmServer.addPlugin("com.ibm.teamz.parse.service", ParseParticipantTest.class.getResourceAsStream("/plugin.xml"));
		ScmServer.addPlugin("test", ParseParticipantTest.class.getResourceAsStream("/test-plugin.xml"));
	}

	@Before
	public void setUp() {
		System.setProperty("oauth.consumer.key", "key");
		System.setProperty("oauth.consumer.secret", "secret");
		// Clears a consumer that an earlier test signed in with, so each test starts signed out.
		Config.getInstance().setConsumer(null);
		_received.clear();
	}

	private <P extends AbstractService & IOperationParticipant> void run(P participant, AdvisableOperation operation)
			throws Exception {
		// Must come before run, because the participant reaches the server only through the
		// services handed in here.
		_server.handIn(participant);
		participant.run(operation, null, null, null);
	}

	/**
	 * The Recorder receives this although the class registered before it does not exist, so that
	 * one was skipped and the Recorder still loaded.
	 */
	@Test
	public void deliverHandsEachAcceptedFileWithItsProjectToTheImplementors() throws Exception {
		IChangeSet first = _server.newChangeSet();
		// These ids are kept because the expected delete lines name the states from the first
		// change set.
		String modifiedState = _server.put(first, "proj/mod.cbl", "v1".getBytes()).getStateId().getUuidValue();
		String deletedState = _server.put(first, "proj/del.cbl", "old".getBytes()).getStateId().getUuidValue();
		IChangeSet changeSet = _server.newChangeSet();
		_server.put(changeSet, "proj/src/new.cbl", "new".getBytes());
		_server.put(changeSet, "proj/mod.cbl", "v2".getBytes());
		_server.remove(changeSet, "proj/del.cbl");
		_server.put(changeSet, "proj/notes.txt", "notes".getBytes());
		_server.put(changeSet, "top.cbl", "top".getBytes());
		run(new DeliverParseParticipant(), _server.deliver(changeSet));
		// The modified file is expected as a delete of its old state followed by a create. The
		// project is the top folder even for proj/src/new.cbl, and null for top.cbl, which sits at
		// the root.
		assertEquals(Arrays.asList(
				"create new.cbl proj new",
				"delete mod.cbl " + modifiedState,
				"create mod.cbl proj v2",
				"delete del.cbl " + deletedState,
				"create top.cbl null top"), _received);
	}

	@Test
	public void anOperationThatIsNotADeliverParsesNothing() throws Exception {
		// The operation data is a plain string rather than a deliver's data, so nothing may be
		// parsed and no consumer may be set.
		run(new DeliverParseParticipant(), new AdvisableOperation("not a deliver"));
		assertEquals(0, _received.size());
		assertNull(Config.getInstance().getConsumer());
	}

	@Test
	public void aRefusedTokenParsesNothingAndTheNextRunSignsInAgain() throws Exception {
		IChangeSet changeSet = _server.newChangeSet();
		_server.put(changeSet, "proj/a.cbl", "a".getBytes());
		DeliverParseParticipant participant = new DeliverParseParticipant();
		// An empty key makes Config refuse the access token.
		System.setProperty("oauth.consumer.key", "");
		run(participant, _server.deliver(changeSet));
		assertEquals(0, _received.size());
		assertNull(Config.getInstance().getConsumer());
		System.setProperty("oauth.consumer.key", "key");
		// The same participant and change set are run again, and this time the file must arrive.
		run(participant, _server.deliver(changeSet));
		assertEquals(Arrays.asList("create a.cbl proj a"), _received);
	}

	@Test
	public void rebuildHandsEachAddedAndModifiedFileWithItsProjectToTheImplementors() throws Exception {
		IChangeSet first = _server.newChangeSet();
		_server.put(first, "proj/mod.cbl", "v1".getBytes());
		_server.put(first, "proj/del.cbl", "old".getBytes());
		IChangeSet changeSet = _server.newChangeSet();
		_server.put(changeSet, "proj/new.cbl", "new".getBytes());
		_server.put(changeSet, "proj/mod.cbl", "v2".getBytes());
		_server.remove(changeSet, "proj/del.cbl");
		run(new RebuildParseParticipant(), _server.deliver(changeSet));
		// The deletion of del.cbl is expected to yield no rebuild.
		assertEquals(Arrays.asList("rebuild new.cbl proj new", "rebuild mod.cbl proj v2"), _received);
	}
}
