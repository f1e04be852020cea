/*
 * Counts failed calls and SOAP faults for each traced web-service client component.
 * ITracer_startTrace stores a formatted component name at the tracer index, and
 * ITracer_finishTrace reads it back to build messages and metric names. At finish, a thrown
 * exception is flagged as an error and counted under "Errors Per Interval". Then the SOAP response
 * is fetched by reflection from the first invocation parameter, and its first body node is checked
 * for a "fault" local name. A fault is flagged with its text and counted under "SOAP Faults Per
 * Interval".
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

public class WebServices65ClientFaultTracer extends ASingleMetricTracerFactory {



    public WebServices65ClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected IDataAccumulator createDataAccumulator(String name)
    {
        return null;
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {
        try
        {
            // This is the name stored by ITracer_startTrace at the same index, so it is only
            // meaningful when both hooks ran for this invocation.
            String component = data.getComponentNameAt(index);
            if(data.hasInvocationThrownException())
                try
                {
                    Throwable error = data.getInvocationThrownException();
                    String errorMessage = error.getMessage();
                    if(errorMessage != null)
                    {
                        errorMessage = errorMessage.trim();
                        // A blank message gets a fallback after trimming, so a message of "   " on
                        // component "Svc" becomes "Svc::Error Occured".
                        if(errorMessage.equals(""))
                            errorMessage = (new StringBuilder(String.valueOf(component))).append("::").append("Error Occured").toString();
                    } else
                    {
                        errorMessage = (new StringBuilder(String.valueOf(component))).append("::").append("Error Occured").toString();
                    }
                    // The boundary error is noted only when the snapshot factory reports that it
                    // recorded the error.
                    boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
                    if(recordError)
                        getAgent().IAgent_getComponentTracer().noteBoundaryError();
                    // The counter name is the component plus a fixed suffix, for example
                    // "Svc:Errors Per Interval", so each component has its own error counter.
                    String name = (new StringBuilder(String.valueOf(component))).append(":").append("Errors Per Interval").toString();
                    getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                }
                catch(ESEException esee)
                {
                    // The assertion message reports a metric type conflict when the counter cannot
                    // be obtained under this name.
                    Assertion.wilyFail("Metric type conflict");
                }
            // The fault check below runs whether or not the invocation threw, so one call can add
            // to both counters.
            Object idataObj = data.getInvocationParameterAsObject(0);
            ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
            Object objArr[] = {
                idataObj, "soapResponseData"
            };
            // The node class is loaded through the thread context class loader without
            // initializing it. It serves only as the parameter type for the reflective
            // getNextSiblingOfChild lookups; a failed load ends up in the outer catch.
            Class nodeClass = Class.forName("com.wm.lang.xml.Node", false, threadClassLoader);
            Class nodeArr[] = {nodeClass};
            boolean hasFault = false;
            Object nodeObj = null;
            Object responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);
            if(responseMsg != null)
            {
                Object nodes[] = (Object[])WMUtils.invokeMethodOnObject(responseMsg, "getBodyNodes");
                if(nodes != null)
                {
                    WMUtils.getLogger().debug("WSClient65FaultTracer::endpoint valid");
                    // Only the first body node is examined; an empty array throws here and is
                    // handled by the outer catch.
                    nodeObj = nodes[0];
                    if(nodeObj != null)
                    {
                        Object localname = WMUtils.invokeMethodOnObject(nodeObj, "getLocalName");
                        WMUtils.getLogger().debug((new StringBuilder("WSClient65FaultTracer::Got local name as:")).append(localname.toString()).toString());
                        // The comparison ignores case, so a local name of "Fault" also counts as a
                        // fault.
                        if(localname.toString().equalsIgnoreCase("fault"))
                            hasFault = true;
                    }
                }
                if(hasFault)
                {
                    String errorMessage = null;
                    String faultText = null;
                    if(nodeObj != null)
                    {
                        // Step through the fault's child nodes to reach the one holding the fault text.
                        Object child = WMUtils.invokeMethodOnObject(nodeObj, "getFirstChild");
                        Object nodeObjArr[] = {child};
                        // Each getNextSiblingOfChild call takes the previous child through
                        // nodeObjArr. After getFirstChild and three sibling steps, the text is
                        // taken from the first child of the fault's fourth child node.
                        child = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
                        nodeObjArr[0] = child;
                        if(child != null)
                        {
                            child = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
                            nodeObjArr[0] = child;
                            if(child != null)
                            {
                                child = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
                                if(child != null)
                                {
                                    Object faultString = WMUtils.invokeMethodOnObject(child, "getFirstChild");
                                    if(faultString != null)
                                        faultText = faultString.toString();
                                }
                            }
                        }
                    }
                    WMUtils.getLogger().debug((new StringBuilder("Got fault string as:")).append(faultText).toString());
                    if(faultText != null)
                    {
                        // An empty fault text falls back to the component name, giving "SOAP
                        // Fault:Svc:SOAP Fault occured"; otherwise the text itself follows the
                        // "SOAP Fault:" prefix.
                        if(faultText.equals(""))
                            errorMessage = (new StringBuilder("SOAP Fault:")).append(component).append(":").append("SOAP Fault occured").toString();
                        else
                            errorMessage = (new StringBuilder("SOAP Fault:")).append(faultText).toString();
                    } else
                    {
                        errorMessage = (new StringBuilder("SOAP Fault:")).append(component).append(":").append("SOAP Fault occured").toString();
                    }
                    // SOAP faults go through the SOAP fault snapshot factory rather than the
                    // general error factory used for thrown exceptions.
                    boolean recordFault = SoapFaultSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
                    if(recordFault)
                        getAgent().IAgent_getComponentTracer().noteBoundaryError();
                    try
                    {
                        String name = (new StringBuilder(String.valueOf(component))).append(":").append("SOAP Faults Per Interval").toString();
                        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    }
                    catch(ESEException esee)
                    {
                        Assertion.wilyFail("Metric type conflict");
                    }
                }
            } else
            {
                WMUtils.getLogger().debug("WSClient65FaultTracer::Got response msg as null");
            }
        }
        catch(Exception exception)
        {
            // Every failure in the finish path is reported here and never propagates into the
            // traced call.
            WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", exception);
            WMUtils.getLogger().debug((new StringBuilder("Error in Fault Tracer:")).append(exception.getMessage()).toString());
        }
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        try
        {
            // The name built here is what ITracer_finishTrace reads back with getComponentNameAt.
            String component = formatParameterizedName(data);
            data.setComponentNameAt(component, index);
        }
        catch(Exception exception)
        {
            WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", exception);
            WMUtils.getLogger().debug((new StringBuilder("Error in Fault Tracer:")).append(exception.getMessage()).toString());
        }
    }
}
