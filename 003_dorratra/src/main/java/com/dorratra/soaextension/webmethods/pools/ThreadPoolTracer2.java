/*
 * Acts only in startTrace; finishTrace is empty. The factory reports no reentrancy level and never
 * reports being shut off.
 */
package com.dorratra.soaextension.webmethods.pools;

import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;

/** Invalidates the cached cross process data and the BP cache when a trace starts
 * while a correlation ID is still cached.
 */
public class ThreadPoolTracer2 extends com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory {

    public ThreadPoolTracer2(com.dorratra.introscope.agent.IAgent agent, com.dorratra.util.properties.AttributeListing parameters, com.dorratra.introscope.agent.trace.ProbeIdentification probe, Object sampleTracedObject) {
        super (agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int param,com.dorratra.introscope.agent.trace.InvocationData invocationData){
    }

    public void ITracer_startTrace(int param,com.dorratra.introscope.agent.trace.InvocationData invocationData){
      // first check there is a corr ID cached
      if (this.getComponentTracer().getCrossProcessDataCache().getCorrelationID()!=null) {    
         // Thread id, thread name and correlation ID are logged both before and after, so the two
         // lines can be matched per thread.
         WMUtils.getLogger().debug("START:ThreadPoolTracer2.ITracer_startTrace:: invalidateCrossProcessDataCache"
        		 					+" .threadID:"+Thread.currentThread().getId()
        		 					+"["+Thread.currentThread().getName()+"]"
        		 					+"CorId:"+this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());
         // The component's cross-process cache is invalidated first, and the process-wide BPCache
         // is cleared after it.
         this.getComponentTracer().invalidateCrossProcessDataCache();
         // also clear the BP cache
         BPCache.clear();
         // The correlation ID is read again after invalidation, so this line shows what the cache
         // reports once cleared.
         WMUtils.getLogger().debug("END:ThreadPoolTracer2.ITracer_startTrace:: invalidateCrossProcessDataCache"
						+" .threadID:"+Thread.currentThread().getId()
						+"["+Thread.currentThread().getName()+"]"
						+"CorId:"+this.getComponentTracer().getCrossProcessDataCache().getCorrelationID());
       }
    }

    public com.dorratra.introscope.agent.trace.ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return com.dorratra.introscope.agent.trace.ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
    	return false;
    }
}
