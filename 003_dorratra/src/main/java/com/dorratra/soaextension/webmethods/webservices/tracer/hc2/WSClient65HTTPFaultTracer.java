/*
 * Reports errors and SOAP faults for web service client calls, meaning invocations flagged as
 * client calls by a boolean in the invocation data. startTrace stores the formatted component name
 * at the tracer's index. finishTrace reads that name back, reports any thrown exception as an
 * error, and then takes soapResponseData from the first invocation parameter. If the first body
 * node's local name is "fault", it builds a fault message and sends a fault snapshot, a
 * transaction decoration and a metric increment. doOnEndTrace is a separate path driven by the
 * hasFault and faultMessage entries; it also updates a per-interval fault counter held in a shared
 * repository.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicReference;

public class WSClient65HTTPFaultTracer extends ASingleInstanceTracerFactory {

	public WSClient65HTTPFaultTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	  /**
	   * Holds the repository most recently updated for the per-interval fault counter; it is
	   * replaced on every fault handled in doOnEndTrace.
	   */
	  private final AtomicReference<IRepository> fFaultRep = new AtomicReference<IRepository>();

	public void ITracer_startTrace(int entryIndex, InvocationData data) 
	  {
		  // The component name finishTrace reads back by index, as the classic tracer sets it.
		  if((Boolean)data.get("com.dorratra.soa.webmethods.wsclient"))
			  data.setComponentNameAt(formatParameterizedName(data), entryIndex);
	  }

	  public void ITracer_finishTrace(int finishIndex, InvocationData data) {
		  // The client flag is unboxed before the try block, so it must be present for every
		  // invocation this tracer sees.
		  boolean isclient=(Boolean)data.get("com.dorratra.soa.webmethods.wsclient");
			if(isclient)
			{
				WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::WS Client");
				try {
				// Reads back the name that startTrace stored at this same index.
				String component=(String)data.getComponentNameAt(finishIndex);
				// Stored so constructErrorMessage can build its fallback text.
				data.put("ComponentName", component);
				// A thrown exception is reported here: doOnEndTrace is not called for this tracer.
				if (data.hasInvocationThrownException()) {
					String errorMessage=constructErrorMessage(data);
					ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
					ErrorFeature.decorateTransactionsWithError(data, errorMessage);
					ErrorFeature.incrementErrorMetric(data);
				}
				Object idataObj=data.getInvocationParameterAsObject(0);
				boolean hasFault = false;
				// The XML Node class is resolved by name through the context class loader, without
				// being initialized, only to supply the parameter type for getNextSiblingOfChild
				// below.
				ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
				Object[] objArr={idataObj,"soapResponseData"};
				Class nodeClass=Class.forName("com.wm.lang.xml.Node", false, threadClassLoader);
				Class[] nodeArr={nodeClass};
				// Fetches the soapResponseData value from the first invocation parameter. When it
				// is null, only the debug line in the else branch runs.
				Object responseMsg=WMUtils.invokeGetOnValuesEmulator(objArr);
				Object nodeObj=null;
				if(responseMsg!=null)
				{
					Object nodes[]=(Object[]) WMUtils.invokeMethodOnObject(responseMsg, "getBodyNodes");
					Object localname=null;
					if(nodes != null)
					{
						WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::endpoint valid");
						// Only the first body node is examined, so a fault counts only when it is
						// the first element of the body.
						nodeObj=nodes[0];
				
						if(nodeObj!=null)
						{
							localname=WMUtils.invokeMethodOnObject(nodeObj, "getLocalName");
							WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::Got local name as:" +localname.toString());
							// The match ignores case, so "Fault" and "fault" both count.
							if(localname.toString().equalsIgnoreCase("fault"))
							{
								hasFault = true;	
							}
						}
						
					}
					if(hasFault)
					{
						String faultstring=null;
						String faultMessage = null;
						String faulttext=null;
						if(nodeObj!=null)
						{
							// The fault text is the first child of the sibling that follows the
							// fault element's first child.
							Object child1=WMUtils.invokeMethodOnObject(nodeObj, "getFirstChild");
		    			
		    				Object[] nodeObjArr={child1};
		    				Object child2=WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
		    				if(child2!=null)
		    				{
		    					Object faultString=WMUtils.invokeMethodOnObject(child2, "getFirstChild");
		    					if(faultString!=null) faulttext=faultString.toString();
		    				}
						}
						WMUtils.getLogger().debug("Got fault string as:" + faulttext);
						
						// For example, text "Bad input" gives "SOAP Fault:Bad input". Null or
						// empty text with component "C" gives "SOAP Fault:C:SOAP Fault occured".
						if(faulttext!=null)
		    			{
		    				if(!faulttext.equals(""))
		    				{
		    					faultstring="SOAP Fault:" + faulttext;
		    					faultMessage=faultstring;
		    				}
		    				else
		    				{
		    					faultstring="SOAP Fault:" + component +":" +"SOAP Fault occured";
		    					faultMessage=faultstring;
		    				}
		    					
		    			}
		    			else
		    			{
		    				faultstring="SOAP Fault:" + component +":" +"SOAP Fault occured";
		    				faultMessage=faultstring;
		    			}

							if(faultMessage!=null)
							{
							FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
							FaultFeature.decorateTransactionsWithFault(data, faultMessage);
							}
							// The fault metric is incremented on every detected fault.
							FaultFeature.incrementFaultMetric(data);
					}
				}
				else
				{
					WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::Got response msg as null");
				}
				}catch(Exception e)
				{
					WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
					WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
				}
			}
	  }
	    /**
	     * Returns null when nothing was thrown. Otherwise it returns the trimmed exception
	     * message; a null or blank message becomes "<component>::Error Occured", using the
	     * "ComponentName" entry. For example, "  timeout " becomes "timeout".
	     */
	    protected String constructErrorMessage(InvocationData data) {
	        String errorMessage = null;
	        if (data.hasInvocationThrownException()) {
	            Throwable error = data.getInvocationThrownException();
	            errorMessage = error.getMessage();
	            if (errorMessage != null)
	            	errorMessage = errorMessage.trim();
	            String component=(String)data.get("ComponentName");
	            if(errorMessage!=null)
	            {
	            	if(errorMessage.equals(""))
	            	{
	            		errorMessage=component + "::" +"Error Occured";
	            	}
	            	
	            }
	            else
	            {
	            	errorMessage=component + "::" +"Error Occured";
	            }
	        }
	        return errorMessage;
	    }
	    /**
	     * Reads the thrown exception and the hasFault and faultMessage entries from the invocation
	     * data; it does not inspect the response.
	     */
	    public void doOnEndTrace(int tracerIndex, IStackElement elementData,
				ITransactionElement element) {
			InvocationData data = (InvocationData)elementData;
			// The wall-clock start and finish times are passed to the fault counter update below.
			long startTime = data.getWallClockStartTime();
			long endTime = data.getWallClockFinishTime();
			if (data.hasInvocationThrownException()) {
				try {
					String errorMessage=constructErrorMessage(data);
					if(errorMessage!=null)
					{
						ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage,getAgent());
						ErrorFeature.decorateTransactionsWithError(data, errorMessage);
					}
					ErrorFeature.incrementErrorMetric(data);
					
					}
				catch(Exception e) {
				WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
				WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
			}
				
			
			}
			boolean hasFault=false;
			// A missing hasFault entry counts as no fault.
			if(data.get("hasFault")!=null)
			{
				hasFault=(Boolean)data.get("hasFault");
			}
			if(hasFault)
			{
				try{
					String faultMessage=(String) data.get("faultMessage");
					if(faultMessage!=null)
					{
						FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage,getAgent());
						FaultFeature.decorateTransactionsWithFault(data, faultMessage);
					}
					// 8194: long interval counter metric type
					AgentMetric faultMetric=
				            getDataAccumulatorFactory().safeGetMetricOfType(
				            		data.getComponentNameAt(tracerIndex) + ":" +
				            		 "SOAP Faults Per Interval",
				                    8194,
				                    "Invalid Names:Invalid name given for a long interval counter metric");
							        	// A new count-queued repository is offered to the global
							        	// gatherer for this metric. When the call returns an
							        	// earlier repository, that one is stored and updated
							        	// instead of the new one.
							        	IRepository newFault = 
				    BlamePointTracer.getCountQueuedRepository(true);
								IRepository previousFault = 
								WilyTransactionStructure.putIntoGlobalGathererIfAbsent(faultMetric, newFault);
								if (previousFault != null) {
								    fFaultRep.set(previousFault);
								} 
								else
								{
									fFaultRep.set(newFault);
								}
								        	 (previousFault != null ? previousFault : newFault).update(BlamePointTracer.getIncreaser(), 0L, startTime, 
								              endTime);
				}
				catch(Exception e) {
				WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
				WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
			}
			}
	    }
	/**
	 * The reentrancy level is kNone.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		
		return ReentrancyLevel.kNone;
	}

	/**
	 * The tracer never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		
		return false;
	}

}
