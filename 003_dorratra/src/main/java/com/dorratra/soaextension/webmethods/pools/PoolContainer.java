/*
 * Keeps a synchronized list of weak references to pool objects, so holding them here does not stop
 * them from being garbage collected. Callers add objects, take snapshots with get, or drop one by
 * identity with remove. Both get and remove also prune references whose objects were already
 * collected.
 */
package com.dorratra.soaextension.webmethods.pools;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PoolContainer {

	/**
	 * Holds only WeakReference entries. Duplicates are not filtered, so an object added twice
	 * shows up twice in get.
	 */
	private List poolContainer = new LinkedList();

	public synchronized void add(Object o){
		if (o != null){
			WeakReference weakReference = new WeakReference(o);
			poolContainer.add(weakReference);
		}
	}

	public synchronized Object[] get(){
		Object[] returnedArray = new Object[poolContainer.size()];
		int index = 0;
		Iterator iter = poolContainer.iterator();
		while (iter.hasNext()){
			WeakReference weakReference = (WeakReference) iter.next();
			Object o = weakReference.get();
			if (o == null){
				iter.remove();
			}else{
				returnedArray[index] = o;
				index++;
			}
		}

		// Remove null entries at the end of the array
		if (index != returnedArray.length){
			Object[] tempArray = new Object[index];
			System.arraycopy(returnedArray,0,tempArray,0,index);
			returnedArray = tempArray;
		}
		return returnedArray;
	}

	public synchronized void remove(Object objectToRemove){
		if (objectToRemove == null) {
			return;
		}

		Iterator iter = poolContainer.iterator();
		while (iter.hasNext()){
			WeakReference weakReference = (WeakReference) iter.next();
			Object o = weakReference.get();
			if (o == null || objectToRemove == o ){
				iter.remove();
			}
		}
	}
}
