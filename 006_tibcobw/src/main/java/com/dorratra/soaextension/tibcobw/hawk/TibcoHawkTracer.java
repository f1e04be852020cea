/*
 * Hooks into traced Hawk micro-agent method calls and, when each call finishes, hands the invoked
 * object to the polling monitor that matches its class name. When the Hawk monitor feature is on,
 * ITracer_finishTrace passes the invocation object to registerWithMonitors. That method routes it
 * to singleton monitors, which poll it later on their own schedule. The start of a trace does
 * nothing, and the factory never reports itself as shut off.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class TibcoHawkTracer  extends ASingleInstanceTracerFactory  {

	private ReentrancyLevel fReentrancyLevel;
	
	public TibcoHawkTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe,sampleTracedObject);
		// Computed once here from kNone and returned unchanged by
		// ITracerFactory_getReentrancyLevel.
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData finishData) {
		
		try {
			if(TibcoBWUtils.isHawkMonitorEnabled()) {
					// The object is registered again after every finished call. Repeats are left
					// to each monitor's registerMethodObject, which for the status and
					// service-info monitors ignores an object already listed.
					Object microAgent = finishData.getInvocationObject();
					if(microAgent != null) {
						registerWithMonitors(microAgent);
					}
					else {
						TibcoBWUtils.getLogger().info("TibcoHawkTracer.ITracer_finishTrace: Invocation Object is NULL.");
					}	
				}
		} 
		catch (Exception bomb) {
			// Any exception from routing is reported here and not passed on to the traced call.
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_HAWKTRACER", bomb);
		}
		
	}
	
	/**
	 * Matching uses contains on the simple class name. Each route but the process starters' also
	 * needs its own property to be enabled.
	 */
	private void registerWithMonitors(Object microAgent) {
		String className = microAgent.getClass().getSimpleName();
		// The checks are independent rather than else-if, so a class name that matches several
		// strings registers with each matching monitor.
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.execinfo") && className.contains("GetExecInfoMethod")){
			ExecInfoMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
		}
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.memoryusage") && className.contains("GetMemoryUsageMethod")){
			MemoryUsageMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
		}
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processdefs") && className.contains("GetProcessDefsMethod")){
			ProcessDefsMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
		}
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.status") && className.contains("GetStatusMethod")){
			StatusMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
		}
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.activities") && className.contains("GetActivitiesMethod")){
			// Activities have no monitor of their own, so ProcessDefsMonitor takes them through a
			// separate registration method.
			ProcessDefsMonitor.getInstance(getAgent()).registerActivitiesMethodObject(microAgent);
		}
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.serviceinfos") && className.contains("GetServiceInfosHAWKMethod")){
			ServiceInfosMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
		}
		if(TibcoBWUtils.getHawkPropertyValue("com.dorratra.soaextension.tibcobw.hawkmonitor.processes") && className.contains("GetProcessesMethod")){
			ProcessesMonitor.getInstance(getAgent()).registerMethodObject(microAgent);
		}
		// Process starters have no monitor of their own; HawkMonitor polls them.
		if(className.contains("GetProcessStartersMethod")){
			// Unlike the other routes, this one also passes the class name along with the object.
			HawkMonitor.getInstance(getAgent()).registerMethodObject(className, microAgent);
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData startData) {
		// Nothing to do at the beginning of a trace.
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}
	
}
