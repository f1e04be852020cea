package com.dorratra.soaextension.webmethods.pools.hc2;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds pool objects through weak references so they can still be garbage collected. All access is
 * synchronized on the container.
 */
public class PoolContainer {
	/*
	 * collection of pool objects
	 */
	private List poolContainer = new LinkedList(); 
	
	
	/**
	 * adds an object to the collection with a weak reference
	 * @param o the object to add to the collection
	 */
	public synchronized void add(Object o) {
		if (o != null) {
			WeakReference weakReference = new WeakReference(o);
			// There is no duplicate check; an object added twice appears twice in get().
			poolContainer.add(weakReference);
		}
	}
	
	/**
	 * gets the objects from the collection that have not been garbage collected. It also removes
	 * the references to the garbage collected objects from the collection.
	 * If there were objects in the collection, but they were garbage collected, the returned
	 * array length will be zero.
	 * @return the array of objects that were bound to the collection.
	 */
	public synchronized Object[] get() {
		// The array is sized for every stored reference, including cleared ones, and trimmed
		// below. For example, 5 references with 2 cleared give an array of length 3.
		Object[] returnedArray = new Object[poolContainer.size()];
		
		int index = 0;
		for (Iterator iter = poolContainer.iterator(); iter.hasNext();) {
			WeakReference weakReference = (WeakReference)iter.next();
			Object o = weakReference.get();
			if (o == null) {
				iter.remove();
			} else {
				returnedArray[index] = o;
				index++;
			}
		}
		
		// shrink the output array if some stored objects have been garbage collected
		if (index != returnedArray.length) {
			Object[] tempArray = new Object[index];
			System.arraycopy(returnedArray,0,tempArray,0,index); 
			returnedArray = tempArray;
		}
		
		return returnedArray;
	}
	
	/**
	 * Remove the object from the collection. This will remove all elements in the collection
	 * that are reference equal to the object, as well as references already garbage collected
	 * @param objectToRemove the object to remove
	 */
	public synchronized void remove(Object objectToRemove) {
		if (objectToRemove != null) {
			for (Iterator iter = poolContainer.iterator(); iter.hasNext();) {
				WeakReference weakReference = (WeakReference)iter.next();
				Object o = weakReference.get();
				// Uses identity, not equals(), and also prunes any cleared references it passes.
				if ( o == null || objectToRemove == o) {
					iter.remove();
				}
			}
		}
	}
	
}
