/*
 * Marks the request data in a service pipeline as outbound by setting its outbound entry to Y,
 * first creating the request entry if the pipeline has none. All the work is in
 * ITracer_startTrace, gated by the SOAP correlation read setting. Pipeline values are read and
 * written only through WMUtils value-emulator calls, and the data factory class is loaded by name
 * through the thread's context class loader. The other tracer callbacks are empty or give fixed
 * answers.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.util.ReflectionLookupStore;
import com.dorratra.soaextension.webmethods.ClassGenerator;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * This is a wrapper class to mark the request data of the pipeline as outbound 
 *
 */
public class MarkOutboundTracer extends ASingleInstanceTracerFactoryHC {

    public MarkOutboundTracer(IAgent iAgent, 
                              AttributeListing attributeListing, 
                              ProbeIdentification probeIdentification, 
                              Object object) {
        super(iAgent, 
              attributeListing, 
              probeIdentification, 
              object);
    }

    /**
     * Fixed factory answers and empty callbacks; the marking happens only in ITracer_startTrace.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public void doOnStartTrace(int tracerUniqueId, IStackElement data, 
                               ITransactionElement transactionElement) {
    }

    public void doOnEndTrace(int tracerUniqueId, IStackElement data, 
                             ITransactionElement transactionElement) {
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {

    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {

    }

    /**
     * Returns early, without writing the END debug line, when SOAP correlation reading is off. For
     * a pipeline with no request entry, three steps run: create a new IData, put it under request,
     * then put outbound=Y into it. With an existing request entry, only the last put runs.
     */
    public void ITracer_startTrace(int nTracerUniqueId, InvocationData invocationData) {
        WMUtils.getLogger().debug("START:MarkOutboundTracer.ITracer_startTrace()");

        if (!WMUtils.correlationSOAPReadEnabled()) {
            return;
        }

        try {

            // Pipeline
            Object objIData = invocationData.getInvocationParameterAsObject(0);
            // Request data of the pipeline                
            Object objRequestIData = WMUtils.invokeGetOnValuesEmulator(new Object[] { objIData, 
                                                                                      "request" });
            // A missing request entry gets a new IData from IDataFactory.create, looked up by
            // reflection with no parameter types and invoked with the class object as the
            // receiver. It is put into the pipeline before the marking, so the mark can be reached
            // from the pipeline.
            if (objRequestIData == null) {
                Class clsIDataFactory = ClassGenerator.getInstance().getClassInstanceForClassLoader("com.wm.data.IDataFactory", 
                                                                                                    Thread.currentThread().getContextClassLoader());
                Object objIDataFactory = clsIDataFactory;
                objRequestIData = ReflectionLookupStore.lookupMethodOnClass(clsIDataFactory, 
                                                                            "create", new String[0], true, 
                                                                            getModuleFeedback()).invoke(objIDataFactory);
                WMUtils.invokePutOnValuesEmulator(new String[] { "com.wm.data.IData", 
                                                                 "java.lang.String", 
                                                                 "java.lang.Object" }, 
                                                  new Object[] { objIData, 
                                                                 "request", 
                                                                 objRequestIData });
            }

            // The type name array matches the three arguments: the IData, the String key and the
            // Object value.
            WMUtils.invokePutOnValuesEmulator(new String[] { "com.wm.data.IData", 
                                                             "java.lang.String", "java.lang.Object" }, 
                                              new Object[] { objRequestIData, 
                                                             "outbound", "Y" });
        } catch (Exception e) {
            // Failures are logged only at debug level, and the END line is still written
            // afterwards.
            WMUtils.getLogger().debug(e);
        }
        WMUtils.getLogger().debug("END:MarkOutboundTracer.ITracer_startTrace()");
    }
}
