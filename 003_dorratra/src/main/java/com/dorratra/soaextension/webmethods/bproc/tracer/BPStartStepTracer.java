/*
 * Picks up a correlation id from the process event passed to a probed step and registers the step
 * with the component tracer. On entry, invocation parameter 4 is told apart by class name: a
 * transition event's pipe, a published document's envelope and properties, or a business
 * document's attributes are searched for "CorID", and a found id is handed to a new CorrelationId.
 * A business document without one gets the current outgoing id written into its attributes. The
 * component named by formatParameterizedResource is added at the end of entry and removed on exit,
 * so both calls must yield the same name.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class BPStartStepTracer extends ASingleInstanceTracerFactory
{

    /**
     * These reflected methods are static, shared by all instances and threads, and resolved once
     * from the runtime class of the first event seen; later events reuse them without another
     * lookup.
     */
    private static Method mthTransitionEvent=null;
    private static Method mthTransitionEventPipe=null;
    private static Method mthBizDocEvent=null;
    private static Method mthGetEventAttributeData=null;
    

    public BPStartStepTracer(IAgent agent, AttributeListing parms,
            ProbeIdentification id, Object sampleTracedObject)
    {
        super(agent, parms, id, sampleTracedObject);
    }

    /**
     * Removes the component even when startTrace returned early on a null event and never added
     * it.
     */
    public void ITracer_finishTrace(int index, InvocationData data)
    {
        // get the component name
        String component = formatParameterizedResource(data);
        // remove the component name from the appstate tracing
        getComponentTracer().removeComponent(component);
    }

    public void ITracer_startTrace(int index, InvocationData data)
    {
        try
        {
            String clsEvent="";
            // Extract the event from the parameter
            Object objEvent = data.getInvocationParameterAsObject(4);

            // A null event returns before the component is added, unlike a failure below, which is
            // caught and still reaches addComponent.
            if(objEvent == null)
            {
                return;
            }
            clsEvent = objEvent.getClass().getName();
            
            Object objPublishedDocEvent = null;
            Object objTransitionEvent = null;
            Object objBizDocEvent = null;

            Object objCorIdFound = null;

            // Event kinds are matched by exact class name, so a subclass of any of these event
            // classes falls through all three branches.
            if(clsEvent.equals("com.wm.app.prt.event.TransitionEvent"))
            {
                // Invoke as the method to get the transition event object
                if(mthTransitionEvent==null) {
                    mthTransitionEvent = objEvent.getClass().getMethod("asTransitionEvent");
                }
                objTransitionEvent = mthTransitionEvent.invoke(objEvent);

                if(objTransitionEvent != null)
                {
                    // Invoke getPipe method of transition event to return the Pipe Object
                    if(mthTransitionEventPipe==null) {
                        mthTransitionEventPipe = objTransitionEvent.getClass().getMethod("getPipe");
                    }
                    Object objPipe = mthTransitionEventPipe.invoke(objTransitionEvent);

                    if(objPipe != null)
                    {
                        // Extract the CorID from Pipe Object
                        objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objPipe, "CorID"});
                        // CorID is looked up in the pipe first and then in its "Pipeline". A
                        // CorID found in either is applied and stored under "objCorId".
                        if(objCorIdFound == null)
                        {
                            // Extract the Pipeline from Pipe Object
                            Object objPipeline = WMUtils.invokeGetOnValuesEmulator(new Object[] {objPipe, "Pipeline"});

                            if(objPipeline != null)
                            {
                                objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objPipeline, "CorID"});

                                if(objCorIdFound != null)
                                {
                                    // The new CorrelationId is not kept; only what its constructor
                                    // does with the id takes effect.
                                    new CorrelationId(objCorIdFound.toString(), true);

                                    // Only this branch stores the id under "objCorId"; the
                                    // transition and published-document branches set
                                    // "corid-from-idata" to "N", the business-document branch does
                                    // not.
                                    BPCache.put("objCorId", objCorIdFound.toString());
                                    BPCache.put("corid-from-idata", "N");
                                }
                            }
                        }
                        else
                        {
                            new CorrelationId(objCorIdFound.toString(), true);

                            BPCache.put("objCorId", objCorIdFound.toString());
                            BPCache.put("corid-from-idata", "N");
                        }
                    }
                }
            }
            else if(clsEvent.equals("com.wm.app.prt.event.PublishedDocEvent"))
            {
                // Extract the PublishedDocEvent object
                objPublishedDocEvent = objEvent.getClass().getMethod("asPublishedDocEvent").invoke(objEvent);
                // Unlike the other two event kinds, asPublishedDocEvent and getContent are looked
                // up anew on every call rather than cached.
                if(objPublishedDocEvent != null)
                {
                    // Extract the content from publish document event
                    Object objContent = objPublishedDocEvent.getClass().getMethod("getContent").invoke(objPublishedDocEvent);
                    if(objContent != null)
                    {
                        // Extract the env from content object (IData) and get the corid from it
                        Object objEnv = WMUtils.invokeGetOnValuesEmulator(new Object[] {objContent, "_env"});
                        if(objEnv != null)
                        {
                            objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objEnv, "CorID"});
                            if(objCorIdFound != null)
                            {
                                new CorrelationId(objCorIdFound.toString(), true);
                                BPCache.put("corid-from-idata", "N");
                            }
                        }

                        // Extract the properties from content object (IData) and get the corid from it
                        Object objProperties = WMUtils.invokeGetOnValuesEmulator(new Object[] {objContent, "properties"});
                        // Properties are read after the envelope, so when both hold a CorID,
                        // CorrelationId is built twice and the properties value is applied last.
                        if(objProperties != null)
                        {
                            objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objProperties, "CorID"});
                            if(objCorIdFound != null)
                            {
                                new CorrelationId(objCorIdFound.toString(), true);

                                BPCache.put("corid-from-idata", "N");
                            }
                        }
                    }
                }
            }
            else if(objEvent != null && clsEvent.equals("com.wm.app.prt.event.BizDocEvent"))
            {
                // Invoke as the method to get the BizDocEvent event object
                if(mthBizDocEvent==null) {
                    mthBizDocEvent = objEvent.getClass().getMethod("asBizDocEvent");
                }
                objBizDocEvent = mthBizDocEvent.invoke(objEvent);

                if(objBizDocEvent != null)
                {
                    if(mthGetEventAttributeData==null)
                    {
                        // getDeclaredMethod finds getAttribs only when it is declared on the
                        // event's own runtime class, not when it is inherited.
                        mthGetEventAttributeData = objBizDocEvent.getClass().getDeclaredMethod("getAttribs");
                    }

                    Object objEventAttribueData = mthGetEventAttributeData.invoke(objBizDocEvent);

                    Object objCorId = WMUtils.invokeGetOnValuesEmulator(new Object[] {objEventAttribueData, "CorID"});
                    // With no CorID in the attributes, the current outgoing correlation id,
                    // stripped for a header, is put into them under "CorID"; otherwise the
                    // document's own id is handed to CorrelationId.
                    if(objCorId == null)
                    {
                        String cacheCorrelationId=new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
                        WMUtils.invokePutOnValuesEmulator(new Class[] { WMUtils.getIDataClass(), String.class, Object.class }, new Object[] { objEventAttribueData, "CorID", cacheCorrelationId });
                    }
                    else
                    {
                        new CorrelationId(objCorId.toString(), true);
                    }
                }
            }
        }
        catch(Exception e1)
        {
            // Failures in any branch are logged here without rethrowing, and the component is
            // still added below.
            WMUtils.getLogger().error(e1.getMessage());
            WMUtils.getLogger().debug(e1);
        }

        // get the component name
        String component = formatParameterizedResource(data);
        // Add the component to the appstate tracing.
        getComponentTracer().addComponent(component);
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
