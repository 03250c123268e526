/*
 * Runs as a process participant on deliver operations and hands the content of every added or
 * modified file to each rebuild implementor contributed through the parseRebuild extension point.
 * run sets up the OAuth consumer in the shared Config with the same steps as
 * DeliverParseParticipant, then fetches the complete change sets and walks every implementor over
 * every change of each one. There is no accept filter, and deletions are ignored. The helpers rely
 * on the _scmService field that run assigns, and the implementor list is loaded once per instance.
 */
package com.ibm.teamz.parse.service;

import com.ibm.aip.jfs.commons.Config;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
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

public class RebuildParseParticipant extends AbstractService implements IRebuildParseParticipant {
	/**
	 * Extension point id in the com.ibm.teamz.parse.service namespace, and the element name each
	 * contribution must have.
	 */
	private static String _PARSE_REBUILD_EXTENSION_POINT = "parseRebuild";
	/**
	 * Null until the first getRebuildImplementors call, which fills it once from the registry; it
	 * is reused after that.
	 */
	private List<IParseRebuild>	_rebuildImplementors = null;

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
		// Only DeliverOperationData passes this check, so the rebuild participant also acts on
		// delivers; any other operation returns at once.
		if (!(opData instanceof DeliverOperationData)) {
			return;
		}
		
		DeliverOperationData data = (DeliverOperationData) opData;

		/**
		 * Read the OAuth consumer properties from the properties service
		 */
		System.out.println("reading OAuth consumer properties");

		IPropertiesService propertiesService = (IPropertiesService) getService(IPropertiesService.class);
		Config.setServerProperties(
				"https", 
				"localhost", 
				propertiesService.getServerPort());
		Config config = Config.getInstance();
		// The consumer is checked and set under the Config lock, so concurrent runs read the key
		// and secret and request a token only while no consumer is set.
		synchronized (config) {
			if (config.getConsumer() == null ) {
				System.out.println("obtaining IRebuild service");

				OAuthConsumerProperties properties = 
					new OAuthConsumerProperties(
							propertiesService.getConsumerKey(), 
							propertiesService.getConsumerSecret());	
				config.setConsumer(properties);
				try {
					config.getAccessToken();
				} catch (Exception e) {
					// Clearing the consumer after a failed token request lets the next run retry;
					// this run then handles no change sets.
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

		List<IChangeSetHandle> changeSetHandles = data.getChangeSetHandles();
		// Fetches the complete change set items for every handle in the deliver.
		IItemServiceIterator changeSetIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
				itemService, 
				changeSetHandles.toArray(new IItemHandle[changeSetHandles.size()]), IRepositoryItemService.COMPLETE);

		/**
		 * For each change set retrieved, hand every added or modified file to each rebuild implementor
		 */
		while (changeSetIterator.hasNext()) {
			IChangeSet changeSet = (IChangeSet)changeSetIterator.next();
			// Implementors are the outer loop, so each one sees all changes of a change set before
			// the next one starts.
			for (IParseRebuild rebuildImplementor : getRebuildImplementors()) {
				for (IChange change : changeSet.changes()) {
					// Additions and modifications are treated alike and use only the after state;
					// a change with neither bit set, such as a deletion, sends nothing to the
					// implementors.
					if ((change.kind() & 1) == 1 || (change.kind() & 2) == 2) {
						// getAfterFile returns null for a folder, which is not handed on.
						IFileItem afterFile = getAfterFile(change);
						if (afterFile != null) {
							// The first-level folder is looked up again for each implementor and
							// each file, because the lookup sits inside both loops.
							String projectName = getProjectName(data, changeSet, afterFile);
							rebuild(rebuildImplementor, afterFile, projectName);
						}
					}
				}
			}
		}
	}	

	/**
	 * This method retrieves the 1st level folder from the workspace that
	 * the file will resolve to.
	 * 
	 * @return the name of the 1st level folder, or null if it cannot be determined
	 */
	private String getProjectName(DeliverOperationData data, IChangeSet changeSet, IFileItem afterFile) {
		try {
			IWorkspace workspace = data.getSourceWorkspace();
			IComponentHandle hComponent = changeSet.getComponent();
			// Ancestors are resolved in the source workspace's configuration of the change set's
			// component.
			ServiceConfigurationProvider configProvider = ServiceConfigurationProvider.FACTORY.create(workspace, hComponent);
			IVersionableHandle[] hVersionables = {afterFile.getParent()};
			// One handle, the file's parent folder, is passed, so only one report is read; its
			// pairs run from the root down to that folder.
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
	 * Returns the after state as a file, or null when there is no after state, the handle lacks a
	 * state id, or the item is not a file.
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
	 * Rebuild the resource using the rebuild implementor passed, with the content of the file's state.
	 * @param rebuildImplementor
	 * @param fileItem
	 * @param projectName
	 * @throws TeamRepositoryException
	 */
	private void rebuild(IParseRebuild rebuildImplementor, IFileItem fileItem, String projectName) throws TeamRepositoryException {		
		IFileContent fileContent = fileItem.getContent();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The content hash picks the stored bytes, and the whole file is held in memory before
		// rebuild is called with the stream itself.
		getContentService().fetchContent(fileItem, fileContent.getHash(), outputStream);
		rebuildImplementor.rebuild(fileItem, outputStream, projectName);		
	}
	
	/**
	 * Gets the versioned content service
	 * @return the server side versioned content service
	 */
	private IServerSideVersionedContentService getContentService() {
		return (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
	}
	
	/**
	 * Get the list of all implementors
	 * @return List<IParseRebuild>
	 */
	private synchronized List<IParseRebuild> getRebuildImplementors() {
		// The list is set before loading because processConfigElement adds through
		// getRebuildImplementors, and the non-null field keeps that nested reentrant call from
		// loading again.
		if (_rebuildImplementors == null) {
			_rebuildImplementors = new ArrayList<IParseRebuild>();
			loadExtensionPoints(_PARSE_REBUILD_EXTENSION_POINT);
		}
		// Printed on every call, which run makes once per change set.
		System.out.println("Found rebuild implementors:");
		for (IParseRebuild rebuildImplementor : _rebuildImplementors) {
			System.out.println("rebuildImplementor:" + rebuildImplementor.getClass().getName());
		}
		return _rebuildImplementors;
	}

	/**
	 * Load and process the extension points
	 * @param extensionPoint
	 */
	private void loadExtensionPoints(String extensionPoint) {
		
		IExtensionRegistry extRegistry = Platform.getExtensionRegistry();
		// If the extension point is not registered, the list stays empty and run hands nothing on.
		IExtensionPoint extPoint = extRegistry.getExtensionPoint( "com.ibm.teamz.parse.service", extensionPoint);
		if( extPoint != null ) {
			IExtension[] extensions = extPoint.getExtensions();
			for( int i = 0; i < extensions.length; i++) {
				IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
				for( int j = 0; j < configElements.length; j++ ) {
					IConfigurationElement configElement = configElements[j];
					// Only configuration elements named like the extension point are instantiated.
					if( configElement.getName().equals( extensionPoint)) {
						processConfigElement( configElement );
					}
				}
			}
		}
	}

	
	/**
	 * Process the Rebuild configuration extension.
	 * 
	 * @param element
	 */
	private void processConfigElement(IConfigurationElement element) {
		try {
			if( element.getName().equals( _PARSE_REBUILD_EXTENSION_POINT)) {
				// Creates the class named by the class attribute. A CoreException is printed and
				// drops only that contribution, and later ones still load.
				final IParseRebuild rebuildImplementor = (IParseRebuild)element.createExecutableExtension("class");
				getRebuildImplementors().add(rebuildImplementor);
			}
		}catch (CoreException e) {
			e.printStackTrace();
		}
	}

}
