/*
 * Reads correlation ids from the SOAP header entries of a SOAP request data object after the
 * probed call returns. The work happens in ITracer_finishTrace because it needs the call's return
 * value. It acts only when SOAP correlation reading is enabled and parameter 1 equals
 * soapRequestData. Each header entry is asked by reflection for its CorID attribute, and every
 * non-null value is passed to a new CorrelationId. ITracer_startTrace and the doOn callbacks are
 * empty, and the factory reports kNone and is never shut off.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This is a wrapper class that reads the correlation id from the SOAP header entries of inbound SOAP RPC request data. 
 *
 */
public class SOAPRpcRequestDataInboundTracer extends ASingleInstanceTracerFactoryHC {

    private static final String COR_HEADER_NAME = "WSCorIDSOAPHeader";

    public SOAPRpcRequestDataInboundTracer(IAgent iAgent, 
                                           AttributeListing attributeListing, 
                                           ProbeIdentification probeIdentification, 
                                           Object object) {
        super(iAgent, 
              attributeListing, 
              probeIdentification, 
              object);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * Nothing to do here: the data read in ITracer_finishTrace is the call's return value, which
     * exists only after the call.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

    }

    public void doOnStartTrace(int tracerUniqueId, IStackElement data, 
                               ITransactionElement transactionElement) {
    }

    public void doOnEndTrace(int tracerUniqueId, IStackElement data, 
                             ITransactionElement transactionElement) {
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {

    }

    /**
     * The steps run in order: setting check, parameter check, header entries, then an attribute
     * read for each entry. For example, with two header entries that both carry CorID, two
     * CorrelationId objects are created in list order, because the loop does not stop at the first
     * match.
     */
    public void ITracer_finishTrace(int nTracerUniqueId, InvocationData invocationData) {
        try {

            if (!WMUtils.correlationSOAPReadEnabled()) {
                return;
            }

            Object objRequestMessage = invocationData.getInvocationParameterAsObject(1);

            // Parameter 1 is compared as a key name, so only calls fetching soapRequestData are
            // inspected. The null check keeps a null parameter out of the comparison.
            if (objRequestMessage != null && objRequestMessage.equals("soapRequestData")) {

                // The returned object is asked by reflection for getHeaderEntries; a null return
                // skips everything.
                Object objSoapRequestData = invocationData.getInvocationReturnValueAsObject();
                Object objHeaderEntries = (objSoapRequestData == null) ? null : 
                                          ReflectionUtils.invokeMethodOnObject(objSoapRequestData, 
                                                                               "getHeaderEntries", 
                                                                               new Class[] {  }, 
                                                                               new Object[] {  });
                if (objHeaderEntries != null) {
                    // The entries must be a Vector, otherwise the cast throws and the catch logs
                    // it. The loop runs over an ArrayList copy, so later changes to the Vector do
                    // not affect this iteration.
                    List lstNodes = new ArrayList((Vector)objHeaderEntries);
                    for (Iterator iterator = lstNodes.iterator(); 
                         iterator.hasNext(); ) {
                        Object objHeaderElement = iterator.next();
                        // Node name and namespace are only logged at debug level, to help identify
                        // the header element; they play no part in the match.
                        Object nodeName = (objHeaderElement == null) ? null : 
                                          ReflectionUtils.invokeMethodOnObject(objHeaderElement, 
                                                                               "getNodeName", 
                                                                               new Class[] {  }, 
                                                                               new Object[] {  });
                        Object nodeNS = (objHeaderElement == null) ? null : 
                                        ReflectionUtils.invokeMethodOnObject(objHeaderElement, 
                                                                             "getNamespaceURI", 
                                                                             new Class[] {  }, 
                                                                             new Object[] {  });

                        WMUtils.getLogger().debug("nodeName:" + nodeName);
                        WMUtils.getLogger().debug("nodeNS:" + nodeNS);

                        // A null entry gives null through each guard, including here, so it
                        // registers nothing.
                        Object corId = (objHeaderElement == null) ? null : 
                                       ReflectionUtils.invokeMethodOnObject(objHeaderElement, 
                                                                            "getAttribute", 
                                                                            new Class[] { String.class }, 
                                                                            new Object[] { "CorID" });

                        WMUtils.getLogger().debug("corId:" + corId);
                        if (corId != null) {
                            String strCorId = corId.toString();
                            new CorrelationId(strCorId, 
                                              true);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Failures are logged, the message as an error and the full exception at debug level,
            // and are not rethrown out of the finish callback.
            WMUtils.getLogger().error(e.getMessage());
            WMUtils.getLogger().debug(e);
        }
    }
}
