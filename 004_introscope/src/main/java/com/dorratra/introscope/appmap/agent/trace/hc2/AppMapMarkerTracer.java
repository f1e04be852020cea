/*
 * Builds application-map nodes for an instrumented method and relays calling-component data for
 * cross-process calls. Each factory instance is its own tracer, so per-call state lives in
 * InvocationData, keyed by the tracer index. ITracer_startTrace pushes the invocation onto the
 * virtual app-map stack and writes this tracer as the calling component. ITracer_finishTrace then
 * replays start, finish and shutdown on every configured stack type, restores the parent as
 * calling component and pops. The stack types come from the nodeLevel and ownerType parameters
 * once, in the constructor, and the replay methods add and remove the map component and balance
 * the thread-local metric-name maps.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.AppMapStack;
import com.dorratra.introscope.appmap.agent.trace.AUniqueCandidate;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.MetricNamesThreadLocalHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMapMarkerTracer extends ABundledTracerFactory implements IAppMapReplayerTracer, ITracer, IOSGiClassPlugin, CrossCorrelationStringParameterProvider, ICacheableInvocationDataTracerFactory, IMetricNameFormatListener {
  
  private static final String kName = "AppMapMarkerTracer";
  private static final Module kModule = new Module(kName);
  private static final String kBoundaryType = "boundaryType";
  private static final String kBoundaryTypeBackend = "Backend";

  /**
   * Shared empty array, so stackType is never null, even before initializeStackType runs or when
   * it is skipped.
   */
  private final static IStackType[] kUndefinedStackType = new IStackType[0];
  
  private IModuleFeedbackChannel fFeedback;  
  /**
   * Starts true so an instance built without parameters, or whose set-up fails, reports itself
   * shut off.
   */
  private boolean fShutoff = true;  
  private IAppMapDecisionSupportBean fOracle;

  private String fNodeType;
  /**
   * Final, so each constructor path assigns it exactly once; that is why the failure branch also
   * sets it.
   */
  private final boolean fIsBackend;
  /**
   * Set when the probe has an isCrossProcess parameter of any value; only then does the tracer
   * push onto the virtual stack and rewrite the calling component.
   */
  private volatile boolean fShouldDoCrossInfo;
  private volatile boolean fIsForcedFirstCrossProcess;

  /**
   * Written only by initializeStackType; fIsOneStack and fIsNoStack are derived from its length at
   * the same time.
   */
  private volatile IStackType[] stackType = kUndefinedStackType;
  private volatile boolean fIsOneStack = false;
  private volatile boolean fIsNoStack = false;

  /**
   * Leaves fShutoff true and loads no stack types, so this instance never traces.
   */
  public AppMapMarkerTracer() {
    super();
    fIsBackend = false;
  }
  
  /**
   * Reads parameters only when the agent feedback and the oracle were obtained; otherwise the
   * tracer stays shut off.
   */
  public AppMapMarkerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    // link to the service responsible for storing map data
    try {
      fFeedback = agent.IAgent_getModuleFeedback();
      fOracle = AppMapService.getOracleInstance();
      fShutoff = false;
    } catch (Throwable t) {
      // Logging goes through getAgent again and swallows its own failure, so a broken agent cannot
      // make construction throw.
      try {
        getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
        getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
      } catch (Throwable e) {
      }
      fShutoff = true;
    }
      
      
    if(!fShutoff) {      
      fNodeType = getParameter("nodeType");
      
      String boundaryType = getParameter(kBoundaryType);
      // Only the exact, case-sensitive value "Backend" marks a backend boundary; a missing or
      // other value leaves it false.
      if (boundaryType != null && boundaryType.equals(kBoundaryTypeBackend)) {
        fIsBackend = true;
      } else {
        fIsBackend = false;
      } 

      initializeStackType();
      // If no nodeLevel/ownerType pair resolves to a stack type, the tracer is shut off for good.
      fShutoff |= fIsNoStack;
      fShouldDoCrossInfo = getParameter("isCrossProcess") != null;
      fIsForcedFirstCrossProcess = getParameter("isForcedCrossProcess") != null;
    } else {
      fIsBackend = false;
    }
  }
  
  private IStackType[] getStackType() {
    return stackType;
  }
  
  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    // Aborted transactions get no push, so the state-1 check in ITracer_finishTrace skips the pop
    // for them.
    if(data.isTransactionAborted()) return;
    if(fShouldDoCrossInfo) {
      // set up callingSeqId if instrumented as crossTracer
      VirtualStack.pushAppMap(this, data);
      // Stores 1 at this tracer index; ITracer_finishTrace checks this value before restoring the
      // parent and popping, so push and pop stay paired.
      data.setAppMapTransactionalStateAt(1, tracerIndex);

      IStackType[] types = getStackType();

      // Every configured stack type gets this tracer as calling component; the single-type branch
      // writes types[0] directly without a loop.
      if(!fIsOneStack) {
        SharedCrossProcessData cache = data.getSharedCrossProcessData();
        for(int i=0; i < types.length; i++) {
          AppMapCrossProcessHelper.setCallingComponentName(cache, types[i], this);
          AppMapCrossProcessHelper.setCallingComponentType(cache, this);
        }
      } else {
        SharedCrossProcessData cache = data.getSharedCrossProcessData();
        AppMapCrossProcessHelper.setCallingComponentName(cache, types[0], this);
        AppMapCrossProcessHelper.setCallingComponentType(cache, this);        
      }
      
    }
    
  }
  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    if(!data.isTransactionAborted()) {
      // A replay happens only when the invocation has a new app-map cursor.
      if(data.hasNewAppMapCursor()) {
        
        IStackType[] types = getStackType();

        if(!fIsOneStack) {
          for(int i=0; i < types.length; i++) {
            final IStackType myType = types[i];
            // For each stack type the replayer runs start, finish and shutdown in that order, so
            // the component added by replay_startTrace is removed and the metric maps reset before
            // the next type is replayed.
            new AppMapReplayer() {                
              public void executeAppMap(IAppMapStack stack) {
                  AppMapMarkerTracer.this.replay_startTrace(tracerIndex, data, stack);
                  AppMapMarkerTracer.this.replay_finishTrace(tracerIndex, data, stack);
                  AppMapMarkerTracer.this.replay_shutdown(tracerIndex, data, stack);
              }
            }.replayAppMapOnStack(myType, data, tracerIndex, fIsForcedFirstCrossProcess);
          }        
        } else {
          // do a replay on original stack
          new AppMapReplayer() {                
            public void executeAppMap(IAppMapStack stack) {
                AppMapMarkerTracer.this.replay_startTrace(tracerIndex, data, stack);
                AppMapMarkerTracer.this.replay_finishTrace(tracerIndex, data, stack);
                AppMapMarkerTracer.this.replay_shutdown(tracerIndex, data, stack);
            }
          }.replayAppMapOnStack(types[0], data, tracerIndex, fIsForcedFirstCrossProcess);
        }
      }
    }
    
    // Runs even for transactions aborted during the call, whenever ITracer_startTrace pushed this
    // invocation. The calling component is rewritten from the parent provider before the pop, so
    // later outgoing calls report the parent again.
    if(fShouldDoCrossInfo && data.getAppMapTransactionalStateAt(tracerIndex) == 1) {
      // set up CallingSeqId if inst. as cross tracer
      CrossCorrelationStringParameterProvider provider = data.getCrossProcessStringParentProvider();
      
      IStackType[] types = getStackType();
      
      if(!fIsOneStack) {
        SharedCrossProcessData cache = data.getSharedCrossProcessData();
        for(int i=0; i < types.length; i++) {
          AppMapCrossProcessHelper.setCallingComponentName(cache, types[i], provider);
          AppMapCrossProcessHelper.setCallingComponentType(cache, provider);        
        }        
      } else {
        SharedCrossProcessData cache = data.getSharedCrossProcessData();
        AppMapCrossProcessHelper.setCallingComponentName(cache, types[0], provider);
        AppMapCrossProcessHelper.setCallingComponentType(cache, provider);        
      }

      // reset  value to parent
      VirtualStack.popAppMap(data);
    }
  }

  /**
   * Instance-level reentrancy for this factory.
   */
  public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    return ReentrancyLevel.kInstance;
  }
  
  /**
   * Checked on every replay, so disabling or stopping the app-map service turns the tracer off at
   * once, even after a successful construction.
   */
  public boolean ITracerFactory_isShutoff() {
   return fShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled();
  }

  /**
   * Builds the cross product of enabled levels and enabled owners. For example, nodeLevel "a,b"
   * and ownerType "x" look up (a,x) and (b,x); if (b,x) has no stack type, a warning is logged and
   * one type remains, which sets fIsOneStack.
   */
  private void initializeStackType() {
    String levels = getParameter("nodeLevel");
    List stackLevels = filterLevels(levels);

    String owners = getParameter("ownerType");
    List stackOwners = filterOwners(owners);    
    
    List resultStackType = new ArrayList();
    for(int i=0; i < stackLevels.size(); i++) {
      for (int j = 0; j < stackOwners.size(); j++) {
        IStackType stack = AppMapService.getStackType((String)stackLevels.get(i), (String) stackOwners.get(j));
        if(stack == null) {
          ProbeIdentification probe = getProbeIdentification();
          fFeedback.warn(kModule, "Tracer " + probe.getRuntimePackageAndClassName() + "." + probe.getProbeMethodName() + probe.getProbeMethodDescriptor() + " does not have correct parameters [nodeLevel, ownerType] " + stackLevels.get(i) + ";" + stackOwners.get(j));
        } else {
          resultStackType.add(stack);
        }
      }
    }

    // The array is built in full before it is published to the volatile field, so readers see the
    // old array or the complete new one.
    IStackType[] stackTypeBuffer = new IStackType[resultStackType.size()];
    stackTypeBuffer = (IStackType[]) resultStackType.toArray(stackTypeBuffer);
    fIsOneStack = stackTypeBuffer.length == 1;
    fIsNoStack = stackTypeBuffer.length == 0;
    stackType = stackTypeBuffer;
    
  }
  
  /**
   * A null parameter gives an empty list, which leaves no stack types and shuts the tracer off;
   * parts are kept exactly as split on commas.
   */
  private List filterLevels(String levels) {
    List result = new ArrayList();
    
    if(levels != null) {
      String[] splitted = levels.split(",");
      for (int i = 0; i < splitted.length; i++) {
        if(AppMapService.isLevelEnabled(splitted[i])) {
          result.add(splitted[i]);
        }
      }
      return result;
    } else 
      return result;    
  }
  
  /**
   * Same rules as filterLevels, checked against the enabled owner types.
   */
  private List filterOwners(String owners) {
    List result = new ArrayList();
    if(owners != null) {
      String[] splitted = owners.split(",");
      for (int i = 0; i < splitted.length; i++) {
        if(AppMapService.isOwnerTypeEnabled(splitted[i])) {
          result.add(splitted[i]);
        }
      }      
      return result;
    } else 
      return result;
  }


  /**
   * The map component name is the formatted parameterized name for this invocation.
   */
  private String getMapComponent(InvocationData data) {
    return formatParameterizedName(data);
  }


  /**
   * Provides caller values for cross-process correlation strings; a lookup miss is logged as an
   * error and gives null.
   */
  public String getParam(String key) {
    InvocationData pivot = VirtualStack.peekAppMap();
    // Walks up from the top of the virtual app-map stack to the nearest invocation that this
    // tracer instruments, skipping frames pushed by other tracers.
    while(pivot != null && !pivot.hasTracerFactory(this)) {
      pivot = pivot.getAppMapParent();
    }
    
    if(pivot == null) {
      fFeedback.error(kModule, "Could not find invocation data for tracer ;" + getParameter("ownerType") + ";" + getParameter("nodeLevel") + ";" + fNodeType + ";" + getParameter("name"));
      return null;
    }
    
    if(key == "AppMapCallerClassName") {
      return getMapComponent(pivot);
    }
    if(key == "AppMapCallerMethodName") {
      return getMapComponent(pivot);
    }
    if(key == "AppMapCallerType") {
      return fNodeType;
    }
    // The host, process and agent values are positions 0, 1 and 2 of the agent's
    // host-process-agent triplet.
    if(key == "AppMapCallerHost") {
      return getAgent().IAgent_getHostProcessAgentTriplet()[0];
    }
    if(key == "AppMapCallerProcess") {
      return getAgent().IAgent_getHostProcessAgentTriplet()[1];
    }
    if(key == "AppMapCallerAgent") {
      return getAgent().IAgent_getHostProcessAgentTriplet()[2];
    }
    return null;
  }


  /**
   * Keys the metric candidate by component name plus the probe's class, method name and
   * descriptor.
   */
  private AUniqueCandidate getUniqueCandidateMetricSet(InvocationData data, String component) {
    AUniqueCandidate candidate = AUniqueCandidate.getInstance(component,
                                                              data.getProbeInformation().getProbeIdentification().getRuntimePackageAndClassName(),
                                                              data.getProbeInformation().getProbeIdentification().getProbeMethodName(),
                                                              data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
    return candidate;
  }

  /**
   * Gives null when there is no shared cross-process data or no sequence id yet, and then
   * OutgoingSeqNo is left out of the node parameters.
   */
  private String fetchCurentOutgoingSeqId(InvocationData data) {
    SharedCrossProcessData cache = data.getSharedCrossProcessData();
    String outSeqId = null;
    if (cache != null) {
      SequenceId seq = cache.getSeqID();
      if (seq != null) {
        outSeqId = seq.getSequenceIdOutgoingFormat();
      }
    }
    return outSeqId;
  }
  
  /**
   * Returns false and adds nothing when shut off, or when the node is not a backend, intermediate
   * nodes are off, the call is not forced cross-process and the data has no "AppMap.NewName"
   * entry.
   */
  public boolean replay_startTrace(final int tracerIndex, final InvocationData data, IAppMapStack stack) {
    if (ITracerFactory_isShutoff()) return false;

    boolean isIntermediateNodeEnabled = AppMapService.isIntermediateNodesEnabled() || fIsForcedFirstCrossProcess;

    if(!(fIsBackend || isIntermediateNodeEnabled || data.get("AppMap.NewName") != null)) 
      return false;

    boolean debugOn = fFeedback.isTraceEnabled(kModule);

    // Computed once and used for the map node, the recorded name and the metric candidate, so all
    // three agree.
    final String component = getMapComponent(data);
    HashMap params = new HashMap();

    String paramVal1 = fetchCurentOutgoingSeqId(data);
    String paramName1 = "OutgoingSeqNo";
    if(paramVal1 != null) {
      params.put(paramName1, paramVal1);
    }
    

    // add this type to node parameter
    params.put("nodeType", fNodeType);    
    // Node parameters hold the outgoing sequence number when present, plus nodeType.
    stack.directAddMapComponent(component, params);
    
    // ensure that start trace of other tracers will be matched to this
    data.setComponentNameAt(component, tracerIndex);
    
    // Pushes a metric-name map only for the class-method application stack; replay_finishTrace
    // pops under the same test, which keeps the thread-local stack balanced.
    if(AppMapService.areMetricsEnabled()) {
      IStackType mapType = ((AppMapStack)stack).getStackType();
      // FIXME, only push that on one top of appMapStack
      if(mapType == AppMapService.kStackTypeClassMethodApp) {
        AUniqueCandidate candidate = getUniqueCandidateMetricSet(data, component);
        MetricNamesThreadLocalHelper.pushActiveMetricNameMap(candidate);
      }
    }

    // export params of blame point tracer onto component parameters (that have been added above)
    ITracer[] bptOld = data.getTracersByType(BlamePointTracer.class);
    // Each blame point tracer on the invocation, old and HC2 kinds, exports its parameter names
    // and runtime formats onto the component just added.
    for (int i = 0; i < bptOld.length; i++) {
      if (bptOld[i] != null) {
        ((ATracerFactory) bptOld[i]).exportParameterNameAndRuntimeFormat(this, i, data);
      }
    }
    // export params of blame point HC2 tracer onto component parameters (that have been added above)
    ITracer[] bptNew = data.getTracersByType(com.dorratra.introscope.agent.trace.hc2.BlamePointTracer.class);
    for (int i = 0; i < bptNew.length; i++) {
      if(bptNew[i] != null) {
        ((ATracerFactory) bptNew[i]).exportParameterNameAndRuntimeFormat(this, i, data);
      }
    }
    return true;
  }

  /**
   * Removes only a component whose name was recorded at this tracer index, so a start that
   * returned early adds nothing here.
   */
  public boolean replay_finishTrace(int tracerIndex, InvocationData data, IAppMapStack stack) {
    String component = data.getComponentNameAt(tracerIndex);
    if(component != null)
      stack.directRemoveMapComponent(component, new DatabaseCallback(data), new IAppMapDecisionSupportBean.ICallBackOnSent() {
        public void onSent(boolean succes) {
          // If sending the node fails, the start element's app-map stamp is reset.
          if(!succes){
            ITransactionElement startElement = data.getStartTransactionElement();
            if(startElement != null){
              startElement.resetAppMapStamp();
            }
          }
        }
      });

    if(AppMapService.areMetricsEnabled()) {
      IStackType mapType = ((AppMapStack)stack).getStackType();
      if(mapType == AppMapService.kStackTypeClassMethodApp) {
        MetricNamesThreadLocalHelper.popMetricNamesMap();
      }
    }
    return true;
  }
  
  /**
   * Matches by identity against the configured stack types.
   */
  public boolean actsOnStack(IStackType type
                             ) {
    IStackType []types = getStackType();
    if(fIsOneStack) {
      if(types[0] == type) {        
        return true;
      }
      return false;
    } else {    
      for(int i=0; i < types.length; i++) {
        if(type == types[i]) {
          return true;
        }
      }
    }
    return false;
  }

  public String getName() {
    return getPluginClass().getName();
  }

  public Class getPluginClass() {
    return AppMapMarkerTracer.class;
  }
  
  /**
   * Returns the factory itself; any per-call values live in InvocationData under the tracer index.
   */
  public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
    return this;
  }
  
  public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
  }


  
  /**
   * Clears all thread-local metric names after each replayed stack, not just the entry pushed by
   * this tracer.
   */
  public boolean replay_shutdown(int tracerIndex, InvocationData data, IAppMapStack stack) {
    MetricNamesThreadLocalHelper.reset();
    return true;    
  }

  public boolean isAppMapNameTracer() {
    return false;
  }
  
  /**
   * Invocation data may be cached, but tracer instances and component names are not.
   */
  public boolean canCacheInvocationData() {
    return true;
  }  

  public boolean canCacheTracerInstances() {
    return false;
  }

  public boolean canCacheComponentNames() {
    return false;
  }

  /**
   * Records each formatted metric name in the thread-local helper, and only while the tracer is
   * active and metrics are enabled.
   */
  public void notifyFormatting(String nameParameter, String result) {
    if(ITracerFactory_isShutoff()) return;
    if(AppMapService.areMetricsEnabled()) {
      MetricNamesThreadLocalHelper.addMetricName(nameParameter, result, getAgent().IAgent_getModuleFeedback());
    }    
  }
  
  /**
   * Adds extra parameters to a map component when replay_finishTrace removes it, using the
   * invocation captured at that time.
   */
  private class DatabaseCallback implements IComponentParameterCallback {
    private static final String kNoUrlFormatterResult = "None";
    private static final String kUrlFormatPlaceholder = "{url}";
    final private InvocationData fData;
    DatabaseCallback(InvocationData data) {
      super();
      fData = data;
    }
    /**
     * Copies the "x-apm-bt" map from the invocation data into the node parameters when present.
     */
    public void IComponentParameterCallback_addParameters(Map parameters) {
      if(fData.get("x-apm-bt")!=null){
        Map s = (Map)fData.get("x-apm-bt");
        parameters.put("x-apm-bt", s);
      }
      if(fData.get("x-apm-bt")!=null){
        Map s = (Map)fData.get("x-apm-bt");
        parameters.put("x-apm-bt", s);
      }
      // Database nodes get a DatabaseConnection parameter when the integration is enabled; any
      // failure is logged at trace level only and the parameter is left out.
      if(parameters != null && AppMapService.isCatalystIntegrationEnabled() && "Database".equals(fNodeType)) {
        try { 
          parameters.put("DatabaseConnection", getUrl(fData));
        } catch (Throwable t) {
          if (fFeedback.isTraceEnabled(kModule)) {
            fFeedback.trace(kModule, "Cannot get Database information:"+t.getMessage());
          }
        }
      }
    } 
    /**
     * Formats the "{url}" placeholder with the custom name formatter, or gives "None" when there
     * is no formatter.
     */
    private Object getUrl(InvocationData data) {
      INameFormatter f = getCustomNameFormatter();
      if(f!=null){
        return f.INameFormatter_format(kUrlFormatPlaceholder, data);
      }
      else {
        return kNoUrlFormatterResult;
      }
    }
  }

}
