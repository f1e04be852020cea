package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

/**
 * Tracks the current owner per thread and passes owner names between processes through the shared
 * cross-process cache.
 */
public interface IAppMapNameHelper
{
	/**
	 * allows to provide a current owner list, might not be null
	 */
	public IOwnerRepository getCurrentOwnerList( SharedCrossProcessData cache ) ;
	public void pushCurrentOwnerName( SharedCrossProcessData cache, IAppMapOwner ownerName );
	public void pushCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, IAppMapOwner ownerName );
	public void popCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, IAppMapOwner ownerName );
	/**
	 * Removal by name and the lazy push below are optional; implementations may throw
	 * UnsupportedOperationException.
	 */
	public void popCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, String owner );
	/**
	 * This is a special push method. It will only push the owner if there isn't already an owner on the stack from which we inherit. The owner name is given by a callback object.
	 * @param callback
	 */
	public void lazyPushCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback );

	public void popCurrentOwnerName( SharedCrossProcessData cache  );

	/**
	 * Must NEVER return null!! There always should be an appmap_owner object as the empty owner
	 */
	public IAppMapOwner getNullOwner();
	public IAppMapOwner getOwnerFromData( String name, com.dorratra.introscope.agent.trace.InvocationData data, boolean isStartTrace );
	public IAppMapOwner peekCurrentOwnerName();

	/**
	 * Clears the calling thread's owner state.
	 */
	public boolean reset();

	
}
