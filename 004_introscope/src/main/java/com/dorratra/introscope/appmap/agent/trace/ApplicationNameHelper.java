/*
 * Supplies application-level owner naming for AppMap tracing as a singleton built on
 * AbstractStackBasedNameHelper. Each thread keeps its own owner stack, and owners that cross a
 * process boundary are written to and read from a SharedCrossProcessData slot through the
 * AppMapApplicationCrossProcessHelper singleton. Owners are built from a plain name with AppDef,
 * and the empty owner is AppDef's null instance. Cross-process pushes and pops work by owner name
 * only.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;
import java.util.Stack;

public class ApplicationNameHelper extends AbstractStackBasedNameHelper {

  /**
   * Created eagerly when the class initializes, so getInstance needs no locking.
   */
  private static final ApplicationNameHelper kInstance = new ApplicationNameHelper();
  
  private ApplicationNameHelper()
  {
  	// Touches the cross-process helper singleton so it exists whenever this helper does; the
  	// returned instance is not kept.
  	AppMapApplicationCrossProcessHelper.getInstance();
  }
  
  public static ApplicationNameHelper getInstance()
  {
    return kInstance;
  }
  

  /**
   * Each thread gets its own stack, created on first access, so the stacks need no
   * synchronization.
   */
  private static ThreadLocal fApplicationNameStack = new ThreadLocal()
  {
    @Override
    protected Object initialValue()
    {
      return new Stack();
    }
  };

  protected Stack getThreadLocalOwnerNameStack()
  {
    return (Stack)fApplicationNameStack.get();
  }

	protected void setOwnerNameInCrossProcess( SharedCrossProcessData cache, IAppMapOwner owner )
  {
    // Passes the calling thread's whole owner stack to the cross-process helper.
    AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwners( cache, getThreadLocalOwnerNameStack() );
  }
  
	protected List getOwnerNamesInCrossProcess( SharedCrossProcessData cache )
	{
		return AppMapApplicationCrossProcessHelper.getInstance().getCallingProcessOwners( cache );
	}

  protected IAppMapOwner getLastRemoteOwnerInCrossProcess( SharedCrossProcessData cache )
  {
    // The last list element is taken as the nearest calling owner; for example, [A, B] has size 2,
    // so index 1 yields B. A null or empty list gives null.
    List ownerlist = AppMapApplicationCrossProcessHelper.getInstance().getCallingProcessOwners( cache );
    if( ownerlist != null && ! ownerlist.isEmpty() )
    {
      return (IAppMapOwner)ownerlist.get( ownerlist.size() - 1 );
    }
    else
    {
      return null;
    }
  }

	public IAppMapOwner getNullOwner()
	{
		return  AppDef.getNullInstance() ;
	}
  
	public IAppMapOwner getOwnerFromData( String name, InvocationData data, boolean isStartTrace )
	{
		// The owner depends only on name; data and isStartTrace do not affect the result.
		return  AppDef.getInstance(name) ;
	}
  


	public void pushCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, IAppMapOwner ownerName )
	{
		// Only the owner's name string goes into the cross-process slot.
		AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwnersStringOnly( cache, ownerName.getName() );
	}
  
	public void popCurrentOwnerNameForCrossProcess(  SharedCrossProcessData cache, IAppMapOwner ownerName )
	{
		AppMapApplicationCrossProcessHelper.getInstance().removeCalledProcessOwnersStringOnly( cache, ownerName.getName() );
	}
  
  public void popCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, String ownerName )
  {
    AppMapApplicationCrossProcessHelper.getInstance().removeCalledProcessOwnersStringOnly( cache, ownerName );
  }

	public void lazyPushCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback )
	{
		// Uses the helper's IfEmpty variant, with the callback supplying the owner name.
		AppMapApplicationCrossProcessHelper.getInstance().setCalledProcessOwnersStringOnlyIfEmpty( cache, callback );
	}

  public boolean reset()
  {
    // Clears only the calling thread's stack and always reports success.
    getThreadLocalOwnerNameStack().clear();
    return true;
  }
}
