/*
 * Reads the correlation id carried in the SOAP header entries of inbound SOAP requests and
 * registers the first one found by creating a CorrelationId. All the work is in
 * ITracer_startTrace. First the probe class decides which parameter holds the inbound flag, then
 * the SOAP correlation read setting is checked. Then parameter 0 is asked for soapRequestData, and
 * its header entries are scanned by reflection. The finish and doOn callbacks are empty, and the
 * factory reports kNone and is never shut off.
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
 * This is a wrapper class that reads the first correlation id found in the SOAP header entries of inbound SOAP requests. 
 */
public class SoapRequestDataInboundTracer extends ASingleInstanceTracerFactoryHC {


    public SoapRequestDataInboundTracer(IAgent iAgent, 
                                        AttributeListing attributeListing, 
                                        ProbeIdentification probeIdentification, 
                                        Object object) {
        super(iAgent, 
              attributeListing, 
              probeIdentification, 
              object);
    }

    /**
     * Every early return skips the END debug line, which is written only after a full pass or a
     * caught failure.
     */
    public void ITracer_startTrace(int nTracerUniqueId, InvocationData invocationData) {
        WMUtils.getLogger().debug("START:SoapRequestDataTracer.ITracer_startTrace()");

        try {
            // check for inbound messages only


            boolean inbound = false;

            // Class names are compared without regard to case. HTTPWebServicesHandler carries the
            // flag at parameter 8 and WebServicesProcessImpl at parameter 1, while any other probe
            // class leaves inbound false and returns. For example, a WebServicesProcessImpl call
            // with parameter 1 set to FALSE returns before any header is read.
            if (invocationData.getProbeInformation().
                               getProbeIdentification().
                                   getProbeClassName().
                                       equalsIgnoreCase("com.wm.app.b2b.server.HTTPWebServicesHandler")) {
                // The inbound flag is passed as a method parameter
                inbound = (Boolean)invocationData.getInvocationParameterAsObject(8);
            } else if (invocationData.getProbeInformation().
                                      getProbeIdentification().
                                          getProbeClassName().
                                              equalsIgnoreCase("com.wm.app.b2b.server.WebServicesProcessImpl")) {
                // The inbound flag is passed as a method parameter
                inbound = (Boolean)invocationData.getInvocationParameterAsObject(1);
            }

            if (!inbound) {
                return;
            }

            // The inbound check runs first, so outbound calls return without the setting being
            // checked.
            if (!WMUtils.correlationSOAPReadEnabled()) {
                return;
            }

            // Parameter 0 is read as a values object and asked by reflection for its
            // soapRequestData entry; a null at either step leaves no header entries to scan.
            Object objValues = invocationData.getInvocationParameterAsObject(0);
            Object objSoapRequestData = (objValues == null) ? null : 
                                        ReflectionUtils.invokeMethodOnObject(objValues, 
                                                                             "get", 
                                                                             new Class[] { String.class }, 
                                                                             new Object[] { "soapRequestData" });
            Object objHeaderEntries = (objSoapRequestData == null) ? null : 
                                      ReflectionUtils.invokeMethodOnObject(objSoapRequestData, 
                                                                           "getHeaderEntries", 
                                                                           new Class[] {  }, 
                                                                           new Object[] {  });
            if (objHeaderEntries != null) {
                // The entries must be a Vector, or the cast throws into the catch. Iterating an
                // ArrayList copy keeps the loop independent of later changes to the Vector.
                List lstNodes = new ArrayList((Vector)objHeaderEntries);
                for (Iterator iterator = lstNodes.iterator(); 
                     iterator.hasNext(); ) {
                    Object objHeaderElement = iterator.next();
                    // Each entry is asked by reflection for its CorID attribute.
                    Object corId = ReflectionUtils.invokeMethodOnObject(objHeaderElement, 
                                                                        "getAttribute", 
                                                                        new Class[] { String.class }, 
                                                                        new Object[] { "CorID" });

                    WMUtils.getLogger().debug("corId:" + corId);
                    if (corId != null) {
                        String strCorId = corId.toString();
                        new CorrelationId(strCorId, 
                                          true);
                        // Stops at the first non-null CorID, so later entries are ignored. With
                        // entry A lacking CorID and entries B and C both carrying one, only B's
                        // value is registered.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Failures are logged, the message as an error and the full exception at debug level,
            // and are not rethrown.
            WMUtils.getLogger().error(e.getMessage());
            WMUtils.getLogger().debug(e);
        }
        WMUtils.getLogger().debug("END:SoapRequestDataTracer.ITracer_startTrace()");
    }

    /**
     * ITracer_startTrace does not start a superclass trace, so there is nothing to finish.
     */
    public void ITracer_finishTrace(int nTracerUniqueId, InvocationData invocationData) {

    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void doOnStartTrace(int tracerUniqueId, IStackElement data, 
                               ITransactionElement transactionElement) {
    }


    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
    }

    public void doOnEndTrace(int tracerUniqueId, IStackElement data, 
                             ITransactionElement transactionElement) {
    }

}
