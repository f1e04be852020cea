/*
 * Counts errors and SOAP faults of web service client calls in per-component interval counters and
 * flags them to the snapshot features. Start stores the formatted component name at this tracer's
 * index, and finish reads it back from the same index. Finish counts a thrown exception under
 * "<component>:Errors Per Interval". Independently of that, it inspects the SOAP response in the
 * first invocation parameter; a first body node named "fault" is counted under "<component>:SOAP
 * Faults Per Interval", with the fault text taken from a child of that node.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.powerpack.webservices.extension.agent.errors.SoapFaultSnapshotFeatureFactory;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Counts errors and SOAP faults for web service client calls. It acts only when the
 * "com.dorratra.soa.webmethods.wsclient" flag set by WSClient65HTTPBlameTracer is true. That flag must
 * already be present when this tracer runs, because it is unboxed directly.
 */
public class WSClient65HTTPFaultTracer extends ASingleMetricTracerFactory 
{

	public WSClient65HTTPFaultTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String accumulatorName) 
	{
		// No accumulator of its own; counters are looked up by name in the data accumulator
		// factory during finish.
		return null;
	}

	@Override
	public void ITracer_finishTrace(int index, InvocationData data) 
	{
		boolean isclient = (Boolean)data.get("com.dorratra.soa.webmethods.wsclient");

		if(isclient)
		{
			  WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::WS Client");
            try
            {

			    	// Name stored by start at this index.
			    	String component = data.getComponentNameAt(index);
	                if(data.hasInvocationThrownException())
	                {
	                    try
	                    {
	                		Throwable error = data.getInvocationThrownException();
	                		// The message is trimmed, and a null or blank message is replaced. For
	                		// example, component "WS|Client" with message "  " gives
	                		// "WS|Client::Error Occured".
	                		String errorMessage = error.getMessage() == null ? null : error.getMessage().trim();
	                		if(errorMessage != null )
	                		{
	                			if (errorMessage.equals(""))
	                					errorMessage = (new StringBuilder(String.valueOf(component)).append("::").append("Error Occured")).toString();
	                		}
	                		else
	                		{
	                			errorMessage = (new StringBuilder(String.valueOf(component)).append("::").append("Error Occured")).toString();
	                		}
	                		// noteBoundaryError runs only when the snapshot feature asks for the
	                		// error to be recorded. The counter below is incremented either way.
	                		boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
	                        if(recordError)
	                        {
	                           getAgent().IAgent_getComponentTracer().noteBoundaryError();
	                        }

	                        // For component "WS|Client" the counter name is "WS|Client:Errors Per
	                        // Interval", with one colon, unlike the two colons in the message.
	                        String name = new StringBuilder(String.valueOf(component)).append(":").append("Errors Per Interval").toString();
	                        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();

	                    }
	                    catch(ESEException e)
	                    {
	                        // An ESEException from the counter lookup becomes an assertion failure
	                        // instead of propagating.
	                        Assertion.wilyFail("Metric type conflict");
	                    }
	                }
			// The response is checked whether or not the invocation threw.
			Object idataObj = data.getInvocationParameterAsObject(0);
		   	ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
            Object[] args = new Object [] { idataObj,  "soapResponseData" };
            // The node class is loaded without initialization through the thread's context class
            // loader, because it is the parameter type of the reflective getNextSiblingOfChild
            // call. If loading fails, the outer catch reports it and fault detection is skipped.
            Class nodeClass = Class.forName("com.wm.lang.xml.Node", false,threadClassLoader);
            Class nodeParamTypes[] = {nodeClass};
            boolean hasFault = false;
			Object responseMsg = WMUtils.invokeGetOnValuesEmulator(args);
			Object nodeObj = null;
			if(responseMsg != null)
			{
				Object nodes[] = (Object[])WMUtils.invokeMethodOnObject(responseMsg, "getBodyNodes");

				if (nodes != null) 
				{
					   WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::endpoint valid");
                       // Only the first body node is examined. The name comparison ignores case,
                       // so "Fault" and "fault" both count.
                       nodeObj = nodes[0];
                       if (nodeObj != null)
                       {
   	                            Object localname = WMUtils.invokeMethodOnObject(nodeObj, "getLocalName");
   	                            WMUtils.getLogger().debug(new StringBuilder("WSClient65HTTPFaultTracer::Got local name as:").append(localname.toString()).toString());
   	                            if(localname.toString().equalsIgnoreCase("fault"))
   	                            {
   	                            	hasFault = true;
   	                            }
                       	}

				}
				if(hasFault)
				{
					String errorMessage = null;
					String faulttext = null;
					if(nodeObj != null)
                     {

						   // Takes the node that getNextSiblingOfChild returns for the fault's
						   // first child, and uses the string form of that node's first child as
						   // the fault text.
						   Object child1 = WMUtils.invokeMethodOnObject(nodeObj, "getFirstChild");
		                   Object nodeArgs[] = {child1};
		                   Object child2 = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild",nodeParamTypes , nodeArgs);
                        if(child2 != null)
                        {
                        		Object faultString = WMUtils.invokeMethodOnObject(child2, "getFirstChild");
                        		if(faultString != null)
                        		{
                        			faulttext = faultString.toString();
                        		}

                        }
					}
					WMUtils.getLogger().debug(new StringBuilder("Got fault string as:").append(faulttext).toString());
					// For example, fault text "Server busy" gives "SOAP Fault:Server busy". Null
					// or empty text gives "SOAP Fault:<component>:SOAP Fault occured".
					if(faulttext != null)
					{
						if (!faulttext.equals(""))
						 {
							 errorMessage = new StringBuilder("SOAP Fault:").append(faulttext).toString();
						 }
						else
						 {
							 errorMessage = new StringBuilder("SOAP Fault:").append(component).append(":").append("SOAP Fault occured").toString();
						 }
					 }
					 else
					 {
						 errorMessage = new StringBuilder("SOAP Fault:").append(component).append(":").append("SOAP Fault occured").toString();
					 }
					 // Faults go to the SOAP fault snapshot feature, not the general error
					 // snapshot feature used for thrown exceptions above.
					 boolean recordFault = SoapFaultSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
	                   if(recordFault)
	                   {
	                     getAgent().IAgent_getComponentTracer().noteBoundaryError();
	                   }
					 try
                        {
	                    	 // The fault counter is incremented whether or not the fault was
	                    	 // recorded.
	                    	 String name = new StringBuilder(String.valueOf(component)).append(":").append("SOAP Faults Per Interval").toString();
	                    	 getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
	                        }
	                    	catch(ESEException e)
	                        {
	                            Assertion.wilyFail("Metric type conflict");
	                        }
				}
			}
			else
			{
				WMUtils.getLogger().debug("WSClient65HTTPFaultTracer::Got response msg as null");
			}
            }
            catch(Exception e)
            {
            	WMUtils.handleError( getAgent(),"ERROR_IN_FAULT_TRACER",e);
            	WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(e.getMessage()).toString());
            }

      }

	}

	@Override
	public void ITracer_startTrace(int index, InvocationData data) 
	{
		// Same unboxing as finish. For non-client calls no component name is stored, and finish
		// also does nothing.
		boolean isclient = (Boolean)data.get("com.dorratra.soa.webmethods.wsclient");
		if(isclient)
        {
		  	try
            	{
            		// The formatted name is saved so that finish builds its counter names and
            		// messages from the same component.
            		String component = formatParameterizedName(data);
            		data.setComponentNameAt(component,index);
            	}
            	catch(Exception e)
            	{
            		WMUtils.handleError( getAgent(),"ERROR_IN_FAULT_TRACER",e);
            		WMUtils.getLogger().debug(new StringBuilder("Error in Fault Tracer:").append(e.getMessage()).toString());
            	}

    		}
        }

}
