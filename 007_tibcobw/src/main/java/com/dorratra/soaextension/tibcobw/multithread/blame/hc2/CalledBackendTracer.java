package com.dorratra.soaextension.tibcobw.multithread.blame.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * Backend tracer that also reports called metrics and errors against the frontend found for the
 * current process.
 */
public class CalledBackendTracer extends BackendTracer implements KConstants {

	public CalledBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification identification,
            Object sampleTracedObject)
    {
        super(agent, parameters, identification, sampleTracedObject);
    }
	
	/**
	 * Returns the element for update on start trace and creates the called metrics against its frontend.
	 */
	@Override
	public ITransactionElement getElementOnStartTrace(Object traceKey,
		int tracerIndex, IStackElement stats, ITransactionElement start) {

		// Assumes the stack element is an InvocationData; the cast throws otherwise.
		InvocationData data = (InvocationData) stats;


		WilyTransactionElement wte = (WilyTransactionElement) super
				.getElementOnStartTrace(traceKey, tracerIndex, stats, start);
		
		
		
		IBlameTransactionElement rootWte = getFrontend(wte);

		// Called metrics are created only when a frontend is found, and the element is returned
		// either way.
		if (rootWte != null) {
			createCalledMetrics(tracerIndex,
					data, wte, rootWte);
		}
		return wte;
	}
	
	/**
	 * Walks up the blame points to find the frontend. If none is found, the
	 * frontend registered for the current correlation id is used.
	 * 
	 * @param wte
	 * @return
	 */
	public IBlameTransactionElement getFrontend(IBlameTransactionElement wte) {

		// With MBBS enabled on an engine thread, the loop exits only by a return. It stops at the
		// first blame point marked as frontend, giving that point's start-trace blame point. If
		// the chain runs out, it falls back to the frontend stored for the current correlation id.
		if(TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()){
			IBlameTransactionElement tempWTE=wte;
			do{
				if(tempWTE==null){
					//PW Most likely the called for elements did not get set earlier so obtain the correlationID and front-end from process map
					String correlationId=this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();					
					return (IBlameTransactionElement)TibcoMBBSUtil.getFrontend(correlationId);
				}else if(tempWTE.isFrontend()){
					//PW: return the frontend and exit the logic.
					return tempWTE.getStartTraceBlamePoint();
				}else{
					//PW: Frontend is not yet found so navigate up
					tempWTE=tempWTE.getPreviousBlamePoint();
					if(tempWTE!=null && tempWTE.isFrontend()){
						return tempWTE.getStartTraceBlamePoint();
					}
				}
			}while(true);
		}else{
			return BackendTracer.getFrontendElementForCalledBackendMetrics(wte);
		}
	}
	
	
	/**
	 * Without a frontend registered for the correlation id the plain component name is the key.
	 * Otherwise the key pairs this component's name with the registered frontend's component name.
	 */
	protected Object getBlameKey(InvocationData data)
	  {
	    String correlationId=this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
	    ITransactionElement frontend=TibcoMBBSUtil.getFrontend(correlationId);
	    if (frontend == null){
	    	return data.getComponentName();
	    }else{
	    	return ABlameComponent.getInstance(this.getComponentName(data),((WilyTransactionElement) frontend).getComponentName());
	    }
	  }
	

	@Override
	  protected void updateCustomMetricsIfAny(WilyTransactionElement wte, InvocationData data)
	  {
	    super.updateCustomMetricsIfAny(wte, data);
		// The probe method name is compared case-insensitively, so "postEval" and "POSTEVAL" both
		// match.
		boolean isPosteval=(data.getProbeInformation().getProbeIdentification().
				getProbeMethodName().equalsIgnoreCase("postEval"));
	    // An error thrown from postEval on an engine thread with MBBS enabled is counted twice:
	    // once on this element and once on the frontend registered for the correlation id, if
	    // there is one.
	    if (data.hasInvocationThrownException() && TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread() && isPosteval)	    	 
	    {
	      ErrorFeature.incrementErrorMetric(wte, data);
	      
	      String correlationId=this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
	      ITransactionElement frontend=TibcoMBBSUtil.getFrontend(correlationId);
	      if(frontend != null){
	    	  ErrorFeature.incrementErrorMetric((WilyTransactionElement) frontend, data);
	      }	      
	    }
	  }

}
