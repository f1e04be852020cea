/*
 * Represents a business-transaction owner for the app map as an immutable name and id pair, built
 * either from an IBizTrx or from a name and id through the getInstance factories. A null input to
 * either factory yields the shared null instance (name "Null", id 0). A second shared instance
 * marks a delayed owner with id -1. Equality and hashing both use the name and the id.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.HashCodeUtils;

public class BizDef implements IAppMapOwner
{
	//static nullInstance
	private final static BizDef kNullBizDef = new BizDef(null, 0);

	private final static String kDelayedBizName = "PostParamDelayed";

	/**
	 * Compared by identity in isDelayedInstance, so only this object counts as delayed; a new
	 * BizDef with the same name and id is equal to it but not delayed.
	 */
	private final static BizDef kDelayedBizDef = new BizDef(kDelayedBizName, -1);

	// constructor is private - create instances through getInstance
	private BizDef (IBizTrx pBizTrx)
	{
		// The constructors never leave fBizName null: a null source becomes name "Null" with id 0,
		// the same values kNullBizDef holds.
		if (pBizTrx != null)
		{
			fBizName = pBizTrx.getBizFullName() ;
			fId = pBizTrx.getId() ;
		}
		else
		{
			fBizName = "Null" ;
			fId = 0 ;
		}
	}

	private BizDef (String pBizName, long id)
	{
		if (pBizName != null)
		{
			fBizName = pBizName ;
			fId = id ;
		}
		else
		{
			fBizName = "Null" ;
			fId = 0 ;
		}
	}

	public long getId()
	{
		return fId ;
	}

	public String getName()
	{
		return fBizName ;
	}

	static public BizDef getInstance(IBizTrx pBizTrx)
	{
		if (pBizTrx == null)
		{
			return kNullBizDef ;
		}
		else
		{
			return new BizDef(pBizTrx) ;
		}
	}

	static public BizDef getInstance(String pBizName, long id)
	{
		if (pBizName == null)
		{
			return kNullBizDef ;
		}
		else
		{
			return new BizDef(pBizName, id) ;
		}
	}

	static public IAppMapOwner getNullInstance()
	{
		return kNullBizDef ;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder() ;
		sb.append("Owner: ") ;
		sb.append(fBizName) ;
		sb.append("; type ") ;
		sb.append("Business Transaction Component") ;
	    sb.append("; id = ") ;
	    sb.append(fId) ;
		return sb.toString() ;
	}

	public final boolean isNullInstance()
	{
		// Uses equals, not identity, so any BizDef named "Null" with id 0, such as one from
		// getInstance("Null", 0), also reports true.
		return equals(kNullBizDef) ;
	}

	static public IAppMapOwner getDelayedInstance()
	{
		return kDelayedBizDef ;
	}

	public final boolean isDelayedInstance()
	{
		if (this == kDelayedBizDef)
		{
			return true ;
		}
		return false ;
	}

	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false ;
		}
		if (!(obj instanceof BizDef))
		{
			return false ;
		}

		BizDef lOtherBizDef = (BizDef) obj;

		if (fBizName == null)
		{
			if (lOtherBizDef.fBizName == null)
			{
				return true ;
			}
			else
			{
				return false ;
			}
		}

		if ((!fBizName.equals(lOtherBizDef.fBizName)) || (fId != lOtherBizDef.fId))
		{
			return false ;
		}
		return true ;
	}

	public int hashCode ()
	{
		int result = 17 ;
		result = HashCodeUtils.accumulateHashCode(result, fBizName) ;
		result = HashCodeUtils.accumulateHashCode(result, fId) ;
		return result ;
	}

	private final String fBizName ;

	private final long fId ;
}
