/*
 * Implements the owner bookkeeping of IAppMapNameHelper on top of abstract hooks that subclasses
 * supply: a local current-owner store and a cross-process cache. Pushing or popping an owner first
 * updates the local store and then writes the resulting current owner into the cache, so the two
 * stay in step. getCurrentOwnerList combines both into a fresh owner repository.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

public abstract class AbstractNameHelper implements IAppMapNameHelper
{
	/************************************************************************
	 * METHOD
	 * @see com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper#getCurrentOwnerList(com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData)
	 *
	 */
	public IOwnerRepository getCurrentOwnerList (SharedCrossProcessData cache)
	{
		// Remote owners are read only when the cache yields a last remote owner; without one, the
		// repository keeps no remote data and its getter supplies the null owner.
		IOwnerRepository result = AOwnerRepository.getInstance() ;
		IAppMapOwner last = getLastRemoteOwnerInCrossProcess(cache) ;
		if (last != null)
		{
			result.setLastRemoteOwner(last) ;
			List owners = getOwnerNamesInCrossProcess(cache) ;
			
			if (owners != null && !owners.isEmpty())
			{
				result.setCurrentRemoteOwners(owners) ;
			}
		}
		
    	// Empty or null lists are not stored, so the repository's lazy getters supply an empty
    	// list instead.
    	List localOwners = protectedGetCurrentOwnerNames() ;
    	if (localOwners != null && !localOwners.isEmpty())
    	{
    		result.setCurrentLocalOwners(localOwners) ;
    	}
		return result ;
	}
	
    /************************************************************************
     * METHOD
     * @see com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper#pushCurrentOwnerName(com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData, com.dorratra.introscope.spec.server.appmap.IAppMapOwner)
     *
     */
    public void pushCurrentOwnerName(SharedCrossProcessData cache, IAppMapOwner appName)
    {
        // The pushed owner becomes the current one and is then copied to the cache.
        setCurrentOwnerName(appName);
        setOwnerNameInCrossProcess(cache, appName);
    }

    /************************************************************************
     * METHOD
     * @see com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper#popCurrentOwnerName(com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData)
     *
     */
    public void popCurrentOwnerName(SharedCrossProcessData cache)
    {
        // unsetCurrentOwnerName returns the owner that is current after the removal, possibly
        // null, and that value is what the cache receives.
        IAppMapOwner newCurrentAppName = unsetCurrentOwnerName() ;
        setOwnerNameInCrossProcess(cache, newCurrentAppName) ;
    }

    /************************************************************************
     * METHOD
     * @see com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper#peekCurrentOwnerName()
     *
     */
    public IAppMapOwner peekCurrentOwnerName()
    {
        return protectedGetCurrentOwnerName();
    }

    protected abstract void setCurrentOwnerName(IAppMapOwner currentAppName);

    protected abstract IAppMapOwner protectedGetCurrentOwnerName();
    
    protected abstract List protectedGetCurrentOwnerNames() ;

    protected abstract IAppMapOwner unsetCurrentOwnerName();

    protected abstract void setOwnerNameInCrossProcess(SharedCrossProcessData cache, IAppMapOwner appName);

    protected abstract List getOwnerNamesInCrossProcess(SharedCrossProcessData cache) ;
    
    protected abstract IAppMapOwner getLastRemoteOwnerInCrossProcess(SharedCrossProcessData cache) ;

	protected static final Object kBootstrapClassloaderKey = "bootstrapClassloaderKey";
}
