package com.dorratra.soaextension.tibcobw;

import com.dorratra.wilyassert.UnimplementedException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keys are held weakly, so entries vanish once a key is otherwise unreachable, and size or
 * contains can change between calls. The lock is static, so writes on every instance serialize
 * together. get, contains, size, isEmpty and clear also take it; the returned views and
 * getHashMap do not.
 */
public final class TibcoWeakHashSet
{
	private final WeakHashMap fInternalMap;
	private static final Object lock = new Object();

	public TibcoWeakHashSet()
	{
		this.fInternalMap = new WeakHashMap();
	}

	public TibcoWeakHashSet(TibcoWeakHashSet map)
	{
		this.fInternalMap = new WeakHashMap(map.fInternalMap);
	}

	public Set entrySet()
	{
		return this.fInternalMap.entrySet();
	}

	public Set keySet()
	{
		return this.fInternalMap.keySet();
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return this.fInternalMap.isEmpty();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return this.fInternalMap.size();
		}
	}

	public Object remove(Object key)
	{
		synchronized (lock)
		{
			return this.fInternalMap.remove(key);
		}
	}

	/**
	 * Returns true only if no non-null value was stored for the key before. An existing value is
	 * replaced.
	 */
	public boolean add(Object key, String value)
	{
		synchronized (lock)
		{
			return (null == this.fInternalMap.put(key, value));
		}
	}

	public Object get(Object key)
	{
		synchronized (lock)
		{
			return (this.fInternalMap.get(key));
		}
	}

	/**
	 * Copies entries into the caller's map, which then holds the keys strongly. It returns that
	 * map, or null if the map is null or the copy fails.
	 */
	public HashMap addAll(HashMap pTibcoJobKeyMap)
	{
		synchronized (lock)
		{
			try
			{
				if (pTibcoJobKeyMap != null)
					pTibcoJobKeyMap.putAll(this.fInternalMap);
				return pTibcoJobKeyMap;

			} catch (Exception e)
			{
				return null;
			}

		}
	}

	public boolean addAll(Collection c)
	{
		throw new UnimplementedException("Not a supported method");
	}

	public void clear()
	{
		synchronized (lock)
		{
			this.fInternalMap.clear();
		}
	}

	public boolean contains(Object key)
	{
		synchronized (lock)
		{
			return (this.fInternalMap.containsKey(key));
		}
	}

	public boolean containsAll(Collection c)
	{
		throw new UnimplementedException("Not a supported method");
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares the internal map with o, so it equals a Map with the same entries.
		if (o instanceof TibcoWeakHashSet)
			o = ((TibcoWeakHashSet) o).fInternalMap;
		return (this.fInternalMap.equals(o));
	}

	@Override
	public int hashCode()
	{
		return this.fInternalMap.hashCode();
	}

	public Iterator iterator()
	{
		return this.fInternalMap.keySet().iterator();
	}

	/**
	 * Returns the live map. Changes made through it bypass the lock.
	 */
	public WeakHashMap getHashMap()
	{
		return this.fInternalMap;
	}

}
