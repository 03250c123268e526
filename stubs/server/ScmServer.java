/* Stand-in for the SCM server: one component's folders, files, change sets and contents in memory. */
package server;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.teamz.properties.service.IPropertiesService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Holds the states of one component's folders and files, the change sets made on it, the contents
 * by their hash, and the source workspace that the change sets are delivered from; serves them to
 * the participants that it hands its services to.
 */
public class ScmServer implements IScmService, IRepositoryItemService, IServerSideVersionedContentService {

	private static final Object _registryToken = new Object();
	private static IExtensionRegistry _registry = null;

	/** Every state, by its state id */
	private final Map<UUID, IVersionable> _states = new HashMap<UUID, IVersionable>();
	/** Every change set, by its item id */
	private final Map<UUID, ChangeSet> _changeSets = new HashMap<UUID, ChangeSet>();
	/** Every content, by its hash */
	private final Map<String, byte[]> _contents = new HashMap<String, byte[]>();
	/** The item id of each folder and file in the workspace, by its path; the root folder's is "" */
	private final Map<String, UUID> _paths = new HashMap<String, UUID>();
	private final Handle _component = new Handle(UUID.generate(), null);
	private final Workspace _workspace = new Workspace();

	public ScmServer() {
		record(null, 0, "", null, new Folder(UUID.generate(), "", null));
	}

	/**
	 * Adds a plug-in's xml to the extension registry, which the first call creates and makes the
	 * platform's.
	 * @param name the plug-in's id, the namespace of the extension points that it declares
	 */
	public static void addPlugin(String name, InputStream xml) throws CoreException {
		if (_registry == null) {
			_registry = RegistryFactory.createRegistry(null, _registryToken, null);
			RegistryFactory.setDefaultRegistryProvider(() -> _registry);
		}
		_registry.addContribution(xml, ContributorFactorySimple.createContributor(name), false, null, null,
				_registryToken);
	}

	/**
	 * Hands the server's services to a participant.
	 */
	public void handIn(AbstractService participant) {
		participant.addService(IScmService.class, this);
		participant.addService(IRepositoryItemService.class, this);
		participant.addService(IServerSideVersionedContentService.class, this);
		participant.addService(IPropertiesService.class, new Settings());
	}

	public IChangeSet newChangeSet() {
		ChangeSet changeSet = new ChangeSet(_component);
		_changeSets.put(changeSet.getItemId(), changeSet);
		return changeSet;
	}

	/**
	 * Adds the file at the path to the change set, with the folders that it needs, or modifies the
	 * file where the path has one.
	 * @param path slash-separated, from the component's root folder
	 */
	public IFileItem put(IChangeSet changeSet, String path, byte[] content) {
		String hash = java.util.UUID.nameUUIDFromBytes(content).toString();
		_contents.put(hash, content);
		IVersionable before = current(path);
		File after = new File(before == null ? UUID.generate() : before.getItemId(), name(path),
				folder(changeSet, parentPath(path)), hash);
		record(changeSet, before == null ? 1 : 2, path, before, after);
		return after;
	}

	/**
	 * Deletes the file or folder at the path in the change set.
	 */
	public void remove(IChangeSet changeSet, String path) {
		record(changeSet, 16, path, current(path), null);
	}

	/**
	 * @return the operation that delivers the change set from the source workspace
	 */
	public AdvisableOperation deliver(IChangeSet changeSet) {
		List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>();
		handles.add(new Handle(changeSet.getItemId(), null));
		return new AdvisableOperation(new DeliverOperationData(handles, _workspace));
	}

	public IItemHandle fetchItem(IItemHandle handle, int properties) throws TeamRepositoryException {
		return found(_changeSets.get(handle.getItemId()), handle);
	}

	public IVersionable fetchState(IVersionableHandle handle, String[] properties, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return found(_states.get(handle.getStateId()), handle);
	}

	public IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider configuration,
			IVersionableHandle[] handles, String[] properties, IProgressMonitor monitor) {
		Map<UUID, IVersionable> states = ((Workspace) configuration.getWorkspace())._configuration;
		IAncestorReport[] reports = new IAncestorReport[handles.length];
		for (int i = 0; i < handles.length; i++) {
			LinkedList<INameItemPair> pairs = new LinkedList<INameItemPair>();
			IVersionable state = states.get(handles[i].getItemId());
			while (state != null) {
				pairs.addFirst(state::getName);
				state = state.getParent() == null ? null : states.get(state.getParent().getItemId());
			}
			reports[i] = () -> pairs;
		}
		return reports;
	}

	public void fetchContent(IVersionableHandle versionable, String hash, OutputStream outputStream)
			throws TeamRepositoryException {
		try {
			outputStream.write(found(_contents.get(hash), versionable));
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage());
		}
	}

	private static <T> T found(T item, IItemHandle handle) throws TeamRepositoryException {
		if (item == null) {
			throw new TeamRepositoryException("Not found: " + handle);
		}
		return item;
	}

	/**
	 * @return a handle on the item of the folder at the path, which is added to the change set, with
	 *         the folders above it, where the path has none
	 */
	private IFolderHandle folder(IChangeSet changeSet, String path) {
		IVersionable folder = current(path);
		if (folder == null) {
			folder = new Folder(UUID.generate(), name(path), folder(changeSet, parentPath(path)));
			record(changeSet, 1, path, null, folder);
		}
		return new Handle(folder.getItemId(), null);
	}

	private IVersionable current(String path) {
		return _workspace._configuration.get(_paths.get(path));
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String parentPath(String path) {
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}

	/**
	 * Adds the change from before to after (null for an add or a delete) to the change set, if any,
	 * and makes after the state of the path in the workspace.
	 */
	private void record(IChangeSet changeSet, int kind, String path, IVersionable before, IVersionable after) {
		if (changeSet != null) {
			((ChangeSet) changeSet)._changes.add(new Change(kind, stateHandle(before), stateHandle(after)));
		}
		if (after == null) {
			_workspace._configuration.remove(_paths.remove(path));
		} else {
			_states.put(after.getStateId(), after);
			_paths.put(path, after.getItemId());
			_workspace._configuration.put(after.getItemId(), after);
		}
	}

	private static IVersionableHandle stateHandle(IVersionable state) {
		return state == null ? null : new Handle(state.getItemId(), state.getStateId());
	}

	/** A handle on an item, and on one of its states where the state id is set */
	private static class Handle implements IFolderHandle, IChangeSetHandle, IComponentHandle {
		private final UUID _itemId;
		private final UUID _stateId;

		Handle(UUID itemId, UUID stateId) {
			_itemId = itemId;
			_stateId = stateId;
		}

		public UUID getItemId() {
			return _itemId;
		}

		public UUID getStateId() {
			return _stateId;
		}

		public boolean hasStateId() {
			return _stateId != null;
		}

		public String toString() {
			return _itemId.getUuidValue() + (hasStateId() ? "/" + _stateId.getUuidValue() : "");
		}
	}

	/** A new state of a folder or file item */
	private static class Versionable extends Handle implements IVersionable {
		private final String _name;
		private final IFolderHandle _parent;

		Versionable(UUID itemId, String name, IFolderHandle parent) {
			super(itemId, UUID.generate());
			_name = name;
			_parent = parent;
		}

		public String getName() {
			return _name;
		}

		public IFolderHandle getParent() {
			return _parent;
		}
	}

	private static class Folder extends Versionable implements IFolder {
		Folder(UUID itemId, String name, IFolderHandle parent) {
			super(itemId, name, parent);
		}
	}

	/** A file state with its content, which this server keeps as UTF-8 text */
	private static class File extends Versionable implements IFileItem, IFileContent {
		private final String _hash;

		File(UUID itemId, String name, IFolderHandle parent, String hash) {
			super(itemId, name, parent);
			_hash = hash;
		}

		public IFileContent getContent() {
			return this;
		}

		public String getContentType() {
			return "text/plain";
		}

		public String getHash() {
			return _hash;
		}

		public String getCharacterEncoding() {
			return "UTF-8";
		}
	}

	private static class Change implements IChange {
		private final int _kind;
		private final IVersionableHandle _beforeState;
		private final IVersionableHandle _afterState;

		Change(int kind, IVersionableHandle beforeState, IVersionableHandle afterState) {
			_kind = kind;
			_beforeState = beforeState;
			_afterState = afterState;
		}

		public int kind() {
			return _kind;
		}

		public IVersionableHandle beforeState() {
			return _beforeState;
		}

		public IVersionableHandle afterState() {
			return _afterState;
		}
	}

	private static class ChangeSet extends Handle implements IChangeSet {
		private final List<IChange> _changes = new ArrayList<IChange>();
		private final IComponentHandle _component;

		ChangeSet(IComponentHandle component) {
			super(UUID.generate(), null);
			_component = component;
		}

		public List<IChange> changes() {
			return _changes;
		}

		public IComponentHandle getComponent() {
			return _component;
		}
	}

	/** The workspace's configuration: the current state of each item, by its item id */
	private static class Workspace implements IWorkspace {
		private final Map<UUID, IVersionable> _configuration = new HashMap<UUID, IVersionable>();
	}

	/** The properties service: the settings server.port, oauth.consumer.key and oauth.consumer.secret */
	private static class Settings implements IPropertiesService {
		public String getServerPort() {
			return System.getProperty("server.port");
		}

		public String getConsumerKey() {
			return System.getProperty("oauth.consumer.key");
		}

		public String getConsumerSecret() {
			return System.getProperty("oauth.consumer.secret");
		}
	}
}
