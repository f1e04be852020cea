/*
 * Wraps a single metric-path string that is written to and read from a stream as one object.
 * Equality and hashing depend only on that string, so the class can be used as a key in hash-based
 * sets. The no-argument constructor leaves the path null until readExternal fills it.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;

/**
 * Externalizable holder of a metric path.
 */
public class AMetricPath implements IMetricPath, Externalizable {
	private String fMetricPath;

	public AMetricPath() {
	}

	public AMetricPath(String metricPath) {
		fMetricPath = metricPath;
	}

	public String getMetricPath() {
		return fMetricPath;
	}

	public String toString() {
		return fMetricPath;
	}

	public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		fMetricPath = (String) in.readObject();

	}

	/**
	 * Externalization
	 */
	public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException {
		out.writeObject(fMetricPath);

	}

	/**
	 * Starts from 17 and folds in the path, so two objects with equal paths get equal hash codes.
	 */
	public int hashCode() {

		int retValue = 17;
		retValue = HashCodeUtils.accumulateHashCode(retValue, fMetricPath);

		return retValue;
	}
	
	/**
	 * Equal only to another AMetricPath whose path is equal, with two null paths counting as
	 * equal. A null path never equals a non-null one.
	 */
	public boolean equals(Object obj)
	{
		boolean retValue = false;
		if (obj == null)
		{
			return false;
		}
		
		if (this == obj)
		{
			retValue = true;
		}else if (obj instanceof AMetricPath) {
			AMetricPath otherObj = (AMetricPath) obj;
			
			if (fMetricPath == null && otherObj.fMetricPath == null)
			{
				retValue = true;
			}
			else if ((fMetricPath != null && otherObj.fMetricPath != null ))
			{
				if (fMetricPath.equals(otherObj.fMetricPath))
				{
					retValue = true;
				}
			}
			else
			{
				retValue = false;
			}
			
		}
		
		
		return retValue;
		 
		

	}
}
