/*
 * Supplies business-transaction-component owner naming for AppMap tracing as a singleton built on
 * AbstractStackBasedNameHelper. It keeps a per-thread owner stack and stores cross-process owners
 * through the AppMapBtcCrossProcessHelper singleton. getInstance must receive an agent at least
 * once so that the business definition support bean is loaded. getOwnerFromData then asks that
 * bean to match invocation data to a transaction component and wraps the match as a BizDef. The
 * cross-process slot holds a single owner object: pushing sets it and popping clears it to null.
 * Removing by name and lazy pushing throw UnsupportedOperationException.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;
import java.util.Stack;

public class BtcNameHelper extends AbstractStackBasedNameHelper 
{

  private static final BtcNameHelper kInstance = new BtcNameHelper();
  /**
   * Both fields are volatile because getInstance reads them outside the lock. fBizDefSupport stays
   * null until the first getInstance call.
   */
  private volatile IBizDefSupportBean fBizDefSupport = null;
  private volatile boolean fIsOldMode = false;

  private BtcNameHelper()
  {
    AppMapBtcCrossProcessHelper.getInstance();
  }
  
  /**
   * Uses double-checked locking on the singleton to load the support bean and read the agent's
   * old-mode flag exactly once. On later calls the agent argument is ignored.
   */
  public static BtcNameHelper getInstance(IAgent agent)
  {
  	if (kInstance.fBizDefSupport == null) {
			synchronized (kInstance) {
				if (kInstance.fBizDefSupport == null) {
					kInstance.fBizDefSupport = (IBizDefSupportBean) agent.IAgent_getTracerAdministrator().
							loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
					kInstance.fIsOldMode = agent.IAgent_getComponentTracer().isAgentOldMode();
				}
				
			}
  	}
    return kInstance;
  }

  /**
   * Holds a separate owner stack per thread, empty on first access.
   */
  private static ThreadLocal fStack = new ThreadLocal() {
    @Override
    protected Object initialValue() {
      return new Stack();
    }
  };

  protected Stack getThreadLocalOwnerNameStack()
  {
    return (Stack)fStack.get();
  }

  protected void setOwnerNameInCrossProcess( SharedCrossProcessData cache, IAppMapOwner owner )
  {
    // Stores one owner object, replacing whatever the slot held before.
    AppMapBtcCrossProcessHelper.getInstance().setCalledProcessOwner( cache, owner );
  }
  
  protected List getOwnerNamesInCrossProcess( SharedCrossProcessData cache )
  {
  	return AppMapBtcCrossProcessHelper.getInstance().getCallingProcessOwners( cache );
  }
  

	public IAppMapOwner getNullOwner()
	{
		return  BizDef.getNullInstance() ;
	}
	
  protected IAppMapOwner getLastRemoteOwnerInCrossProcess( SharedCrossProcessData cache )
  {
    List ownerlist = AppMapBtcCrossProcessHelper.getInstance().getCallingProcessOwners( cache );
    if( ownerlist != null && ! ownerlist.isEmpty() )
    {
      return (IAppMapOwner)ownerlist.get( ownerlist.size() - 1 );
    }
    else
    {
      return null;
    }
  }
  

  /**
   * Tries to match only when data is present and either old mode is on or the data has servlet
   * support; otherwise it returns the null owner. A matched component becomes a BizDef. With no
   * match, an explicit FALSE under introscope.agent.bizDefIdentified yields the delayed instance,
   * and a missing or TRUE flag falls through to the null owner.
   */
  public IAppMapOwner getOwnerFromData( String name, InvocationData data, boolean isStartTrace )
 	{
 		if (data != null && (fIsOldMode || data.hasServletSupport () ))
 		{
 			// Relies on fBizDefSupport having been loaded by getInstance(agent).
 			IBizTrx trx =  fBizDefSupport.getBusinessTransactionComponent( data, isStartTrace );
 			if (trx != null )
 			{
 				return BizDef.getInstance(trx );
 			}
 			else
 			{
 			  Boolean matchComplete = (Boolean)data.get( "introscope.agent.bizDefIdentified" );
          // The null check comes first, so an absent flag is not treated as FALSE.
          if( matchComplete != null && matchComplete.equals( Boolean.FALSE ) )
           {
             return BizDef.getDelayedInstance();
           }
              
 			}
 		}
    return BizDef.getNullInstance() ;
 	}

	public void pushCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, IAppMapOwner ownerName )
	{
		AppMapBtcCrossProcessHelper.getInstance().setCalledProcessOwner( cache, ownerName );
	}
	
	public void popCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, IAppMapOwner owner )
	{
		// The owner argument is not consulted; popping always empties the slot.
		AppMapBtcCrossProcessHelper.getInstance().setCalledProcessOwner( cache, null  );
	}
	
  public void popCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, String owner )
  {
    // The slot holds an owner object rather than a list of names, so removal by name is rejected.
    throw new UnsupportedOperationException( "Cannot remove a owner by name from a Business Transaction Component Cross Process cache slot");
  }
  
	public void lazyPushCurrentOwnerNameForCrossProcess( SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback )
	{
		throw new UnsupportedOperationException( "Cannot add lazily a owner to a Business Transaction Component Cross Process cache slot");
	}
	

  public boolean reset()
  {
    // Clears only the calling thread's stack and always returns true.
    getThreadLocalOwnerNameStack().clear();
    return true;
  }


}
