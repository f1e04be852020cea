package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * This interface define the hook used to relay replayed
 * traces into the app map stacks.
 */
public interface IAppMapReplayerTracer {
	
	/**
	 * Replay the start of the trace 
	 */
	public boolean replay_startTrace(int tracerIndex, InvocationData data, final IAppMapStack stack);
	
	/**
	 * Replay the end of the trace 
	 */
	public boolean replay_finishTrace(int tracerIndex, InvocationData data, final IAppMapStack stack);
	
	/**
	 * Does this tracer affects one of the virtual stack supported.
	 */
	public boolean actsOnStack(IStackType stackType);
	/**
	 * Shutdown the replayed trace if it were started by the replay mechanism
	 */
	public boolean replay_shutdown(int tracerIndex, InvocationData data,  IAppMapStack stack);
	/**
	 * Is the current tracer an app map name tracer?
	 */
	public boolean isAppMapNameTracer();

}
