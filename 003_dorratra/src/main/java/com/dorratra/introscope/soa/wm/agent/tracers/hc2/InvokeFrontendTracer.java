/*
 * Starts the superclass HTTP servlet frontend trace only for _process calls on two handlers: on
 * HTTPInvokeHandler when the invoked service passes ServiceFilter, and on HTTPSOAPHandler with no
 * service check. ITracer_startTrace stores an IS_INTERESTING flag and an HTTPStateServletHelper in
 * the InvocationData, and the later calls read them back. getHttpServletRequestHelper returns the
 * stored helper, and ITracer_finishTrace ends the superclass trace only when the flag is true.
 * getHttpRequestObject picks the same HTTPState parameter that startTrace wraps.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.soaextension.webmethods.webservices.tracer.hc2.http.HTTPStateServletHelper;
import com.dorratra.util.properties.AttributeListing;

/**
 * This is a wrapper class that starts the HTTP servlet frontend trace for interesting invoke and SOAP handler requests. 
 *
 */
public class InvokeFrontendTracer extends HttpServletTracer {

    /** Invocation data keys */
    public static final String IS_INTERESTING = "isInteresting";
    /**
     * Keys under which ITracer_startTrace keeps per-call state in InvocationData: IS_INTERESTING
     * holds a Boolean and HELPER holds the servlet request helper.
     */
    public static final String HELPER = "Helper";

    IAgent fAgent;

    public InvokeFrontendTracer(IAgent iAgent, 
                                AttributeListing attributeListing,
                                ProbeIdentification probeIdentification, 
                                Object tracedObject) {
        super(iAgent, 
              attributeListing, 
              probeIdentification, 
              tracedObject);
        fAgent = iAgent;
    }

    /**
     * Only _process on one of the two handler classes starts a trace; any other call stores just
     * the FALSE flag. For example, a call of doGet on HTTPInvokeHandler passes the outer test but
     * matches neither inner branch. Exceptions are logged and swallowed, so none propagate out of
     * this method.
     */
    public void ITracer_startTrace(int nTracerUniqueId, InvocationData invocationData) {
        try {
            String strProbeMethodName = invocationData.getProbeInformation().
                                                       getProbeIdentification().
                                                           getProbeMethodName();

            String strClassname = invocationData.getProbeInformation().
                                                 getProbeIdentification().
                                                     getProbeClassName();
            // Setting the flag before any branch means ITracer_finishTrace finds a value for every
            // call that gets this far.
            invocationData.put(IS_INTERESTING, Boolean.FALSE);
            // Not interesting if the method is "_process" 
            // but the class is neither of the expected handlers
            if (!strProbeMethodName.equals("_process") || 
                    (strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler") || 
                     strClassname.equals("com.wm.app.b2b.server.HTTPSOAPHandler"))) {
                // Interesting Transaction Execution
                if (strClassname.equals("com.wm.app.b2b.server.HTTPInvokeHandler") && 
                    strProbeMethodName.equals("_process")) {
                    // Service Name
                    Object objNSName = invocationData.getInvocationParameterAsObject(2);
                    // Parameter 2 is read as the namespace name, and its getValue result, called
                    // by reflection, is the service name. The name stays null when the parameter
                    // is null, and null is passed to ServiceFilter as is.
                    Object strServiceName = (objNSName == null) ? null : 
                                            ReflectionUtils.invokeMethodOnObject(objNSName, 
                                                                                 "getValue", 
                                                                                 KConstants.EMPTY_CLASS_ARRAY, 
                                                                                 KConstants.EMPTY_OBJECT_ARRAY);
                    // if the pipeline service is interesting proceed                
                    if (ServiceFilter.isServiceInteresting((String)strServiceName, 
                                                           null)) {
                        // The flag and the helper are stored before the super call, so any lookup
                        // through getHttpServletRequestHelper during the superclass trace already
                        // finds the helper.
                        invocationData.put(IS_INTERESTING, Boolean.TRUE);
                        // Get the HTTPState Object
                        Object httpState = invocationData.getInvocationParameterAsObject(0);
                        // set the Helper to help in header extraction
                        invocationData.put(HELPER, 
                                           new HTTPStateServletHelper(httpState, null));
                        // Call the HTTP Servlet frontend to start the trace        
                        super.ITracer_startTrace(nTracerUniqueId, 
                                                 invocationData);
                    } else {
                        // An explicit FALSE for a filtered-out service, so ITracer_finishTrace
                        // skips the superclass finish.
                        invocationData.put(IS_INTERESTING, Boolean.FALSE);
                    }
                
                } else if (strClassname.equals("com.wm.app.b2b.server.HTTPSOAPHandler") && strProbeMethodName.equals("_process")) {
                    // SOAP handler requests are traced without a service filter check, and their
                    // HTTPState sits at parameter 1 rather than 0.
                    invocationData.put(IS_INTERESTING, Boolean.TRUE);
                    // Get the HTTPState Object
                    Object httpState = invocationData.getInvocationParameterAsObject(1);
                    // set the Helper to help in header extraction
                    invocationData.put(HELPER, 
                                       new HTTPStateServletHelper(httpState, 
                                                                  null));
                    // Call the HTTP Servlet frontend to start the trace        
                    super.ITracer_startTrace(nTracerUniqueId, 
                                             invocationData);
                }
            }
        } catch (Exception e) {
            // Failures in name lookup, filtering or the superclass start are logged as errors and
            // not rethrown.
            WMUtils.getLogger().error(e);
        }
    }

    /**
     * Ignores the agent and request arguments and returns the HTTPStateServletHelper that
     * ITracer_startTrace stored. It returns null for calls that never reached a branch that stores
     * one.
     */
    protected IServletRequestHelper getHttpServletRequestHelper(InvocationData invocationData, 
                                                                IAgent iAgent, 
                                                                Object httpServletRequestObject) {
        return (IServletRequestHelper)invocationData.get(HELPER);
    }

    /**
     * Pairs with ITracer_startTrace: the superclass finish runs only for calls whose start stored
     * TRUE. Unboxing needs the flag to be present, which startTrace ensures once it has read the
     * probe names.
     */
    public void ITracer_finishTrace(int nTracerUniqueId, InvocationData invocationData) {
        if ((Boolean)invocationData.get(IS_INTERESTING)) {
            // Interesting Transaction Execution
            super.ITracer_finishTrace(nTracerUniqueId, 
                                      invocationData);
        }
    }

    /**
     * Uses the same index choice as ITracer_startTrace, so the request object and the helper refer
     * to the same HTTPState.
     */
    protected Object getHttpRequestObject(InvocationData ptiInvocationData) {
        // The HTTP state the helper works on: parameter 1 of the SOAP handler, parameter 0 otherwise.
        return ptiInvocationData.getInvocationParameterAsObject(ptiInvocationData.getProbeInformation().getProbeIdentification()
                .getProbeClassName().equals("com.wm.app.b2b.server.HTTPSOAPHandler") ? 1 : 0);
    }

}
