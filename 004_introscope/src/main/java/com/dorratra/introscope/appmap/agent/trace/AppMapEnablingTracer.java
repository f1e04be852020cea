/*
 * A probe tracer factory that serves itself as the tracer for every call. On start it formats a
 * component name, pushes it onto the blame stack through the component tracer, writes this agent's
 * host, process and agent names to the shared cross-process cache, and, when metrics are enabled,
 * pushes a metric-name map. On finish it removes the component and pops the metrics. Progress for
 * each call is kept as bit flags in the InvocationData at the tracer's index, so the finally block
 * in finishTrace can undo only what the normal path left undone. Tracing runs only when
 * construction succeeded, a stack type resolves from the nodeLevel and ownerType parameters, and
 * AppMapService reports it has started and is enabled.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * ITracerFactory_allocateTracer returns this, so one instance handles all invocations. For that
 * reason, what a single call has done is stored in InvocationData rather than in fields.
 */
public class AppMapEnablingTracer extends ABundledTracerFactory implements ITracer,
   IMetricNameFormatListener, IOSGiClassPlugin
{
   private static final String kName = "AppMapEnablingTracer";
   private static final Module kModule = new Module (kName);
   private static final String kBoundaryType = "boundaryType";

   /**
    * These are bit flags combined with OR. For example, start with metrics gives 0|1 = 1, removal
    * gives 1|2 = 3, and the metrics pop gives 3 & ~1 = 2.
    */
   private static final int kNoOperationsPerformed = 0;
   private static final int kAddedMetrics = 1;
   private static final int kRemovedComponent = 2;

   private boolean fTracingEnabled;
   private String fStackTypeHierarchyLevelString;
   private String fStackTypeOwnerTypeString;
   /**
    * Starts true, so an instance built with the no-argument constructor stays shut off.
    */
   private boolean fShutoff = true;
   private String fNodeType;
   private IAppMapDecisionSupportBean fOracle;
   private boolean fIsTraceEnabled = false;
   private IModuleFeedbackChannel fFeedback;
   /**
    * Final, so every constructor path assigns it exactly once, including the failed-initialization
    * branch.
    */
   private final boolean fIsBackend;

   private static final String kBoundaryTypeBackend = "Backend";

   private static final String kNoUrlFormatterResult = "None";

   private static final String kUrlFormatPlaceholder = "{url}";

   public AppMapEnablingTracer ()
   {
      fIsBackend = false;
   }

   public AppMapEnablingTracer (IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentifier,
         Object sampleTracedObject)
   {
      super (agent, parameters, probeIdentifier, sampleTracedObject);
      // Any Throwable during lookup of feedback or the oracle leaves the tracer shut off instead
      // of failing probe construction.
      try
      {
         fFeedback = agent.IAgent_getModuleFeedback ();
         fOracle = AppMapService.getOracleInstance ();
         fShutoff = false;
      }
      catch (Throwable t)
      {
         // Reporting is wrapped in its own try because the agent's feedback channel may be what
         // failed, and an error here must not escape the constructor.
         try
         {
            getAgent ().IAgent_getModuleFeedback ().warn (kModule, "Tracer failed initialization");
            getAgent ().IAgent_getModuleFeedback ().verbose (kModule, "Tracer failed initialization", t);
         }
         catch (Throwable e)
         {
         }
         fShutoff = true;
      }

      if (!fShutoff)
      {
         fNodeType = getParameter ("nodeType");

         String boundaryType = getParameter (kBoundaryType);

         // Backend mode changes startTrace: it skips the intermediate-nodes check and does not
         // push a component equal to the one last pushed for this stack type.
         if (boundaryType != null && boundaryType.equals (kBoundaryTypeBackend))
         {
            fIsBackend = true;
         }
         else
         {
            fIsBackend = false;
         }

         // A missing or invalid nodeLevel/ownerType pair also shuts the tracer off; getStackType
         // logs a warning in that case.
         fShutoff |= (getStackType () == null);
      }
      else
      {
         fIsBackend = false;
      }
   }
   
   public ITracer ITracerFactory_allocateTracer (int id, InvocationData data)
   {
      return this;
   }
   
   public final void ITracerFactory_releaseTracer (int id, ITracer tracer)
   {
   }
  
   public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
   {
      return ReentrancyLevel.kNone;
   }

   /**
    * Returns false only when construction succeeded and AppMapService has both started and is
    * enabled, so tracing can switch on and off at run time without rebuilding the tracer.
    */
   public boolean ITracerFactory_isShutoff ()
   {
      if ((!fShutoff) && AppMapService.hasStarted () && AppMapService.isAppMapEnabled ())
      {
         return false;
      }
      else
      {
         return true;
      }
   }

   /**
    * A null component name means startTrace returned early or skipped the push, so there is
    * nothing to undo for this call.
    */
   public void ITracer_finishTrace (int perTracerIndex, InvocationData data)
   {
      String component = data.getComponentNameAt (perTracerIndex);
      if (component != null)
      {
         try
         {
            IStackType myType = getStackType ();

            IBlameStack stack = data.getStack (getComponentTracer (), true);
            // The DatabaseCallback lets the component tracer attach a database connection
            // parameter while the component is removed.
            getComponentTracer ().removeMapComponent (stack, myType, component, new DatabaseCallback (data));

            // The removal is recorded before the metrics step so the finally block will not pop
            // the component a second time.
            data.setAppMapTransactionalStateAt  (data.getAppMapTransactionalStateAt (perTracerIndex)| kRemovedComponent, perTracerIndex);

            if (AppMapService.areMetricsEnabled ())
            {
               if (fIsTraceEnabled)
               {
                  fFeedback.trace (kModule, "popping metrics for " + component);
               }

               popMetricNamesMap (myType);
               // Clearing the kAddedMetrics bit after the pop stops the finally block from popping
               // the metric map twice.
               data.setAppMapTransactionalStateAt  (data.getAppMapTransactionalStateAt (perTracerIndex) & (~kAddedMetrics), perTracerIndex);
            }
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         finally
         {
            // Reads which steps completed. If removeMapComponent threw, bit 2 is unset and
            // popMapComponent is used instead. If bit 1 is still set, the metric map is popped,
            // with any error other than ThreadDeath ignored so cleanup continues.
            int transactionState = data.getAppMapTransactionalStateAt (perTracerIndex);
            if (component != null || transactionState != kNoOperationsPerformed)
            {
               boolean needToCleanMetrics = ((transactionState & kAddedMetrics) == kAddedMetrics);
               boolean needToCleanComponent = component != null && (transactionState & kRemovedComponent) != kRemovedComponent;

               //at least one thing has not been cleaned up.
               if (needToCleanMetrics || needToCleanComponent)
               {
                  IStackType myType = getStackType ();

                  if (needToCleanMetrics)
                  {
                     try
                     {
                        popMetricNamesMap (myType);
                     }
                     catch (ThreadDeath td)
                     {
                        throw td;
                     }
                     catch (Throwable t)
                     {
                     }
                  }

                  if (needToCleanComponent)
                  {
                     IBlameStack stack = data.getStack (getComponentTracer (), true);
                     getComponentTracer ().popMapComponent (stack, myType, component);
                  }
               }
            }
         }
      }
   }

   public void ITracer_startTrace (int perTracerIndex, InvocationData data)
   {
      // Resets the slot first so finishTrace sees only what this call has done, even when this
      // call returns early.
      data.setAppMapTransactionalStateAt  (kNoOperationsPerformed, perTracerIndex);
      fTracingEnabled = !ITracerFactory_isShutoff ();

      if (!fTracingEnabled)
      {
         return;
      }

      IBlameStack stack = data.getStack (getComponentTracer (), true);
      // Returning here leaves no component name in the data, so finishTrace does nothing for this
      // call.
      if (getComponentTracer ().getSamplingSkipFlag (stack))
         return;
      
      if (!fIsBackend)
      {
         // A non-backend tracer proceeds only if intermediate nodes are enabled or the invocation
         // already carries an "AppMap.NewName" entry.
         if ((AppMapService.isIntermediateNodesEnabled () == false) && (data.get ("AppMap.NewName") == null))
         {
            return;
         }
      }

      fIsTraceEnabled = getAgent ().IAgent_getModuleFeedback ().isTraceEnabled (kModule);

      IStackType myType = getStackType ();

      String component = getMapComponent (data);
      // In backend mode, a component identical to the last one pushed for this stack type is not
      // pushed again, so nested calls to the same backend give one node. Its name is not stored,
      // so finishTrace skips it as well.
      if (fIsBackend && getComponentTracer ().peekLastMapComponentWasMe (stack, myType, component))
      {
         if (fIsTraceEnabled)
         {
            fFeedback.trace (kModule, "MapEnablingTracer(" + getStackTypeOwnerTypeString () + "): skipping component " + component);
         }
      }
      else
      {
         String[] triplet = getAgent ().IAgent_getHostProcessAgentTriplet ();

         // The triplet must hold host, process and agent in that order. Any other length only
         // produces a trace message, and no caller identity is written.
         if (triplet.length != 3)
         {
            if (fIsTraceEnabled)
            {
               fFeedback.trace (kModule, "MapEnablingTracer: error while accessing agent name. MapTracer may not run correctly for " + component);
            }
         }
         else
         {
            SharedCrossProcessData cache = getSharedProcessDataCache ();
            AppMapCrossProcessHelper.setCallingHost (cache, /* hostName */triplet[0]);
            AppMapCrossProcessHelper.setCallingProcess (cache, /* processName */triplet[1]);
            AppMapCrossProcessHelper.setCallingAgent (cache, /* agentName */triplet[2]);

         }

         // other params
         HashMap params = new HashMap(3);
         String paramVal1 = fetchCurentOutgoingSeqId ();
         String paramName1 = "OutgoingSeqNo";
         if (paramVal1 != null)
         {
            params.put (paramName1, paramVal1);
         }
         
         params.put ("nodeType", fNodeType);

         getComponentTracer ().addMapComponent (stack, myType, component, params); 
         // Storing the name is what later makes finishTrace remove this component.
         data.setComponentNameAt (component, perTracerIndex);
            
         if (AppMapService.areMetricsEnabled ())
         {
            // The candidate is pushed without any uniqueness check. It is the set that
            // notifyFormatting later fills through the thread-local helper.
            AUniqueCandidate candidateMetricSet = getUniqueCandidateMetricSet (data, component);
            pushMetricNamesMapNoCheckUniqueness (myType, candidateMetricSet);
                                 
            data.setAppMapTransactionalStateAt  (data.getAppMapTransactionalStateAt (perTracerIndex) | kAddedMetrics, perTracerIndex);
         }
      }
   }

   /**
    * Formats the "{url}" placeholder with the custom name formatter and returns "None" when there
    * is no formatter.
    */
   private Object getUrl (InvocationData data)
   {
      INameFormatter f = getCustomNameFormatter ();
      if (f != null)
      {
         return f.INameFormatter_format (kUrlFormatPlaceholder , data);
      }
      return kNoUrlFormatterResult;
   }

   /**
    * The candidate is keyed by the component, owner type and hierarchy level, plus the probe's
    * class, method name and descriptor.
    */
   private AUniqueCandidate getUniqueCandidateMetricSet (InvocationData data, String component)
   {
      AUniqueCandidate candidateMetricSet = AUniqueCandidate.getInstance (component, getStackTypeOwnerTypeString (),
         getStackTypeHierarchyLevelString (),
         data.getProbeInformation ().getProbeIdentification ().getRuntimePackageAndClassName (),
         data.getProbeInformation ().getProbeIdentification ().getProbeMethodName (),
         data.getProbeInformation ().getProbeIdentification ().getProbeMethodDescriptor ());
      return candidateMetricSet;
   }

   /**
    * Cached on first read. A null parameter is not cached, so it is read again on each call.
    */
   private String getStackTypeHierarchyLevelString ()
   {
      if (fStackTypeHierarchyLevelString == null)
      {
         fStackTypeHierarchyLevelString = getParameter ("nodeLevel");
      }
      return fStackTypeHierarchyLevelString;
   }

   private String getStackTypeOwnerTypeString ()
   {
      if (fStackTypeOwnerTypeString == null)
      {
         fStackTypeOwnerTypeString = getParameter ("ownerType");
      }
      return fStackTypeOwnerTypeString;
   }


   /**
    * Resolved on every call, and a bad parameter pair logs a warning each time it is looked up.
    */
   private IStackType getStackType ()
   {
      IStackType result= AppMapService.getStackType (getStackTypeHierarchyLevelString (), getStackTypeOwnerTypeString ());
      if (result == null)
      {
         ProbeIdentification probe = getProbeIdentification ();
         getAgent ().IAgent_getModuleFeedback ().warn (kModule, "Tracer " + probe.getRuntimePackageAndClassName () + "." + probe.getProbeMethodName () + probe.getProbeMethodDescriptor () + " does not have correct parameters [nodeLevel, ownerType] " + getStackTypeHierarchyLevelString () + ";" + getStackTypeOwnerTypeString ());
      }
      return result;
   }
 
   /**
    * Returns null when there is no cache or no sequence id, and startTrace then omits
    * OutgoingSeqNo.
    */
   private String fetchCurentOutgoingSeqId ()
   {
      SharedCrossProcessData cache = getSharedProcessDataCache ();
      String outSeqId = null;
      if (cache != null)
      {
         SequenceId seq = cache.getSeqID ();
         if (seq != null)
         {
            outSeqId = seq.getSequenceIdOutgoingFormat ();
         }
      }
      return outSeqId;
   }

   private String getMapComponent (InvocationData data)
   {
      String component = formatParameterizedName (data);
      if (fIsTraceEnabled)
      {
         fFeedback.trace (kModule, "running for component " + component + ";" + getStackTypeOwnerTypeString () + ";" + getStackTypeHierarchyLevelString ());
      }

      return component;
   }

   /**
    * Records each formatted name parameter into the thread-local metric map, but only while
    * tracing is active and metrics are enabled.
    */
   public void notifyFormatting (String nameParameter, String result)
   {
      if (!ITracerFactory_isShutoff ())
      {
         if (AppMapService.areMetricsEnabled ())
         {
            MetricNamesThreadLocalHelper.addMetricName (nameParameter, result, getAgent ().IAgent_getModuleFeedback ());
         }
      }
   }

   /**
    * The pop and the push both act only for kStackTypeClassMethodApp, compared by reference.
    * Because both use the same test, other stack types leave the thread-local map stack untouched
    * and balanced.
    */
   private void popMetricNamesMap (IStackType myType)
   {
      if (myType == AppMapService.kStackTypeClassMethodApp) 
      {
         MetricNamesThreadLocalHelper.popMetricNamesMap ();
      }
   }

   private void pushMetricNamesMapNoCheckUniqueness (IStackType myType, IAppMapDecisionSupportBean.IUniqueCandidate candidateMetricSet)
   {
      if (myType == AppMapService.kStackTypeClassMethodApp)
      {
         MetricNamesThreadLocalHelper.pushActiveMetricNameMap (candidateMetricSet);
      }
   }

   public void ITracerFactory_addMetricNameFormatListener (IMetricNameFormatListener metricNameFormatListener)
   {
      
      //dummy
   }
      
   protected static SharedCrossProcessData getSharedProcessDataCache ()
   {
      return ComponentTracer.staticGetCrossProcessDataCache ();
   }

   public Class getPluginClass ()
   {
      return AppMapEnablingTracer.class;
   }

   public String getName ()
   {
      return AppMapEnablingTracer.class.getName ();
   }

   /**
    * Holds the invocation data so the URL can be formatted later, when the component tracer asks
    * for parameters during removal.
    */
   private class DatabaseCallback implements IComponentParameterCallback
   {
      private final InvocationData fData;

      DatabaseCallback (InvocationData data)
      {
         fData = data;
      }

      public void IComponentParameterCallback_addParameters (Map parameters)
      {
         // The entry is added only for a non-null map, with Catalyst integration enabled and a
         // nodeType of "Database". A formatting failure is logged at trace level only, so removal
         // still goes ahead.
         if (parameters != null && AppMapService.isCatalystIntegrationEnabled ())
         {
            if ("Database".equals (fNodeType))
            {
               try
               {
                  parameters.put ("DatabaseConnection", getUrl (fData));
               }
               catch (Throwable t)
               {
                  if (fFeedback.isTraceEnabled (kModule))
                  {
                     fFeedback.trace (kModule, "Cannot get Database information:" + t.getMessage ());
                  }
               }
            } 
         }
      }
   }

}
