/*
 * Turns exceptions thrown by a traced web service invocation into error reports and interval
 * counts. Start does nothing; all the work happens in finish. Finish formats the resource name
 * and, for a thrown exception on a valid endpoint, splits on the exception's class name. A class
 * name containing "SOAPException" is reported as a SOAP fault and counted under "<resource>:SOAP
 * Faults Per Interval". Any other exception is reported with its own message and counted under the
 * tracer's formatted parameterized name. Both paths note a boundary error when the error snapshot
 * feature asks for the message to be recorded.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Reports exceptions thrown by the traced invocation. It acts only when
 * "com.dorratra.soa.webmethod.wsendpoint.isvalid" is true; an absent value counts as false.
 */
public class WSSoapErrorReportingTracer extends ASingleMetricTracerFactory {


    public WSSoapErrorReportingTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    protected IDataAccumulator createDataAccumulator(String accumulatorName) {
       // No accumulator of its own; counters are fetched by name from the data accumulator
       // factory.
       return null;
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data) 
    {
    }

    @Override
    public void ITracer_finishTrace(int index, InvocationData data) {

    	try
    	{
    		// Formatted on every finish, even when nothing was thrown. A failure here is caught by
    		// the Throwable handler.
    		String component = this.formatParameterizedResource(data);
            if (data.hasInvocationThrownException()) {
                boolean isvalid = false;
          Object endpt = data.get("com.dorratra.soa.webmethod.wsendpoint.isvalid");
          if (endpt != null) {
                    isvalid = ((Boolean) endpt).booleanValue();
             }
            if (isvalid) {
                    WMUtils.getLogger().debug("WSSoapErrorReportingTracer::endpoint valid");
                    String errorMessage = null;
                    Throwable errorObj = data.getInvocationThrownException();
                    // Uses the localized message, trimmed, so blank messages fall into the default
                    // text below.
                    String faulttext = errorObj.getLocalizedMessage() == null ? null : errorObj.getLocalizedMessage().trim();

                    String name =  null;
                    // A substring test on the concrete class's full name. For example,
                    // "javax.xml.soap.SOAPException" matches, but a subclass whose own name lacks
                    // the text does not.
                    if (errorObj.getClass().getName().contains("SOAPException")) {

                        name = new StringBuilder(String.valueOf(component)).append(":").append("SOAP Faults Per Interval").toString();

                        // For example, message " Invalid request " gives "SOAP Fault:Invalid
                        // request".
                        if (faulttext != null) {

                            if (!faulttext.equals("")) {
                                errorMessage = new StringBuilder("SOAP Fault:").append(faulttext).toString();
                            } else {
                                errorMessage = new StringBuilder("SOAP Fault:").append(component).append(":").append("SOAP Fault occured").toString();
                            }
                        } else {
                                errorMessage = new StringBuilder("SOAP Fault:").append(component).append(":").append("SOAP Fault occured").toString();
                        }
                        boolean recordFault = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
                        if (recordFault) 
                        {
                            getAgent().IAgent_getComponentTracer().noteBoundaryError();
                        }
                        // The counter is incremented whether or not the fault was recorded.
                        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();

                    }
                    else
                    {
                        if (faulttext != null)
                        {
                            if (!faulttext.equals("")) 
                            {
                                errorMessage = faulttext;
                            }
                            else 
                            {
                                // A non-SOAP exception without a message still gets "SOAP Fault
                                // occured", but without the "SOAP Fault:" prefix, for example
                                // "<resource>:SOAP Fault occured".
                                errorMessage = new StringBuilder(String.valueOf(component)).append(":").append("SOAP Fault occured").toString();
                            }
                        }
                        else
                        {
                           errorMessage = new StringBuilder(String.valueOf(component)).append(":").append("SOAP Fault occured").toString();
                        }
                        WMUtils.getLogger().debug(new StringBuilder("WSSoapErrorReportingTracer::error msg:").append(errorMessage).toString());
                        boolean recordError =  ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
                        if (recordError) 
                        {
                            getAgent().IAgent_getComponentTracer().noteBoundaryError();
                        }
                        // Unlike the SOAP branch, which uses the formatted resource, this counter
                        // uses the tracer's formatted parameterized name.
                        name = this.formatParameterizedName(data);
                        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    }
            	}
            }


        }
        catch (ESEException e) 
        {
            // The assertion text carries the exception message after "Metric type conflict".
            Assertion.wilyFail(new StringBuilder("Metric type conflict").append(e.getMessage()).toString());
        } 
        catch (Throwable bomb) 
        {
            // Catching Throwable means any failure in finish, errors included, is reported and not
            // thrown to the caller.
            WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);

        }
    }

}
