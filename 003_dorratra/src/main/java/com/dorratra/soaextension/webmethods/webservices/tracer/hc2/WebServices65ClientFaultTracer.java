/*
 * Tracks web service client calls for errors and SOAP faults. ITracer_finishTrace builds the
 * component name and reports any thrown exception through ErrorFeature. It then reads the
 * soapResponseData body nodes by reflection; when the first body node's local name is fault, it
 * sends a fault snapshot and increments the fault metric. It records errorReported and hasFault on
 * the InvocationData. doOnEndTrace reads these flags to avoid a second error report and to count
 * the fault in a shared per-interval repository, while ITracer_startTrace only logs.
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

public class WebServices65ClientFaultTracer extends ASingleInstanceTracerFactory
{
    /**
     * Holds the repository last used for the fault counter; doOnEndTrace writes it each time it
     * counts a fault.
     */
    private final AtomicReference<IRepository> fFaultRep = new AtomicReference<IRepository>();

    public WebServices65ClientFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);

    }

    /**
     * Runs the whole detection pass. Any exception inside, such as a failed reflective call or the
     * Node class not loading, is caught and passed to WMUtils.handleError, so the traced call
     * itself is not disturbed.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        try
        {
            String component = formatParameterizedResource(data);
            // Must come before constructErrorMessage, which reads ComponentName back from the same
            // InvocationData.
            data.put("ComponentName", component);

            if (data.hasInvocationThrownException())
            {
                String errorMessage = constructErrorMessage(data);
                ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
                ErrorFeature.decorateTransactionsWithError(data, errorMessage);
                ErrorFeature.incrementErrorMetric(data);
                // Marks the error as handled, so doOnEndTrace does not send the same snapshot and
                // metric increment a second time.
                data.put("errorReported", Boolean.TRUE);
            }
            Object idataObj = data.getInvocationParameterAsObject(0);
            ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
            Object[] objArr = { idataObj, "soapResponseData" };
            // Loaded through the thread's context class loader with initialization off, because
            // the Node type is only needed as the parameter type for the getNextSiblingOfChild
            // lookups below.
            Class nodeClass = Class.forName("com.wm.lang.xml.Node", false, threadClassLoader);
            Class[] nodeArr = { nodeClass };
            // Stays false unless the body's first node is named fault, compared
            // case-insensitively, so "Fault" and "FAULT" both match.
            boolean hasFault = false;
            // get hold of soapResponseData
            Object responseMsg = WMUtils.invokeGetOnValuesEmulator(objArr);
            Object nodeObj = null;
            if (responseMsg != null)
            {
                Object[] nodes = (Object[]) WMUtils.invokeMethodOnObject(responseMsg, "getBodyNodes");

                if (nodes != null)
                {
                    WMUtils.getLogger().debug("WSClient65FaultTracer::endpoint valid");
                    // the first body node is the fault element in the error case
                    nodeObj = nodes[0];
                    if (nodeObj != null)
                    {
                        Object localname = WMUtils.invokeMethodOnObject(nodeObj, "getLocalName");

                        WMUtils.getLogger().debug("WSClient65FaultTracer::Got local name as:" + localname.toString());

                        if (localname.toString().equalsIgnoreCase("fault"))
                            hasFault = true;
                    }
                } // eof if node valid
                // Written whenever a response message exists, so doOnEndTrace sees false rather
                // than null for a fault-free response; with a null response the key is absent, and
                // doOnEndTrace also treats that as false.
                data.put("hasFault", Boolean.valueOf(hasFault));

                if (hasFault)
                {
                    String faultMessage = null;
                    String faulttext = null;

                    if (nodeObj != null)
                    {
                        Object faultChild = WMUtils.invokeMethodOnObject(nodeObj, "getFirstChild");
                        Object[] nodeObjArr = { faultChild };
                        // nodeObjArr carries the previous child into each getNextSiblingOfChild
                        // call and is then overwritten with the result, so the three calls step
                        // from the first child to the fourth.
                        Object child2 = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
                        nodeObjArr[0] = child2;
                        // get the 2nd child
                        if (child2 != null)
                        {
                            Object child3 = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
                            nodeObjArr[0] = child3;
                            if (child3 != null)
                            {
                                // the next sibling is the faultstring node; its first child holds the text
                                Object faultStrObj = WMUtils.invokeMethodOnObject(nodeObj, "getNextSiblingOfChild", nodeArr, nodeObjArr);
                                if (faultStrObj != null)
                                {
                                    Object faultString = WMUtils.invokeMethodOnObject(faultStrObj, "getFirstChild");
                                    if (faultString != null)
                                        faulttext = faultString.toString();
                                }
                            }
                        }
                    }
                    WMUtils.getLogger().debug("Got fault string as:" + faulttext);
                    // With component "MyComp", a null or empty text gives "SOAP Fault:MyComp:SOAP
                    // Fault occured", while the text "Server busy" gives "SOAP Fault:Server busy".
                    if (faulttext != null)
                    {
                        if (faulttext.equals(""))
                            faultMessage = "SOAP Fault:" + component + ":" + "SOAP Fault occured";
                        else
                            faultMessage = "SOAP Fault:" + faulttext;
                    }
                    else
                    {
                        faultMessage = "SOAP Fault:" + component + ":" + "SOAP Fault occured";
                    }
                    if (faultMessage != null)
                    {
                        FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
                        FaultFeature.decorateTransactionsWithFault(data, faultMessage);
                    }

                    // The fault metric is incremented even when no fault text could be read from
                    // the node.
                    FaultFeature.incrementFaultMetric(data);
                }
            } else
            {
                WMUtils.getLogger().debug("WSClient65FaultTracer::Got response msg as null");
            }
        } catch (Exception e)
        {
            WMUtils.handleError(this.getAgent(), "ERROR_IN_FAULT_TRACER", e);
            WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData theData)
    {
        WMUtils.getLogger().debug("WSClient65FaultTracer::startTrace()");
    }

    /**
     * Trims the thrown exception's message; a null or blank message falls back to the component
     * name, so component "MyComp" gives "MyComp::Error Occured". Relies on ComponentName having
     * already been put on data.
     */
    protected String constructErrorMessage(InvocationData data)
    {
        String errorMessage = null;
        Throwable error = data.getInvocationThrownException();

        if (error != null && error.getMessage() != null)
            errorMessage = error.getMessage().trim();
        String component = (String) data.get("ComponentName");

        if (errorMessage != null)
        {
            if (errorMessage.equals(""))
                errorMessage = component + "::" + "Error Occured";
        } else
        {
            errorMessage = component + "::" + "Error Occured";
        }
        return errorMessage;
    }

    /**
     * Reads flags that ITracer_finishTrace left on the same InvocationData: errorReported avoids a
     * second error report, and hasFault decides whether to count a fault. The wall-clock start and
     * finish times bound the interval passed to the repository update.
     */
    public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
        InvocationData data = (InvocationData) elementData;
        long startTime = data.getWallClockStartTime();
        long endTime = data.getWallClockFinishTime();

        // Reports the error here only when finishTrace did not, for example when finishTrace threw
        // before reaching its error branch.
        if (data.hasInvocationThrownException() && data.get("errorReported") == null)
        {
            try
            {
                String errorMessage = constructErrorMessage(data);
                ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
                ErrorFeature.decorateTransactionsWithError(data, errorMessage);
                ErrorFeature.incrementErrorMetric(data);
            } catch (Exception e)
            {
                WMUtils.handleError(this.getAgent(), "ERROR_IN_FAULT_TRACER", e);
                WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
            }
        }
        boolean hasFault = false;
        if (data.get("hasFault") != null)
            hasFault = ((Boolean) data.get("hasFault")).booleanValue();
        if (hasFault)
        {
            try
            {
                String faultMessage = (String) data.get("faultMessage");
                if (faultMessage != null)
                {
                    FaultFeature.constructAndSendFaultSnapshotToServer(data, faultMessage, getAgent());
                    FaultFeature.decorateTransactionsWithFault(data, faultMessage);
                }

                // The metric name is the component at tracerIndex plus ":SOAP Faults Per
                // Interval"; the third argument is the message used if that name is rejected.
                AgentMetric faultMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(
                        data.getComponentNameAt(tracerIndex) + ":" + "SOAP Faults Per Interval", 8194,
                        "Invalid Names:Invalid name given for a long interval counter metric");

                IRepository newFault = BlamePointTracer.getCountQueuedRepository(true);

                // Registers the new repository only when none exists for this metric; otherwise
                // the existing one is reused, so every fault for the same component adds to one
                // counter.
                IRepository prevFault = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(faultMetric, newFault);
                IRepository faultRep = (prevFault != null) ? prevFault : newFault;
                fFaultRep.set(faultRep);

                // Applies BlamePointTracer's increaser to the shared repository over this call's
                // start-to-finish window.
                faultRep.update(BlamePointTracer.getIncreaser(), 0L, startTime, endTime);
            } catch (Exception e)
            {
                WMUtils.handleError(this.getAgent(), "ERROR_IN_FAULT_TRACER", e);
                WMUtils.getLogger().debug("Error in Fault Tracer:" + e.getMessage());
            }
        }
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
