package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.wilyassert.UnimplementedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * TibcoWeakHashSet is backed by an instance of a WeakHashMap. Keeps track of Objects, in the form of key/value pairs for future reference.
 */

public final class TibcoWeakHashSet
    {
	
	/**
	 * Static, so one lock is shared by every instance: add, remove and addAll on different sets
	 * also exclude each other. Reads and clear take it too; the returned views do not.
	 */
	private static final Object lock = new Object();
    /**
     * Weak keys: an entry disappears once its key is no longer strongly reachable elsewhere. Size,
     * contains and iteration can therefore change between calls without any remove.
     */
    private final WeakHashMap fInternalMap;

    public TibcoWeakHashSet()
        {
			fInternalMap = new WeakHashMap();
		}

    /**
     * @param other the set whose mappings are copied
     */
    public TibcoWeakHashSet(final TibcoWeakHashSet other)
        {
        // The copy starts with the same keys and values; later changes to either set do not show
        // in the other.
        fInternalMap = new WeakHashMap(other.fInternalMap);
        }

    /**
     * @return a Set view of the mappings contained in the WeakHashSet
     */
    public Set entrySet()
        {
        return fInternalMap.entrySet();
        }

    /**
     * @return a Set view of the keys contained in this WeakHashSet
     */
    public Set keySet()
        {
        return fInternalMap.keySet();
        }

    /**
     * @return true if this set contains no elements
     */
    public boolean isEmpty()
        {
        synchronized(lock){
        return fInternalMap.isEmpty();
        }
        }

    /**
     * @return the number of elements in this Set
     */
    public int size()
        {
        synchronized(lock){
        return fInternalMap.size();
        }
        }

    /**
     * Member method to remove an element from the WeakHashSet
     * 
     * @param pKey
     *            the element to remove
     * @return the element removed
     */
    public Object remove(final Object pKey)
        {
        synchronized(lock){
        return fInternalMap.remove(pKey);
        }
        }

    /**
     * Member method to add an element to the Set
     * 
     * @param pKey
     *            The key corresponding for this element
     * @param pValue
     *            the element
     * @return true if no element was stored for the key before
     */
    public boolean add(final Object pKey, final String pValue)
        {
        boolean result = false;
        synchronized(lock){
        // True when the key had no mapping before, or was mapped to null.
        result = fInternalMap.put(pKey, pValue) == null;
        }
        return result;
        }

    /**
     * Equivalent of java.util.Map
     */
    public Object get(final Object key)
        {
        synchronized(lock){
        return fInternalMap.get(key);
        }
        }

    /**
     * Copies all mappings of this set into the given map.
     * 
     * @param c the map to fill
     * @return the given map, or null if it could not be modified
     */
    public Map addAll(Map c)
        {

        // A null map returns null without copying. Any exception from putAll, such as an
        // unmodifiable map, also yields null.
        Map result;
        synchronized (lock) {

            try {
                if (c != null) {
                    c.putAll(fInternalMap);
                }
                result = c;
            } catch (Exception exc) {
                result = null;
            }

        }
        return result;
        }

    /**
     * Always throws UnimplementedException after logging the collection at debug level.
     */
    public boolean addAll(final Collection c)
        {
        TibcoBWUtils.getLogger().debug(c.toString());
        throw new UnimplementedException("Not a supported method");
        }

    public void clear()
        {
        synchronized(lock){
        fInternalMap.clear();
        }
        }

    /**
     * @return true if the key is contained in this set
     */
    public boolean contains(final Object o)
        {
        synchronized(lock){
        return fInternalMap.containsKey(o);
        }
        }

    /**
     * Always throws UnimplementedException after logging the collection at info level.
     */
    public boolean containsAll(final Collection c)
        {
        TibcoBWUtils.getLogger().info(c.toString());
        throw new UnimplementedException("Not a supported method");
        }

    /**
     * True for this set, for another TibcoWeakHashSet with equal entries, or for a Map with equal entries.
     */
    public boolean equals(final Object o)
        {
        if (o == this) return true;
        if (o instanceof TibcoWeakHashSet) return fInternalMap.equals(((TibcoWeakHashSet) o).fInternalMap);
        return fInternalMap.equals(o);
        }

    public int hashCode()
        {
        return fInternalMap.hashCode();
        }

    /**
     * @return an iterator over the keys
     */
    public Iterator iterator()
        {
        return fInternalMap.keySet().iterator();
        }

    /**
     * Returns the live backing map, not a copy. Changes made through it bypass the lock.
     */
    public Map getHashMap()
        {
        return fInternalMap;
        }

}
