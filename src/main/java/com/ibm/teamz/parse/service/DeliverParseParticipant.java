/*
 * Runs as a process participant on deliver operations and passes each delivered file change to
 * parse implementors loaded from an Eclipse extension point. run first makes sure the shared
 * Config holds an OAuth consumer with a working access token. It then fetches the complete change
 * sets, and for each one walks every implementor over every change: an addition creates a
 * resource, a modification deletes the old one and creates the new one, and a deletion deletes.
 * The helpers read through the _scmService field, which run assigns, so they work only after run
 * has set it.
 */
package com.ibm.teamz.parse.service;

import com.ibm.aip.jfs.commons.Config;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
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

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class DeliverParseParticipant extends AbstractService implements IDeliverParseParticipant {
	
	/**
	 * Extension point id in the com.ibm.teamz.parse.service namespace, and also the element name
	 * that loadExtensionPoints and processConfigElement require of each contribution.
	 */
	private static String _PARSE_DELIVER_EXTENSION_POINT = "parseDeliverForPDP";
	/**
	 * Stays null until the first getParseImplementors call, which fills it from the extension
	 * registry; the same list is then returned for the life of this service object.
	 */
	private List<IParseDeliver>	_parseImplementors = null;

	/**
	 * Service objects
	 */
	
	IScmService _scmService = null;

	/*
	 * @see com.ibm.team.process.common.advice.runtime.IOperationParticipant#run(com.ibm.team.process.common.advice.AdvisableOperation, com.ibm.team.process.common.IProcessConfigurationElement, com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(AdvisableOperation operation,
			IProcessConfigurationElement participantConfig,
			IParticipantInfoCollector collector, IProgressMonitor monitor)
			throws TeamRepositoryException {
		
		// Only process deliver operations
		Object opData = operation.getOperationData();
		// Any other kind of operation returns at once, with nothing reported to the collector.
		if (!(opData instanceof DeliverOperationData)) {
			return;
		}
		
		DeliverOperationData data = (DeliverOperationData) opData;

		/**
		 * Read the OAuth consumer properties from the properties service
		 */
		System.out.println("reading OAuth consumer properties");

		IPropertiesService propertiesService = (IPropertiesService) getService(IPropertiesService.class);
		// Points Config at this server over https on localhost, using the port from the properties
		// service; this runs on every call, before the consumer check.
		Config.setServerProperties(
				"https", 
				"localhost", 
				propertiesService.getServerPort());
		Config config = Config.getInstance();
		// Locking the Config instance makes the check-and-set of the consumer atomic among
		// concurrent runs, so the consumer key and secret are read and a token requested only
		// while no consumer is set.
		synchronized (config) {
			if (config.getConsumer() == null ) {
				System.out.println("obtaining IParseService service");

				OAuthConsumerProperties properties = 
					new OAuthConsumerProperties(
							propertiesService.getConsumerKey(), 
							propertiesService.getConsumerSecret());	
				config.setConsumer(properties);
				try {
					// Requesting an access token tests the consumer. On failure the consumer is
					// cleared so that a later run tries again, and this run returns before
					// handling any change set.
					config.getAccessToken();
				} catch (Exception e) {
					config.setConsumer(null);
					e.printStackTrace();
					return;
				}
			}
		}
		
		/**
		 * Gather operation information
		 */
		_scmService = (IScmService) getService(IScmService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		/**
		 * Create ItemServiceIteratorFactory to retrieve info for each changeset
		 */

		List<IChangeSetHandle> changeSetHandles = data.getChangeSetHandles();

		// Fetches the complete change set items for all handles in the deliver; the handle list is
		// turned into an IItemHandle array for the factory.
		IItemServiceIterator changeSetIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
				itemService, 
				changeSetHandles.toArray(new IItemHandle[changeSetHandles.size()]), IRepositoryItemService.COMPLETE);
		
		/**
		 * For each change set retrieved, let every parse implementor handle its changes
		 */
		
		while (changeSetIterator.hasNext()) {
			IChangeSet changeSet = (IChangeSet)changeSetIterator.next();

			// Implementors are the outer loop and changes the inner one, so each implementor
			// handles every change of one change set before the next implementor starts;
			// getParseImplementors is evaluated once per change set.
			for (IParseDeliver parseImplementor : getParseImplementors()) {

				for (IChange change : changeSet.changes()) {

					/**
					 * Added File
					 */

					if ((change.kind() & 1) == 1) {

						// kind is a bit mask and the added bit is tested first, so a change with
						// both the added and modified bits is handled only as an addition; for an
						// added folder getAfterFile returns null, and that null is what accept
						// receives.
						IFileItem afterFile = getAfterFile(change);
												
						if (parseImplementor.accept(afterFile)) {
							// The project name is resolved for each accepted file, so files of one
							// change set under different first-level folders get different names;
							// it may be null.
							String projectName = getProjectName(data, changeSet, afterFile);
							createResource(parseImplementor, afterFile, projectName);
						}
					}
					
					/**
					 * Modified File
					 */
					else if ((change.kind() & 2) == 2) {

						// A modification is handled only when the implementor accepts both the
						// before and the after state; if it accepts just one of them, neither
						// delete nor create runs.
						IFileItem beforeFile = getBeforeFile(change);
						IFileItem afterFile = getAfterFile(change);
						
						if (parseImplementor.accept(beforeFile) &&
							parseImplementor.accept(afterFile)) {
							String projectName = getProjectName(data, changeSet, afterFile);
							// Delete runs before create, so the resource for the old state is
							// removed before the implementor builds the one for the new state.
							deleteResource(parseImplementor, beforeFile);
							createResource(parseImplementor, afterFile, projectName);
						}															
					}
					/**
					 * Deleted File
					 */
					else if ((change.kind() & 16) == 16) {

						// A deletion is handled from its before state alone; the after state is
						// not read.
						IFileItem beforeFile = getBeforeFile(change);
						
						if (parseImplementor.accept(beforeFile)) {
							deleteResource(parseImplementor, beforeFile);
						}					
					}
				}
			}
		}
	}
	
	
	/**
	 * This method accepts an IAncestorReport and returns a string representing the path
	 * @param report
	 * @return String represents path of name pairs
	 */
	private String getPath(IAncestorReport report) {
		StringBuilder sb = new StringBuilder();
		Iterator i = report.getNameItemPairs().iterator();
		// The first pair is the root and is dropped: for pairs root, src and main the result is
		// "/src/main". An empty report, or one holding only the root, gives the empty string.
		if (i.hasNext()) {
			// skip the first one, which is the root
			i.next();
			//for the remaining pairs, concatenate the names
			while (i.hasNext()) {
				INameItemPair pair = (INameItemPair)i.next();
				sb.append("/");
				sb.append(pair.getName());
			}
		}
		return sb.toString();
	}
	
	/**
	 * This method retrieves the 1st level folder from the workspace that
	 * the file will resolve to.
	 * 
	 * @param data			- deliver data information
	 * @param changeSet		- the change set being operated on
	 * @param afterFile		- the file associated with the change set.
	 * @return the name of the 1st level folder, or null if it cannot be determined
	 */
	private String getProjectName(DeliverOperationData data, IChangeSet changeSet, IFileItem afterFile) {
		try {
			IWorkspace workspace = data.getSourceWorkspace();
			IComponentHandle hComponent = changeSet.getComponent();
			// Ancestors are resolved in the source workspace's configuration of the change set's
			// component, so the result reflects where the file sits in the delivering workspace.
			ServiceConfigurationProvider configProvider = ServiceConfigurationProvider.FACTORY.create(workspace, hComponent);
			// The file's parent folder is located, not the file, so the pairs run from the root
			// down to that folder.
			IVersionableHandle[] hVersionables = {afterFile.getParent()};
			// Only one handle is passed, so only the first report is read.
			IAncestorReport report = _scmService.configurationLocateAncestors(configProvider, hVersionables, null, null)[0];
			Iterator i = report.getNameItemPairs().iterator();
			if (!i.hasNext()) return null;
			
			i.next(); // get the first one, which is the root so we skip it.
			// for the next pair is what we want, if there is one
			if (!i.hasNext()) return null;
			INameItemPair pair = (INameItemPair)i.next();
			return pair.getName();
		} catch (Exception e) {}
		return null;
	}
	/**
	 * Get the list of all implementors
	 * @return List<IParseDeliver>
	 */
	private synchronized List<IParseDeliver> getParseImplementors() {
		// The list is assigned before loading because processConfigElement adds through
		// getParseImplementors. The non-null field stops that nested call from loading again, and
		// Java's reentrant lock lets the same thread re-enter.
		if (_parseImplementors == null) {
			_parseImplementors = new ArrayList<IParseDeliver>();
			loadExtensionPoints(_PARSE_DELIVER_EXTENSION_POINT);
		}
		// The listing is printed on every call, which run makes once per change set.
		System.out.println("Found parse implementors:");
		for (IParseDeliver parseImplementor : _parseImplementors) {
			System.out.println("parseImplementor:" + parseImplementor.getClass().getName());
		}
		return _parseImplementors;
	}

	/**
	 * Load and process the extension points
	 * @param extensionPoint
	 */
	private void loadExtensionPoints(String extensionPoint) {
		
		IExtensionRegistry extRegistry = Platform.getExtensionRegistry();
		// The point is looked up by namespace and id; if it is not registered, the list stays
		// empty and run hands nothing to any implementor.
		IExtensionPoint extPoint = extRegistry.getExtensionPoint( "com.ibm.teamz.parse.service", extensionPoint);
		if( extPoint != null ) {
			IExtension[] extensions = extPoint.getExtensions();
			for( int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
				for( int j = 0; j < configElements.length; j++ ) {
					IConfigurationElement configElement = configElements[j];
					// Only configuration elements named like the extension point are instantiated;
					// other elements in the same extension are skipped.
					if( configElement.getName().equals( extensionPoint)) {
						processConfigElement( configElement );
					}
				}
			}
		}
	}

	
	/**
	 * Process the parse deliver configuration extension.
	 * 
	 * @param element
	 */
	private void processConfigElement(IConfigurationElement element) {
		try {
			if( element.getName().equals( _PARSE_DELIVER_EXTENSION_POINT)) {
				// Instantiates the class named in the element's class attribute. A CoreException
				// is printed and leaves out only that contribution, and later ones still load.
				final IParseDeliver parseImplementor = (IParseDeliver)element.createExecutableExtension("class");
				getParseImplementors().add(parseImplementor);
			}
		}catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the state before the change, or null when there is no before state, the handle
	 * carries no state id, or the state is not a file (for example a folder).
	 */
	private IFileItem getBeforeFile(IChange change) throws TeamRepositoryException {
		IFileItem beforeFile = null;
		IVersionableHandle beforeHandle = change.beforeState();
		IVersionable beforeVersionable = null;
		// A handle without a state id names an item but no particular version, so nothing is
		// fetched for it.
		if (beforeHandle != null && beforeHandle.hasStateId()) {
			beforeVersionable = _scmService.fetchState(beforeHandle, null, null);
			if (beforeVersionable instanceof IFileItem) {
				beforeFile = (IFileItem)beforeVersionable;
			}
		}
		return beforeFile;
	}

	/**
	 * Works like getBeforeFile for the after state, so it is null for deletions, handles without a
	 * state id and items that are not files.
	 */
	private IFileItem getAfterFile(IChange change) throws TeamRepositoryException {
		IFileItem afterFile = null;
		IVersionableHandle afterHandle = change.afterState();
		IVersionable afterVersionable = null;
		if (afterHandle != null && afterHandle.hasStateId()) {
			afterVersionable = _scmService.fetchState(afterHandle, null, null);
			if (afterVersionable instanceof IFileItem) {
				afterFile = (IFileItem)afterVersionable;
			}
		}
		return afterFile;
	}

	/**
	 * create the resource using the parse implementor passed.
	 * @param parseImplementor
	 * @param fileItem
	 * @param projectName
	 * @throws TeamRepositoryException
	 */
	private void createResource(IParseDeliver parseImplementor, IFileItem fileItem, String projectName) throws TeamRepositoryException {		
		// The content's hash picks which stored bytes to fetch, and the whole file is read into
		// memory before the implementor is called.
		IFileContent fileContent = fileItem.getContent();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		getContentService().fetchContent(fileItem, fileContent.getHash(), outputStream);
		// The implementor gets the filled stream itself, not a byte array, along with a project
		// name that may be null.
		parseImplementor.createResource(fileItem, outputStream, projectName);		
	}
	
	/**
	 * Gets the versioned content service
	 * @return the server side versioned content service
	 */
	private IServerSideVersionedContentService getContentService() {
		return (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
	}

	/**
	 * Deletes the resource using the parse implementor passed
	 * @param parseImplementor
	 * @param fileItem
	 */
	private void deleteResource(IParseDeliver parseImplementor, IFileItem fileItem) {		
		// No content is fetched for a deletion; the implementor gets only the item from the before
		// state.
		parseImplementor.deleteResource(fileItem);
	}

	/**
	 * Prints the file's name, content type, item id and state id. When it has a parent folder, it
	 * also prints the parent handle, whether that handle has a state id, and the file's path
	 * segment.
	 */
	private void dumpFileItem(String label, IFileItem fileItem) throws TeamRepositoryException {
		System.out.println(label + ": <" + fileItem.getName() + ">, contentType: <" + fileItem.getContentType() + ">");
		System.out.println("itemID: <" + fileItem.getItemId().getUuidValue() + ">");
		System.out.println("stateID: <" + fileItem.getStateId().getUuidValue() + ">");

		if (fileItem.getParent() != null) {
			IFolderHandle folderHandle = fileItem.getParent();
			System.out.println("<"+ folderHandle.toString() + ">");
			if (folderHandle.hasStateId()) {
				System.out.println("stateId: true");
			} else {
				System.out.println("stateId: false");
			}
			VersionablePathSegment path = VersionablePathSegment.pathFor(fileItem);
			System.out.println("<" + path.toString() + ">");
		}
	}

	/**
	 * Prints the folder's name, then fetches its parent's state and recurses, so the output climbs
	 * to the folder with no parent; a parent whose state is not an IFolder ends the climb with its
	 * class name.
	 */
	private void dumpFolder(String label, IFolder folder) throws TeamRepositoryException {
		System.out.println(label + ": <" + folder.getName() + ">");

		if (folder.getParent() != null) {
			IFolderHandle folderHandle = folder.getParent();
			if (folderHandle.hasStateId()) {
				System.out.println("stateId: true");
			} else {
				System.out.println("stateId: false");
			}
			IVersionable versionable = _scmService.fetchState(folderHandle, null, null);
			if (versionable instanceof IFolder) {
				dumpFolder("IFolder", (IFolder)versionable);
			} else {
				System.out.println("Versionable type unknown <"+ versionable.getClass().getName() +">");
			}
		}
	}	

	private void dumpFileContent(
			IFileContent fileContent, 
			ByteArrayOutputStream outputStream) {
		String chars;
		try {
			// The bytes are decoded with the file's own character encoding; if that encoding is
			// unsupported, nothing is printed.
			chars = outputStream.toString(fileContent.getCharacterEncoding());
			System.out.println("chars = ");
			System.out.println(chars);
		} catch (UnsupportedEncodingException e) {
		}
	}
}
