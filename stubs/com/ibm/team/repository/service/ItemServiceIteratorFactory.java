/* Stand-in for the SCM server's API, which can't be had here. */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ItemServiceIteratorFactory {

	public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

	/** An iterator that fetches each handle's item from the item service when it comes to it */
	public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService itemService,
			final IItemHandle[] handles, final int properties) {
		return new IItemServiceIterator() {
			private int _next = 0;

			public boolean hasNext() {
				return _next < handles.length;
			}

			public Object next() throws TeamRepositoryException {
				return itemService.fetchItem(handles[_next++], properties);
			}
		};
	}
}
