/*
 * Holds one trace's owner snapshot: a list of local owners, a list of remote owners and the last
 * remote owner. Both lists are created on first read when unset, and the setters store the given
 * lists as they are.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

final class AOwnerRepository implements IOwnerRepository
{
	private AOwnerRepository ()
	{
		;
	}
	
	public final static AOwnerRepository getInstance()
	{
		// Returns a new repository on each call; nothing is shared between instances.
		return new AOwnerRepository() ;
	}
	
	public List getCurrentLocalOwners()
	{
		if (fLocalOwners == null)
		{
			fLocalOwners = new ArrayList() ;
		}
		return fLocalOwners ;
	}
	
	public List getCurrentRemoteOwners()
	{
		if (fRemoteOwners == null)
		{
			fRemoteOwners = new ArrayList() ;
		}
		return fRemoteOwners ;
	}
	
	public boolean isEmpty()
	{
		// True when each list is either null or empty; the four branches cover the null and empty
		// combinations.
		if (fLocalOwners == null && fRemoteOwners == null)
		{
			return true ;
		}
		
		if (fLocalOwners == null && fRemoteOwners != null && fRemoteOwners.isEmpty())
		{
			return true ;
		}
		
		if (fRemoteOwners == null && fLocalOwners != null && fLocalOwners.isEmpty())
		{
			return true ;
		}
		
		if (fLocalOwners != null && fLocalOwners.isEmpty() && fRemoteOwners != null && fRemoteOwners.isEmpty())
		{
			return true ;
		}
		
		return false ;
	}
	
	public IAppMapOwner getLastRemoteOwner()
	{
		// Stores the app null instance on first read, so hasLastRemoteOwner reports true after any
		// call to this getter, even if no owner was set.
		if (fLastremoteOwner == null)
		{
			fLastremoteOwner = AppDef.getNullInstance() ;
		}
		return fLastremoteOwner ;
	}
	
	public void setLastRemoteOwner(IAppMapOwner pOwner)
	{
		fLastremoteOwner = pOwner ;
	}
	
	public boolean hasLastRemoteOwner()
	{
		if (fLastremoteOwner != null)
		{
			return true ;
		}
		return false ;
	}
	
	public boolean hasLocalOwners()
	{
		if (fLocalOwners != null && fLocalOwners.size() > 0)
		{
			return true ;
		}
		return false ;
	}
	
	public boolean hasRemoteOwners()
	{
		if (fRemoteOwners != null && fRemoteOwners.size() > 0)
		{
			return true ;
		}
		return false ;
	}
	
	public void setCurrentLocalOwners(List pValue)
	{
		fLocalOwners = pValue ;		
	}
	
	public void setCurrentRemoteOwners(List pValue)
	{
		fRemoteOwners = pValue ;		
	}
	
	private List fLocalOwners ;
	
	private List fRemoteOwners ;
	
	private IAppMapOwner fLastremoteOwner ;
}
