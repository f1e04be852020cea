/*
 * Runs a blame point for a web service call only when its descriptor resolves a binder for the
 * SOAP action, and reports any SOAP fault found in the message. ITracer_startTrace looks up the
 * binder from invocation parameters 3 and 6, stores the outcome as "isBinderNotNull" and starts
 * the blame point. It then calls processComponent, which inspects parameter 10 for a fault and
 * stores "hasFault" and "faultMessage". ITracer_finishTrace finishes the blame point only when
 * "isBinderNotNull" is true, and doOnEndTrace turns the stored fault into a snapshot, a
 * transaction decoration and a fault metric increment. Transaction elements are built as faulted
 * blame elements that carry a faults metric.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WebServicesFaultReportingTracer extends BlamePointTracer
{
	public WebServicesFaultReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	  
	public void ITracer_finishTrace(int tracerPosition, InvocationData data)
	{
		// WSFaultTracer::Beginning of finishTrace()
		try
		{
			// The key is absent when ITracer_startTrace failed before storing it, and then no
			// finish is done, matching the start that never happened.
			Object isBinderNotNull = data.get("isBinderNotNull");
			if (isBinderNotNull != null && ((Boolean)isBinderNotNull).booleanValue())
			{
				super.ITracer_finishTrace(tracerPosition, data);
			}
		} 
		catch(Throwable bomb)
		{
			// Throwable is caught, so nothing thrown here propagates out of this method into the
			// traced call.
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
			WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(bomb.getMessage()).toString());
		}
		// WSFaultTracer::Ending of finishTrace()
	}
	  
	public void ITracer_startTrace(int tracerPosition, InvocationData data)
	{
		// WSFaultTracer::Beginning of startTrace()		
		Object wsdObj = data.getInvocationParameterAsObject(3);
		String soapactionObj = (String)data.getInvocationParameterAsObject(6);
		Object binderObj = null;	
		Object soapMsg = null;
		try
		{
			if (wsdObj != null && soapactionObj != null)
			{
				Class[] clArr = {String.class};
				Object[] obArr = {soapactionObj};
				// The binder is found by invoking a one-String-argument method on the descriptor
				// with the SOAP action.
				Method binderMth = WMUtils.getFindBinderonWSD(wsdObj, clArr);
				binderObj = binderMth.invoke(wsdObj, obArr);
			}

			// the SOAP message is only inspected when a binder was found for the SOAP action
			if (binderObj != null)
			{
				// Parameter 10 is read only when a binder exists, so without one processComponent
				// receives null and stores nothing.
				soapMsg = data.getInvocationParameterAsObject(10); 
				data.put("isBinderNotNull", true);
			} else
			{
				data.put("isBinderNotNull", false);
			}
						
			if (binderObj != null)
			{	
				// Started under the same condition that ITracer_finishTrace checks before
				// finishing, and before the message is checked, whose fault text names it.
				super.doStartBlamePointTrace(tracerPosition, data);
			}
						
			// Called even without a binder; in that case the null message makes it a no-op.
			processComponent(tracerPosition, data, wsdObj, soapactionObj, soapMsg);
		} 
		catch(Throwable bomb)
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
			WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(bomb.getMessage()).toString());
		}
		// WSFaultTracer::Ending of startTrace()
	}
	  
	/**
	 * May alter data.
	 * 
	 * @param tracerPosition the position in the tracer stack
	 * @param data used for the duration of this invocation
	 * @param wsdObj the web service descriptor
	 * @param soapactionObj the SOAP action
	 * @param soapMsg the SOAP message to check for a fault, may be null
	 * @throws ClassNotFoundException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws NoSuchMethodException 
	 */
	protected void processComponent(int tracerPosition, InvocationData data, Object wsdObj, Object soapactionObj, Object soapMsg) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException
	{
		// Leaves "hasFault" and "faultMessage" unset when there is no message or no body, which
		// doOnEndTrace treats as no fault.
		boolean hasFault = false;
	      
		if(soapMsg != null)
		{
			Object soapBody = WMUtils.invokeMethodOnObject(soapMsg, "getSOAPBody"); 
			if(soapBody != null) 
			{
				hasFault = (Boolean)WMUtils.invokeMethodOnObject(soapBody, "hasFault");
				data.put("hasFault", hasFault);
				// Used only in the fallback message when no fault text is available.
				String component =  data.getComponentNameAt(tracerPosition);

				if(hasFault)
				{
					String faultMessage = null;	
					String faulttext = null;
					Object faultObj = WMUtils.invokeMethodOnObject(soapBody, "getFault");	    			

					faulttext = (String) WMUtils.invokeMethodOnObject(faultObj, "getFaultString");
					
					if(faulttext == null)
					{
						Object detailObj = WMUtils.invokeMethodOnObject(faultObj, "getDetail");
						if(detailObj != null) 
						{
							faulttext = (String)WMUtils.invokeMethodOnObject(detailObj, "getText");   					
							// Only detail text is trimmed here; a fault string is kept as is, so a
							// fault string of one space yields "SOAP Fault: ".
							if(faulttext != null)
								faulttext=faulttext.trim();
							// WSFaultTracer::Got fault detail as : faulttext
							WMUtils.getLogger().debug("WSFaultTracer::Got fault detail as:"+faulttext);   
						}	    				
					}
					// A non-empty text gives "SOAP Fault:<text>"; a null or empty text with
					// component "Svc|op" gives "SOAP Fault:Svc|op:SOAP Fault occured".
					if(faulttext != null)
					{
						if(!(faulttext.equals("")))
							faultMessage = "SOAP Fault:"+faulttext;
						else
							faultMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					}
					else
					{
						faultMessage = "SOAP Fault:"+component+":"+"SOAP Fault occured";
					}

					data.put("faultMessage", faultMessage);
				}
			}
		}
	}
	  
	public void doOnEndTrace(int tracerPosition, IStackElement elementData, ITransactionElement element)
	{
		// WSFaultTracer::Beginning of doOnEndTrace()
		InvocationData data = (InvocationData)elementData;
		boolean hasFault = false;
		if(data.get("hasFault") != null)
			hasFault = ((Boolean)data.get("hasFault")).booleanValue();
		if(hasFault)
		{
			try
			{
				String faultMessage = (String)data.get("faultMessage");
				if(faultMessage!=null)
				{
					FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
					FaultFeature.decorateTransactionsWithFault(data, faultMessage);
				}	
				// The fault metric is incremented whenever "hasFault" is true, even when no
				// message was stored.
				FaultFeature.incrementFaultMetric(data);
			}
			catch(Exception ex)
			{
				WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", ex);
				WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(ex.getMessage()).toString());    			
			}
		}
			
		// WSFaultTracer::Ending of doOnEndTrace()		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	  
	/**
	 * Builds a faulted blame element whose faults metric comes from createErrorsMetric on the
	 * faults metric name derived from metricName, and passes an empty metrics map.
	 */
	protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation)
	{
		Map metrics = new HashMap(1);
		AgentMetric[] faultMetric = this.createErrorsMetric(FaultFeature.getFaultsMetricName(metricName));
		WilyTransactionElement result = FaultFeature.createFaultedBlameTransactionElement(key, metricName, blameStatus, isStartTrace, parent, previous, start,
				 metrics, null, null,null, null, null, probeInformation, faultMetric, true, true, true);
		return result;
	}
	
	/**
	 * Overrides the base method, so nothing is done with a new transaction element offered at
	 * start.
	 */
	public void offerNewTransactionInstanceElementOnStartTrace(int pos, IStackElement data, ITransactionElement newElement)
	{
		// intentionally empty
	}

	/**
	 * Overrides the base method, so nothing is done with a new transaction element offered at end.
	 */
	public void offerNewTransactionInstanceElementOnEndTrace(int pos, IStackElement data, ITransactionElement newElement)
	{
		// intentionally empty
	}
	  
	public void doOnStartTrace(int tracerPosition, IStackElement elementData, ITransactionElement element)
	{
		InvocationData data = (InvocationData)elementData;
		// Records the element as the start cursor for this tracer position in the invocation data.
		data.setStartCursorAt(element, tracerPosition);
	}
}
