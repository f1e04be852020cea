/*
 * Records which processing rule matched, for use by other code. When the probed call finishes, it
 * takes the first argument as a pipeline, reads its "rule" entry and calls getName on it through
 * reflection. It then stores that name with WmCache.setRule. Start does nothing.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.soa.wm.tn.agent.util.IDataUtil;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ProcessingRuleMatchTracer extends ASingleInstanceTracerFactory
{
	public ProcessingRuleMatchTracer(IAgent tfIn, AttributeListing parameters, ProbeIdentification probeIdentification, Object attachPoint)
	  {
	    super(tfIn, parameters, probeIdentification, attachPoint);
	  }

	 public void ITracer_finishTrace(int tracerIndex, InvocationData tracerData)
	  {
	    try
	    {
	    	
	      // Argument 0 is looked up through IDataUtil with the thread's context class loader. The
	      // key read is "rule".
	      Object objIData = tracerData.getInvocationParameterAsObject(0);
	      
	      Object objRule = IDataUtil.getValueEmulator(objIData,"rule",Thread.currentThread().getContextClassLoader());
	     
            // If no rule is found, calling getClass on null throws. That lands in the catch below,
            // so nothing is cached.
            Object objRuleName = objRule.getClass().getMethod("getName").invoke(objRule);
            if(objRuleName!=null)
            {
            	String strProcRule = objRuleName.toString();
            	if (WMUtils.getLogger().isDebugEnabled())
				{
					WMUtils.getLogger().debug(("ProcessingRuleMatchTracer.ITracer_finishTrace() Found ProcRule:"+strProcRule));
				}
            	// Only a non-null name is stored. A null name leaves the cache as it was.
            	WmCache.setRule(strProcRule);
            }
	      
	      
	    }
	    catch (Exception e)
	    {
	    	// Only the exception message is reported, and the traced call carries on.
	    	getAgent().IAgent_getModuleFeedback().error(e.getMessage());
	    }
	  }

	  public void ITracer_startTrace(int tracerIndex, InvocationData tracerData)
	  {
	    
	  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel()
  {
    return ReentrancyLevel.kNone;
  }

  public boolean ITracerFactory_isShutoff()
  {
    return false;
  }
}
