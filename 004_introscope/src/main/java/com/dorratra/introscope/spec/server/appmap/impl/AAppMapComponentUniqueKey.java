/*
 * A map key built from an ordered array of component values, compared element by element and
 * hashed over its non-null elements in order.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.util.HashCodeUtils;

import java.util.Arrays;

public class AAppMapComponentUniqueKey implements IAppMapComponentUniqueKey {

	
	private final Object[] fKeys;

	public AAppMapComponentUniqueKey(Object[] keys)
	{
		// Keeps the caller's array itself, so changing that array later changes this key's hash
		// and equality.
		fKeys = keys;
	}
	
	
	@Override
	public int hashCode() {
		int result = 17;
		for (int i = 0; i < fKeys.length; i++)
		{
			Object o = fKeys[i];
			if (o == null)
				continue;
			result = HashCodeUtils.accumulateHashCode(result, o);
		}
		return result;
	}


	@Override
	public boolean equals(Object other)
	{
		// A subclass instance can equal this key; every element, nulls included, must match at the
		// same position.
		if ((other == null) || (other instanceof AAppMapComponentUniqueKey == false))
			return false;

		return Arrays.equals(fKeys, ((AAppMapComponentUniqueKey)other).fKeys);
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i< fKeys.length; i++)
		{
			Object o = fKeys[i];
			if (o == null)
				continue;
			
			result.append(o == null ? "<null>" : o.toString()).append(";");
		}
		return result.toString();
	}
}
