/*
 * Reads an inbound correlation id from the HTTP request header of handler calls and passes it to a
 * new CorrelationId. All the work happens in ITracer_startTrace, gated by the HTTP read setting
 * from WMUtils and, for _process calls, by ServiceFilter on the invoked service. The header is
 * reached by reflection, through getRequestHeader and then getFieldValue on the protocol state.
 * The finish and doOn callbacks are empty, and the factory reports kNone as its reentrancy level
 * and is never shut off.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * This is a wrapper class that reads the incoming correlation id from the HTTP request header of inbound requests. 
 *
 */
public class InvokeHandlerTracer extends FrontendTracer {

    public InvokeHandlerTracer(IAgent iAgent, 
                               AttributeListing attributeListing, 
                               ProbeIdentification probeIdentification, 
                               Object object) {
        super(iAgent, 
              attributeListing, 
              probeIdentification, 
              object);
    }

    /**
     * Any method other than _process passes the class test and skips the service filter, while
     * _process is handled only on HTTPInvokeHandler. For example, _process on HTTPSOAPHandler
     * fails the test and reads nothing.
     */
    public void ITracer_startTrace(int nTracerUniqueId, InvocationData invocationData) {
        Object protocolState = null;
        try {
            // Return if the correlation for HTTP is not enabled
            if (!WMUtils.correlationHTTPReadEnabled()) {
                WMUtils.getLogger().debug("correlationHTTPReadEnabled is false.");
                return;
            }

            String strProbeMethodName = invocationData.getProbeInformation().
                                                       getProbeIdentification().
                                                           getProbeMethodName();

            String strClassname = invocationData.getProbeInformation().
                                                 getProbeIdentification().
                                                     getProbeClassName();
            // Not interesting if the method is "_process" 
            // but the class is not the invoke handler
            if (!strProbeMethodName.equals("_process") || strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler")) {
                // Get the service name and skip the request if the service is not interesting
                if (strProbeMethodName.equals("_process")) {
                    // Service Name

                    Object objNSName = invocationData.getInvocationParameterAsObject(2);
                    // A null service name does not stop the read, because the filter is checked
                    // only for a non-null name. InvokeFrontendTracer differs here, passing null on
                    // to ServiceFilter.
                    Object strServiceName = (objNSName == null) ? null : 
                                            ReflectionUtils.invokeMethodOnObject(objNSName, 
                                                                                 "getValue", 
                                                                                 KConstants.EMPTY_CLASS_ARRAY, 
                                                                                 KConstants.EMPTY_OBJECT_ARRAY);
                    // if the pipeline service is not interesting  simply return                
                    if (strServiceName != null && 
                        !ServiceFilter.isServiceInteresting(strServiceName.toString(), 
                                                            null)) {
                        return;
                    }
                }

                // ProtocolState
                protocolState = invocationData.getInvocationParameterAsObject(0);
                // Parameter 0 is taken as the protocol state for every accepted call, including
                // non-_process methods. Its request header is read and then asked for the CorID
                // field.
                Object objRequestHeader = ReflectionUtils.invokeMethodOnObject(protocolState, 
                                                                               "getRequestHeader", 
                                                                               KConstants.EMPTY_CLASS_ARRAY, 
                                                                               KConstants.EMPTY_OBJECT_ARRAY);
                Object objCorrelationId = ReflectionUtils.invokeMethodOnObject(objRequestHeader, 
                                                                               "getFieldValue", 
                                                                               new Class[] { String.class }, 
                                                                               new Object[] { "CorID" });
                // A missing header field gives null, and nothing is registered. A present one is
                // turned into a string and passed with true to the CorrelationId constructor; the
                // new object is not stored here.
                if (objCorrelationId != null) {
                    String strIncomingCorrelationId = objCorrelationId.toString();
                    new CorrelationId(strIncomingCorrelationId, 
                                      true);
                }
            }

        } catch (NoSuchMethodException e) {
            // Ignore if method is not supported do not throw exception
            WMUtils.getLogger().debug("Unable to extract the Inbound Correlation due to some incompatibilities:" + 
                                      e.getMessage());
            // NoSuchMethodException means the protocol state or header lacks the expected
            // reflective methods. It is logged only at debug level, unlike other failures.
            return;
        } catch (Exception e) {
            // Other failures log the message as an error and the full exception at debug level,
            // and are not rethrown.
            WMUtils.getLogger().error(e.getMessage());
            WMUtils.getLogger().debug(e);
        }
    }

    /**
     * Fixed answers: kNone here, and never shut off below. The callbacks and the finish that
     * follow have empty bodies, since all the work is done in ITracer_startTrace.
     */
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


    /**
     * ITracer_startTrace does not call the superclass start, so there is no matching finish work.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

    }

}
