/*
 * Replays tracers recorded on the invocation chain onto an app map stack, so that a subclass or a
 * socket helper can run against that stack as if those tracers were live. For a stack type,
 * searchPreviousTracerAndExecute walks from the given invocation toward its ancestors. It starts
 * the nearest earlier tracer that acts on the stack, together with the app map name tracers of the
 * enclosing invocations, and returns a linked chain of shutdown callbacks. The caller runs its
 * work on the stack and then shuts the chain down in a finally block. Each public entry catches
 * every Throwable except ThreadDeath and reports it through the shared feedback channel when one
 * exists.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.probe.net.ManagedSocketMapHelper;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SafeFeedbackWrapper;

import java.util.Stack;

public abstract class AppMapReplayer {

	    /**
		 *  Module used for dumped app map debugging information.
		 */
		private static final Module kModule = new Module("AppMapReplayer");

	   /**
		 * Contains a feedback reported based on the {@link #kModule} feedback id.
		 * It limits the numbers of warnings and errors reported on the log.
		 */
		private static final IModuleFeedbackChannel fFeedback;
		static {
			// The channel stays null when no agent is present, when the agent has no module
			// feedback, or when AgentNotAvailableException is thrown, and every logging site below
			// checks for null before use.
			IModuleFeedbackChannel feedback = null;
			try {
				IAgent agent = AgentShim.getAgent();
				if (agent != null) {
					IModuleFeedbackChannel nativeFeedback = AgentShim.getAgent().IAgent_getModuleFeedback();
					if (nativeFeedback != null) {
						// Wraps the native channel with the agent's guaranteed counter and a limit
						// of 20 reports.
						feedback = new SafeFeedbackWrapper(
								nativeFeedback, 
								agent.IAgent_getGuaranteedCounter(), 20) {
							// The body is empty, so reaching the error limit triggers no further
							// action from this subclass.
							public void doOnMaxError(int kMaxReportedErrors) {
							}
						};
					}
				}
			} catch (AgentNotAvailableException e) {
			}
			fFeedback = feedback;
		}
	    /**
	     * A singly linked chain of shutdown actions, one node per tracer started during replay;
	     * the head is handed to the caller, who calls shutdown on it after the replayed work.
	     */
	    abstract static class AppMapReplayerTracerCallback {
	    	
	    	abstract void doShutdown();
	        /**
	         * Runs this node's doShutdown and then recurses into nextCallback, so calling it on
	         * the head shuts down every node in link order; an exception from one node stops the
	         * rest of the chain.
	         */
	        void shutdown() {
	          doShutdown();
	          if(nextCallback != null) {
	        	  nextCallback.shutdown();
	          }
	        }
	        AppMapReplayerTracerCallback nextCallback;
	    }

		/**
		 * Work to perform on the app map stack while the replayed tracers are started; it is
		 * called between the start of the callback chain and its shutdown.
		 */
		public abstract void executeAppMap(IAppMapStack appmapstack);
		
		/**
		 * Same as the four-argument form with appmaporphantom set to false, so the nearest earlier
		 * tracer on the stack is searched for instead of only names being replayed.
		 */
		public void replayAppMapOnStack(IStackType type, InvocationData data, int absolutetracerindex) {
			 try {
				 replayAppMapOnStack(type,data,absolutetracerindex,false);
			 }
				catch (ThreadDeath td) {
					throw td;
				}
				catch (Throwable t) {
					if(fFeedback!=null) {
						fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
						fFeedback.debug(kModule, "Error while replying app map", t);
					}
				}
		}

	
		/**
		 * The order is start, execute, shut down. If executeAppMap throws, callback.shutdown still
		 * runs before control reaches the catch.
		 */
		public void replayAppMapOnStack(IStackType type, InvocationData data, int absolutetracerindex, boolean appmaporphantom) {
			try {
				// A missing or aborted transaction replays nothing, and executeAppMap is not
				// called.
				if(data==null || data.isTransactionAborted()) {
					return;
				}
				IAppMapStack appMapStack = AppMapService.getStack(type);
				// The callback may be null when no tracer and no name tracer was started, which
				// the finally block below allows for.
				AppMapReplayerTracerCallback callback = searchPreviousTracerAndExecute(type,appMapStack,data,absolutetracerindex,appmaporphantom);
				try {
					executeAppMap(appMapStack);
				} finally {
					if(callback!=null) 
						callback.shutdown();
				}
			}
			catch (ThreadDeath td) {
				// ThreadDeath is rethrown so that thread termination is not swallowed by the
				// Throwable handler below.
				throw td;
			}
			catch (Throwable t) {
				// The message is logged at error level and the full stack trace at debug level.
				if(fFeedback!=null) {
					fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
					fFeedback.debug(kModule, "Error while replying app map", t);
				}
			}
		}

		/**
		 * Search that, for each candidate, replays name tracers for the whole chain of data before
		 * trying to start it; the name chain is linked after the started tracer, or shut down
		 * again if the start is refused.
		 */
		@SuppressWarnings("unused")
		private static AppMapReplayerTracerCallback searchPreviousTracerAndExecuteOld(
				final IStackType type, final IAppMapStack stack,
				final InvocationData data, final int absolutetracerindex) {
			AppMapReplayerTracerCallback result = null;
			InvocationData pivot = data;
			boolean isCurrentData = absolutetracerindex>=0;
			while(pivot!=null) {
				ITracer tracers[] = pivot.getTracersByType(IAppMapReplayerTracer.class);
				for(int i=0;i<(isCurrentData?absolutetracerindex:tracers.length);i++) {
					if(tracers[i]==null) {
						continue;
					}
					final IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer) tracers[i];
					if(!previousAppMapTracer.actsOnStack(type) || previousAppMapTracer.isAppMapNameTracer()) {
						continue;
					}		

					/**
					 *  If tracer acts on stack then replay tracer needs to replay application name tracers (built-in)  
					 */
					final AppMapReplayerTracerCallback appmapnamecallbacks = AppMapReplayer.doAppNamesReplay(data, type, stack);
					/**
					 * We allocate one of the preceding tracer that acts on the target stack
					 */
					if(previousAppMapTracer.replay_startTrace(i,pivot,stack)) {
						 final int j=i;
						 final InvocationData previousData = pivot;
						 final IAppMapReplayerTracer pt = previousAppMapTracer;
						 result = new AppMapReplayerTracerCallback() {
							 public void doShutdown() {
								 pt.replay_shutdown(j,previousData,stack);
							 }
						 };
						 result.nextCallback = appmapnamecallbacks;
						 	break;
					 } else {
						 	if(appmapnamecallbacks!=null)
							 appmapnamecallbacks.shutdown();
					 }
				}
				pivot = getParent(pivot);
				isCurrentData = false;
			}
			/**
			 * Replay all the traces that are application name tracers
			 * announcing the names on this stack.
			 */
			if(result==null) {
				result = AppMapReplayer.doAppNamesReplay(data, type, stack);
			}
			return result;
		}
		
		/**
		 * Returns the nearest ancestor that is an InvocationData carrying an IAppMapReplayerTracer
		 * factory, skipping other stack elements, or null at the root. Each skipped step counts
		 * toward StackRecursionHelper.kMaxRecursive, and going past it throws
		 * TransactionTransitionException instead of looping forever on a cyclic parent chain.
		 */
		private static InvocationData getParent(InvocationData data) {
			int stackRecursionCounter = 0;
			Object current = data;
			do {
				current = ((IStackElement) current).getParent();
				if(current!=null && 
					current instanceof InvocationData &&
					((InvocationData)current).hasTraceFactoryClass(IAppMapReplayerTracer.class)) {
					return (InvocationData) current;
				} else {
					if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
						String msg = "Exceeded depth of stack, most likely because the stack is corrupted.";
						throw new TransactionTransitionException(msg);
					}					
				}
			} while(current!=null);
			return null;
		}


		/**
		 * Same search over app map parent links, used by the cross-process replay; this walk has
		 * no depth limit and casts every app map parent to InvocationData.
		 */
		private static InvocationData getAppMapParent(InvocationData data) {
			InvocationData pivot = data;
			do {
				pivot = (InvocationData) pivot.getAppMapParent();
				if(pivot!=null && pivot.hasTraceFactoryClass(IAppMapReplayerTracer.class)) {
					return pivot;
				}
			} while(pivot!=null);
			return null;
		}

		/**
		 * The outer loop moves from data through each ancestor that has a replayer factory, and
		 * the inner loop takes the first tracer in index order that acts on the stack and is not a
		 * name tracer. For that candidate, name tracers are started on each node from the
		 * outermost ancestor down to data, and the candidate itself is started when the walk
		 * reaches its own node and index. If the candidate refuses to start, the name tracers just
		 * started are shut down and the next candidate is tried.
		 */
		private static AppMapReplayerTracerCallback searchPreviousTracerAndExecute(final IStackType type, final IAppMapStack stack,
				final InvocationData data, final int absolutetracerindex, boolean appmaporphantom) {
			// Orphan mode skips the search for an earlier tracer and only replays name tracers.
			if(appmaporphantom) {
				return AppMapReplayer.doAppNamesReplay(data, type, stack);	
			}
			
			AppMapReplayerTracerCallback result = null;
			InvocationData pivot = data;
			// A non-negative index limits the first node to tracers before that position; a
			// negative index scans all of data's tracers, as is done on every ancestor.
			boolean isCurrentData = absolutetracerindex>=0;
			while(pivot!=null) {
				ITracer tracers[] = pivot.getTracersByType(IAppMapReplayerTracer.class);
				// For example, with absolutetracerindex 3, only indexes 0 to 2 of data are
				// candidates, while on ancestors isCurrentData is false and the whole array is
				// scanned.
				for(int i=0;i<(isCurrentData?absolutetracerindex:tracers.length);i++) {
				/** get all the app map name tracers for this tracer and replay.
				 */
					if(tracers[i]==null) {
						continue;
					}
					final IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer) tracers[i];
					if(!previousAppMapTracer.actsOnStack(type) || previousAppMapTracer.isAppMapNameTracer()) {
						continue;
					}		
					/**
					 * Push all the parents pertinent to this stack and execute them from the back of the stack to its current position
					 */
					Stack<InvocationData> reversedStack = getReverseStackOnCursor(data);
					InvocationData cursorForApplicationNameTracers =null;
					AppMapReplayerTracerCallback appMapApplicationNameTracersCallback = null;
					AppMapReplayerTracerCallback lastApplicationNameTracersCallback = null;
					 /**
					   * Execute carefully the stack from bottom to top until we find the end of tracers.
					   */
					while(!reversedStack.empty()) {
						 cursorForApplicationNameTracers = (InvocationData) reversedStack.pop();
						 final ITracer uppertracers[] = cursorForApplicationNameTracers.getTracersByType(IAppMapReplayerTracer.class);
						 for(int k=0;k<uppertracers.length;k++){
								// The candidate starts at its own slot during the walk, after the
								// name tracers of outer nodes and of lower indexes on its own
								// node, and at most once, because result is set afterward.
								if(cursorForApplicationNameTracers==pivot && k==i 
										&& result==null) {
									 if(previousAppMapTracer.replay_startTrace(i,pivot,stack)) {
										 final int j=i;
										 final InvocationData previousData = pivot;
										 final IAppMapReplayerTracer pt = previousAppMapTracer;
										 result = new AppMapReplayerTracerCallback() {
											 void doShutdown() {
												 pt.replay_shutdown(j,previousData,stack);
											 }
										 };
										 if(appMapApplicationNameTracersCallback!=null) {
											 result.nextCallback = appMapApplicationNameTracersCallback;
										 }
									 }
								}
								// On data itself, a slot is replayed only if its index is below
								// absolutetracerindex, or below the candidate index i when
								// absolutetracerindex is negative; on other nodes every non-null
								// slot is examined. For example, absolutetracerindex 2 lets k 0
								// and 1 through on data and skips k 2 onward.
								if(uppertracers[k]==null ||
										(cursorForApplicationNameTracers==data && !(cursorForApplicationNameTracers==data && absolutetracerindex>=0 && k<absolutetracerindex) && !(cursorForApplicationNameTracers==data && absolutetracerindex<0 && k<i))) {
									continue;
								}
								final IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer) uppertracers[k];
								if(appMapApplicationNameTracer.actsOnStack(type) && appMapApplicationNameTracer.isAppMapNameTracer()) {
									// The return value is not checked, so a shutdown callback is
									// chained for every name tracer started here.
									appMapApplicationNameTracer.replay_startTrace(k,cursorForApplicationNameTracers,stack);
									final int finalIndex = k;
									final InvocationData finalData = cursorForApplicationNameTracers;
									final IAppMapReplayerTracer finalTracer = appMapApplicationNameTracer;
									// The head is kept for the caller and the tail is tracked for
									// constant-time appends, so shutdown runs name tracers in the
									// order they were started.
									if(appMapApplicationNameTracersCallback==null) {
										appMapApplicationNameTracersCallback = new AppMapReplayerTracerCallback() {
											void doShutdown() {
												finalTracer.replay_shutdown(finalIndex,finalData,stack);
											}
										};
										lastApplicationNameTracersCallback = appMapApplicationNameTracersCallback;
									} else {
										// append to the end of the chain so every started tracer gets shut down
										lastApplicationNameTracersCallback.nextCallback = new AppMapReplayerTracerCallback() {
											void doShutdown() {
												finalTracer.replay_shutdown(finalIndex,finalData,stack);
											}
										};
										lastApplicationNameTracersCallback = lastApplicationNameTracersCallback.nextCallback;
									}
								}
							}
					 }

					// The candidate refused to start, so the name tracers replayed for it are
					// undone and the next slot is tried.
					if(result==null) {
						// shutdown of replay of app map names
						if(appMapApplicationNameTracersCallback!=null) {
							appMapApplicationNameTracersCallback.shutdown();
						}
						continue;
					}
					// The started tracer is shut down first, followed by the name tracer chain.
					result.nextCallback = appMapApplicationNameTracersCallback;
					break;
				}
				// The inner break only leaves the for loop; this one also ends the ancestor walk.
				if(result!=null) break;
				pivot = getParent(pivot);
				isCurrentData = false;
			}
			/**
			 * Replay all the traces that are application name tracers
			 * announcing the names on this stack.
			 */
			if(result==null) {
				// No tracer on the stack could be started, so only the names are announced; the
				// result may still be null.
				result = AppMapReplayer.doAppNamesReplay(data, type, stack);
			}
			return result;
		}
		
		/**
		 * Starts every non-null name tracer that acts on the stack type on each replayer node from
		 * the outermost ancestor down to cursor, with no index limit on cursor, and returns a
		 * chain that shuts them down in start order, or null when none matched.
		 */
		private static AppMapReplayerTracerCallback doAppNamesReplay(final InvocationData cursor,  IStackType type, final IAppMapStack stack) {
			Stack<InvocationData> reversedStack = getReverseStackOnCursor(cursor);
			InvocationData cursorForApplicationNameTracers =null;
			AppMapReplayerTracerCallback appMapApplicationNameTracersCallback = null;
			AppMapReplayerTracerCallback lastApplicationNameTracersCallback = null;
			 while(!reversedStack.empty()) {
				 cursorForApplicationNameTracers = (InvocationData) reversedStack.pop();
				 final ITracer uppertracers[] = cursorForApplicationNameTracers.getTracersByType(IAppMapReplayerTracer.class);
				 for(int k=0;k<uppertracers.length;k++){
						if(uppertracers[k]!=null) {
							final IAppMapReplayerTracer appMapApplicationNameTracer = (IAppMapReplayerTracer) uppertracers[k];
							if(appMapApplicationNameTracer.actsOnStack(type) && appMapApplicationNameTracer.isAppMapNameTracer()) {
								appMapApplicationNameTracer.replay_startTrace(k,cursorForApplicationNameTracers,stack);
								final int finalIndex = k;
								final InvocationData finalData = cursorForApplicationNameTracers;
								final IAppMapReplayerTracer finalTracer = appMapApplicationNameTracer;
								if(appMapApplicationNameTracersCallback==null) {
									appMapApplicationNameTracersCallback = new AppMapReplayerTracerCallback() {
										void doShutdown() {
											finalTracer.replay_shutdown(finalIndex,finalData,stack);
										}
									};
									lastApplicationNameTracersCallback = appMapApplicationNameTracersCallback;
								} else {
									// append to the end of the chain so every started tracer gets shut down
									lastApplicationNameTracersCallback.nextCallback = new AppMapReplayerTracerCallback() {
										void doShutdown() {
											finalTracer.replay_shutdown(finalIndex,finalData,stack);
										}
									};
									lastApplicationNameTracersCallback = lastApplicationNameTracersCallback.nextCallback;
								}
							}
						}
				 }
			 }
			 return appMapApplicationNameTracersCallback;
		}
		/**
		 * Pushes pivot and then each replayer ancestor, so pops come back outermost first; for
		 * example, data C with ancestors B and A pushes C, B, A and pops A, B, C.
		 */
		private static Stack<InvocationData> getReverseStackOnCursor(InvocationData pivot) {
			Stack<InvocationData> reversedStack = new Stack<InvocationData>();
			while(pivot!=null) {
				reversedStack.push(pivot);
				pivot = getParent(pivot);
			}
			return reversedStack;
		}

		
		/**
		 * Socket form of replayAppMapOnStack: the stack type comes from AppMapService for the
		 * given level and owner type, the helper's executeOnStack takes the place of
		 * executeAppMap, and orphan mode is always off.
		 */
		public static void replayForSockets(
				String ownerType,
				String level,
				InvocationData data,
				Integer absolutetracerindex,
				ManagedSocketMapHelper.ManagedSocketHelperReplayer executer
				) {
			try {
				if(data==null || data.isTransactionAborted()) {
					return;
				}
				IStackType stackType = AppMapService.getStackType(level,ownerType );
				IAppMapStack appMapStack = AppMapService.getStack(stackType);
				// The Integer index is unboxed here, so a null index raises NullPointerException,
				// which the Throwable handler below logs.
				final AppMapReplayerTracerCallback callback = searchPreviousTracerAndExecute(stackType,appMapStack,data,absolutetracerindex,false);
				try {
					executer.executeOnStack(appMapStack);
				} finally {
					if(callback!=null) 
						callback.shutdown();
				}
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t) {
				if(fFeedback!=null) {
					fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
					fFeedback.debug(kModule, "Error while replying app map", t);
				}
			}
		}
		
		/**
		 * Replay all the properly set tracers of this cross process cache.
		 */
		public static void replayAppNamesCrossProcess(IAgent fAgent, SharedCrossProcessData cache) {
			try {
				// Starts from the top app map element on the virtual stack, which is kept even
				// without a replayer factory, and then follows the app map parents that have one.
				InvocationData pivot = (InvocationData) VirtualStack.peekAppMap();
				Stack<InvocationData> reversedStack = new Stack<InvocationData>();
				while(pivot!=null) {
					reversedStack.push(pivot);
					pivot = getAppMapParent(pivot);
				}
				// The agent triplet is pushed to the cache only when at least one invocation will
				// be replayed.
				if(!reversedStack.isEmpty()) {
					AppMapApplicationNameTracer.pushAgentTriplet(fAgent, cache);
				}
				InvocationData data = null;
				 // Outermost invocation first; each one has its cross-process cache ensured before
				 // its name tracers are replayed into the shared cache.
				 while(!reversedStack.empty()) {
					 data = (InvocationData) reversedStack.pop();
					 data.ensureCrossProcessCache();
					 ITracer tracers[] = data.getTracersByType(IAppMapReplayerTracer.class);
					 for(int i=0;i<tracers.length;i++){
							if(tracers[i]!=null) {
						 		final IAppMapReplayerTracer previousAppMapTracer = (IAppMapReplayerTracer) tracers[i];
						 		// Unlike the stack replay, actsOnStack is not consulted here, so
						 		// every name tracer is replayed, and each must be an
						 		// AppMapApplicationNameTracer for the cast to succeed.
						 		if(previousAppMapTracer.isAppMapNameTracer()) {
						 			AppMapApplicationNameTracer tracer = (AppMapApplicationNameTracer) previousAppMapTracer;
						 			tracer.replay_crossProcess(data,cache);
						 		}
							}
					 	}
				 }
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t) {
				if(fFeedback!=null) {
					fFeedback.error(kModule, "Error while replying app map " + t.getMessage());
					fFeedback.debug(kModule, "Error while replying app map", t);
				}
			}
			
		}

}
