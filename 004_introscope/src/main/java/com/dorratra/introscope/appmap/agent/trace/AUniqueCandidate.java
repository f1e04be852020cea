/*
 * Serves as a value key built from an ordered array of objects. It equals another only when every
 * position holds equal elements, and null is allowed at any position. A metric name can be
 * prepended to form a derived key whose first element getMetric returns.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.util.HashCodeUtils;

import java.util.Arrays;

// contract is only equals and hashCode are necessary
public class AUniqueCandidate implements IAppMapDecisionSupportBean.IUniqueCandidate
{
	/**
	 * Its single instance stands in for null; since it keeps identity equality, nulls in the same
	 * positions compare equal.
	 */
	private static class NullObject {}
	
	private final static NullObject kNullObject = new NullObject();
	
	private final Object [] fArray ;
	
	private final boolean fHasMetric ;
	
	/**
	 * Writes the sentinel into the array it was given, so the caller's array passed to
	 * getInstance(Object[]) is changed too.
	 */
	private AUniqueCandidate (Object [] pArray, boolean pHasMetric)
	{
		fArray = pArray ;
		fHasMetric = pHasMetric ;
		// we want to accept null objects as part of equals and hashCode - replace null with NullObject
		for (int i = 0; i < pArray.length; i++)
		{
			if (fArray[i] == null)
			{
				fArray[i] = kNullObject ; 
			}
		}
	}
	
	public static AUniqueCandidate getInstance(Object [] pArray)
	{
		return new AUniqueCandidate(pArray, false) ;
	}
	
	public static AUniqueCandidate getInstance(Object pObject)
	{
		return new AUniqueCandidate(new Object [] {pObject}, false) ;
	}
	
	public static AUniqueCandidate getInstance(Object pObject1, Object pObject2)
	{
		return new AUniqueCandidate(new Object [] {pObject1, pObject2}, false) ;
	}
	
	public static AUniqueCandidate getInstance(Object pObject1, Object pObject2, Object pObject3)
	{
		return new AUniqueCandidate(new Object [] {pObject1, pObject2, pObject3}, false) ;
	}	
	
	public static AUniqueCandidate getInstance(Object pObject1, Object pObject2, Object pObject3, Object pObject4)
	{
		return new AUniqueCandidate(new Object [] {pObject1, pObject2, pObject3, pObject4}, false) ;
	}	
	
	public static AUniqueCandidate getInstance(Object pObject1, Object pObject2, Object pObject3, Object pObject4, Object pObject5, Object pObject6)
	{
		return new AUniqueCandidate(new Object [] {pObject1, pObject2, pObject3, pObject4, pObject5, pObject6}, false) ;
	}

	/**
	 * fHasMetric is not compared, so getInstance("m", a) equals the metric-enabled form of
	 * getInstance(a) built with "m".
	 */
	public boolean equals (Object other)
	{
		if (other == null)
		{
			return false ;
		}
		
		if (!(other instanceof AUniqueCandidate))
		{
			return false ;
		}
		
		AUniqueCandidate otherCandidate = (AUniqueCandidate)other ;
		
		return Arrays.equals(fArray, otherCandidate.fArray) ; 
	}
	
	public int hashCode()
	{
		// Folds the elements in array order, the same order in which Arrays.equals compares them.
		int result = 17 ;
		for (int i = 0; i < fArray.length; i++)
		{
			result = HashCodeUtils.unsafeAccumulateHashCode(result, fArray[i]) ;
		}
		return result ;
	}
	
	/************************************************************************
	 * METHOD
	 * @see com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate#getMetricEnabledCandidateFromCandidate(java.lang.String)
	 *
	 */
	public IAppMapDecisionSupportBean.IUniqueCandidate getMetricEnabledCandidateFromCandidate(String pMetric)
	{
		// Shifts the elements one place right and puts the metric first: (a, b) with "m" becomes
		// ("m", a, b).
		Object [] newArr = new Object [fArray.length + 1] ;
		System.arraycopy(fArray, 0, newArr, 1, fArray.length) ;
		newArr[0] = pMetric ;
		return new AUniqueCandidate(newArr, true) ;
	}
	
	/************************************************************************
	 * METHOD
	 * @see com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate#getMetric()
	 *
	 */
	public String getMetric()
	{
		String result = null ;
		// Without a metric, the first element is ordinary data, so null is returned instead.
		if (fHasMetric)
		{
			result = fArray[0].toString() ;
		}
		return result ;
	}
}
