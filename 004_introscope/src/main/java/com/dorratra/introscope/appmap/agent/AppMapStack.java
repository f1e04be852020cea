/*
 * Keeps a per-thread-of-execution stack of components as they are entered and left, and turns each
 * removal into map data reported through an IAppMapDecisionSupportBean (the oracle). Adding a
 * component pushes a TransactionStackElement. Removing one pops the top element, merges its
 * callback parameters and picks its parent (the new top) or, at the bottom, an external or remote
 * caller. The oracle is then asked whether the edge, the node metrics and any parent-child
 * relation are new before they are sent. Each send carries a callback that undoes the uniqueness
 * record when delivery fails. Adds and removes must pair in stack order. The cross-process cache
 * and a static thread-local are shared with other code on the thread.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.trace.AUniqueCandidate;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.MetricNamesThreadLocalHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.ICallBackOnSent;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.impl.AAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.impl.AbstractAppMapElement;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Only the map-component methods build anything. The inherited blame-stack and boundary hooks are
 * empty or return fixed values.
 */
public class AppMapStack implements IBlameStack,
		IAppMapStack {
	
	/**
	 * Callback that writes its preformed name/value pair and any stored parameter map into the map
	 * it is given.
	 */
	public static class AppMapPreformedCallback extends PreformedCallback {

		public AppMapPreformedCallback(HashMap params) {
			super(params);
		}

		public AppMapPreformedCallback(String paramName, String paramValue) {
			super(paramName, paramValue);
		}

		/**
		 * The identity check skips putAll when the target is the very map held in fParams, so the
		 * entries are not copied onto themselves. directAddMapComponent and the HashMap overload
		 * of addMapComponent pass one map as both the element parameters and the callback
		 * parameters.
		 */
		public void IComponentParameterCallback_addParameters(Map parameters) {
			// singleton params
			if (fName1 != null) {
				parameters.put(fName1, fValue1);
			}

			// are there also stored params?
			if (parameters != fParams // test actual passed in map not
					// counting nested compound callbacks
					&& fParams != null && fParams.size() > 0) {
				parameters.putAll(fParams);
			}
		}
	}

	private static final Module kModule = new Module("AppMapStack");

	/**
	 * Doubly linked list used as the stack. Its tail is the top (current component) and its head
	 * is the root.
	 */
	private StackLinkedList fComponentStack;

	/**
	 * Element/parent pairs popped while an owner was a delayed instance. They are replayed,
	 * without metrics, for the next non-delayed local owner and then cleared.
	 */
	private HashSet fDelayedEdgeSet;

	private final IStackType fType;

	private IAgent fAgent;

	private final String fTypeString;

	private final String fOwnerString;

	/**
	 * False when no oracle was supplied. Most public map-component methods then do nothing.
	 */
	private final boolean fShouldRun;

	/**
	 * Holds the name passed to the last removal that left the stack non-empty. It is null after
	 * the stack empties or after a HashMap-parameter add.
	 */
	private String fLastPoppedComponent;

	private final IAppMapDecisionSupportBean fOracle;

	public AppMapStack(IAgent agent, IStackType type, String typeString,
			String ownerString, IAppMapDecisionSupportBean oracle) {
		fAgent = agent;
		fType = type;
		fTypeString = typeString;
		fOwnerString = ownerString;
		fComponentStack = new StackLinkedList();
		fDelayedEdgeSet = new HashSet();

		fOracle = oracle;
		fShouldRun = (fOracle != null);

		fLastPoppedComponent = null;
	}

	/**
	 * Static, so every AppMapStack on the same thread shares it. It holds the vertex whose metrics
	 * were last found unique, which a parent-level stack later reports as the child of its own
	 * vertex.
	 */
	private static ThreadLocal fChildInChildParentRelation = new ThreadLocal();

	public void setEndBoundary(String component) {
		// do nothing.
	}

	public void setFrontBoundary(String component) {
		// do nothing
	}

	public void endBoundaryPopped(String component) {
	}

	public void frontBoundaryPopped(String component) {
	}

	public void IBlameStack_addComponent(String component) {
		// do nothing.
	}

	public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
		// do nothing.
	}

	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
		// do nothing.
	}

	/**
	 * Attaches the pair to the current top element. It is merged into that element's parameters
	 * only when markDependency runs. Nothing happens on an empty stack.
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
		TransactionStackElement top = peek();
		if (top != null) {

			top.addCallbackParams(paramName, paramValue);
		}
	}

	/**
	 * Targets the bottom (root) element rather than the top. It is a no-op when the stack is
	 * empty.
	 */
	public void addRootParameter(String key, String value) {
		if (fComponentStack != null) {
			TransactionStackElement root = (TransactionStackElement) fComponentStack
					.getHead();
			if (root != null) {
				root.addCallbackParams(key, value);
			}
		}
	}

	/**
	 * Runs the callback into the map. Any failure other than ThreadDeath is logged at verbose
	 * level and swallowed, and a failure while logging is swallowed too. This keeps bad parameter
	 * callbacks from breaking the traced code.
	 */
	private void addCallbackParameters(IComponentParameterCallback callback,
			Map map) {
		try {
			if (callback != null) {
				callback.IComponentParameterCallback_addParameters(map);
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getFeedback()
						.verbose(
								kModule,
								getLocalizer()
										.IStringLocalizer_getLocalizedString(
												"Agent_Transaction_Trace_Error_Accessing_Parameters"));
				getFeedback().verbose(t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable e) {
			}
		}
	}

	private boolean evaluateCrossProcessUniqueness(
			IUniqueCandidate component) {
		return getOracleInstance().evaluateCrossProcessUniqueness(component);
	}

	private boolean evaluateDependencyUniqueness(
			IUniqueCandidate component) {
		return getOracleInstance().evaluateDependencyUniqueness(component);

	}

	/**
	 * Builds an element with a fresh empty parameter map and makes it the new top.
	 */
	private void handleAdd(String component, IComponentParameterCallback callback, IAppMapOwner currentOwner) {
		TransactionStackElement element = new TransactionStackElement(this, component,
				callback,currentOwner);

		push(element);
	}

	/**
	 * A null parameters map is replaced by a new HashMap inside the element constructor.
	 */
	private void handleAdd(String component, Map parameters,
			IComponentParameterCallback callback, IAppMapOwner currentOwner) {

		TransactionStackElement element = new TransactionStackElement(this, component,
				parameters, callback,currentOwner);

		push(element);
	}

	public void IBlameStack_removeComponent(String component) {
		// do nothing
	}

	/**
	 * Pairs the node at the far end of a candidate edge (the parent node or the external caller)
	 * with the callback to run when that edge is sent.
	 */
	private static class TailCallbackWrapper {
		ICallBackOnSent callback;
		IAppMapStackCollectDataStructure fTail;

		public TailCallbackWrapper(IAppMapStackCollectDataStructure tail, ICallBackOnSent callback2) {
			fTail = tail;
			callback = callback2;
		}
	}

	/**
	 * Pops the top element and reports what it implies. The pop happens even when there are no
	 * owners, so the stack stays balanced. The popped element is named by the stack, not by the
	 * component argument, which is only used for tracing and for fLastPoppedComponent.
	 */
	private void handleRemove(String component,
			IComponentParameterCallback endCallback,
			final ICallBackOnSent callbackOnError,
			boolean handleCrossCorrelation) {
		if (getFeedback().isTraceEnabled(kModule)) {
			getFeedback().trace(
					kModule,
					"(" + fOwnerString + ") " + "handleRemove " + component + " cacheFlag " +getSharedProcessDataCache().getDependencyPropagationFlag());
		}
		Assertion.wilyAssert(false);
		// A removal on an empty stack reports nothing and leaves fLastPoppedComponent unchanged.
		if (!fComponentStack.isEmpty()) {
			boolean areMetricsEnabled = AppMapService.areMetricsEnabled();
			TransactionStackElement element = pop();
			if (!fComponentStack.isEmpty()) {
				fLastPoppedComponent = component;
			} else {
				if (getFeedback().isTraceEnabled(kModule)) {
					getFeedback().trace(
							kModule,
							"(" + fOwnerString + ") " 
							+ "is now empty.");
				}
				fLastPoppedComponent = null;
			}
			Assertion.wilyAssert(false);
			// Parameters must be merged before they are read, since createVertexFromElement and
			// evaluateEdgeUniqueness look up "nodeType" in the merged maps.
			element.markDependency();
			TransactionStackElement parent = peek();
			final SharedCrossProcessData cache = getSharedProcessDataCache();
			// With a parent present, the parent becomes the calling component recorded in the
			// cross-process cache, so outgoing calls made from here carry its name and type. At
			// the bottom of the stack both values are cleared.
			if (parent != null) {
				parent.markDependency();

				if (handleCrossCorrelation) {
					AppMapCrossProcessHelper.setCallingComponentName(cache,
							getStackType(), parent.getComponent());
					AppMapCrossProcessHelper.setCallingComponentType(cache,
							(String) parent.getParameters().get("nodeType"));
				}
			} else {
				if (handleCrossCorrelation) {
					AppMapCrossProcessHelper.setCallingComponentName(cache,
							getStackType(), (String) null);
					AppMapCrossProcessHelper.setCallingComponentType(cache,
							(String) null);

				}
			}
			IOwnerRepository owners = getOracleInstance().getCurrentOwnerList(
					fOwnerString);
			// No owner means nothing can be attributed. The method returns here after the pop with
			// nothing reported.
			if (owners == null || owners.isEmpty()) {
				return;
			}
			Map uniqueMetrics = null;
			// Metric uniqueness is only evaluated on the class-method stack type. Otherwise
			// uniqueMetrics stays null and counts as not unique.
			if (areMetricsEnabled
					&& getStackType() == AppMapService.kStackTypeClassMethodApp) {
				uniqueMetrics = getUniqueMetrics(element);
			}
			String level = fTypeString;
			boolean isParentLevel = getOracleInstance().isParentLevel(level);
			if (owners.hasLocalOwners()) {
				Iterator locals = owners.getCurrentLocalOwners().iterator();
				while (locals.hasNext()) {
					IAppMapOwner owner = (IAppMapOwner) locals.next();
					// For a delayed owner the edge is only remembered. The first non-delayed local
					// owner seen later replays every remembered pair with null metrics and then
					// reports the current one. Example: owners [delayed D, normal N] popping B
					// over A stores (B,A), then under N reports (B,A) and then (B,A) again with
					// metrics.
					if (owner.isDelayedInstance()) {
						fDelayedEdgeSet.add(new DelayedEdge(element, parent));
					} else {
						if (!fDelayedEdgeSet.isEmpty()) {
							Iterator i = fDelayedEdgeSet.iterator();
							while (i.hasNext()) {
								DelayedEdge e = (DelayedEdge) i.next();

								handleOwnersEdges(cache, e.getElement(), e
										.getParent(), null,
										isParentLevel, owner, owners, false,
										endCallback, callbackOnError);

							}
							fDelayedEdgeSet.clear();
						}
						handleOwnersEdges(cache, element, parent, uniqueMetrics,
							isParentLevel, owner, owners, false, endCallback,
							callbackOnError);
					}
				}
			}
			// Remote owners are handled with isRemote true, so a bottom-of-stack pop is linked to
			// the calling component from the cross-process cache rather than to the OutsideWorld
			// node.
			if (owners.hasRemoteOwners()) {
				Iterator remotes = owners.getCurrentRemoteOwners().iterator();
				while (remotes.hasNext()) {
					IAppMapOwner owner = (IAppMapOwner) remotes.next();
					handleOwnersEdges(cache, element, parent, uniqueMetrics,
							isParentLevel, owner, owners, true, endCallback,
							callbackOnError);
				}
			}
		}
	}

	private IAppMapOwner getCurrentOwner() {
		return AppMapNameHelperFactory.getCurrentApplicationOwner();
	}

	/**
	 * A vertex for the popped element is built only when something about it will be sent: unique
	 * metrics, a unique edge, or a pending child on a parent-level stack. If the element has no
	 * "nodeType" parameter, no vertex is built and nothing is reported for this owner.
	 */
	private void handleOwnersEdges(SharedCrossProcessData cache,
			TransactionStackElement element, TransactionStackElement parent,
			Map uniqueMetrics, boolean isParentLevel, IAppMapOwner owner,
			IOwnerRepository repository, boolean isRemote,
			IComponentParameterCallback endCallback,
			final ICallBackOnSent callbackOnError) {
		IAppMapStackCollectDataStructure head = null;
		TailCallbackWrapper callback = evaluateEdgeUniqueness(cache, parent, element,
				owner, isRemote, repository, endCallback, callbackOnError);

		boolean isEdgeUnique = (callback != null);
		boolean isMetricsUnique = (uniqueMetrics != null);
		boolean childWasSet = fChildInChildParentRelation.get() != null;

		if (isMetricsUnique
				|| isEdgeUnique
				|| (isParentLevel && childWasSet)) {
			head = createVertexFromElement(element, endCallback);

		}

		if (head == null) {
			return;
		}

		if (isMetricsUnique) {
			reportMetricsForVertex(getOracleInstance(), head, uniqueMetrics,
					callbackOnError);
		}

		// On a parent-level stack the vertex left in the thread-local by an earlier pop becomes
		// the child of this vertex. This requires that the oracle has not yet seen the pair.
		if (isParentLevel) {
			final IAppMapStackCollectDataStructure childCandidate = (IAppMapStackCollectDataStructure) fChildInChildParentRelation
					.get();
			if (childCandidate != null) {
				final IUniqueCandidate uniqueCandidate = AUniqueCandidate.getInstance(
								childCandidate.getUniqueKeyObject(), head
										.getUniqueKeyObject());
				if (getOracleInstance().evaluateParentChildUniqueness(
						uniqueCandidate)) {
					getOracleInstance().reportParentChildRelation(
							new ICallBackOnSent() {

								// A failed send undoes the parent-child uniqueness record so the
								// relation can be tried again, then forwards the result to the
								// caller's callback.
								public void onSent(boolean success) {
									if (success == false) {
										getOracleInstance()
												.revertParentChildUniqueness(
														uniqueCandidate);
									}
									if (callbackOnError != null) {
										callbackOnError.onSent(success);
									}

								}

							}, head, childCandidate);
				}
			}
		}
		// Runs after the parent-child step so it reads the previous value first. Only a vertex
		// with unique metrics is kept as the next child candidate; otherwise the slot is cleared.
		if (isMetricsUnique == false) {
			fChildInChildParentRelation.set(null);
		} else {
			fChildInChildParentRelation.set(head);
		}

		if (isEdgeUnique) {
			// Reports the popped element's vertex together with the far-end node from the wrapper,
			// plus the owners of both.
			reportEdge(callback.callback, head, callback.fTail, owner, head
					.getOwner(), callback.fTail.getOwner());
		}

	}

	/**
	 * Returns the far-end node and a revert-on-failure callback when the edge is new, or null when
	 * it is not. With no parent the edge is keyed as a cross-process link from a caller. With a
	 * parent it is keyed as a dependency between the two components.
	 */
	private TailCallbackWrapper evaluateEdgeUniqueness(SharedCrossProcessData cache,
			TransactionStackElement parent, TransactionStackElement element,
			IAppMapOwner owner, boolean isRemote, IOwnerRepository repository,
			IComponentParameterCallback endCallback,
			final ICallBackOnSent callbackOnError) {

		if (parent == null) {
			// cross Process !.
			String headName = null;
			String headType = null;
			String headHost = null;
			String headProcess = null;
			String headAgent = null;
			IAppMapOwner headOwner = null;
			if (isRemote) {
				headName = AppMapCrossProcessHelper
						.getCallingComponentName(cache, getStackType());
				headType = AppMapCrossProcessHelper
						.getCallingComponentType(cache);
				headHost = AppMapCrossProcessHelper.getCallingHost(cache);
				headProcess = AppMapCrossProcessHelper.getCallingProcess(cache);
				headAgent = AppMapCrossProcessHelper.getCallingAgent(cache);
				headOwner = repository.getLastRemoteOwner();
			} else {
				// A local owner with nothing below the popped element gets these fixed placeholder
				// values and the null owner instance.
				headName = "OutsideWorld";
				headType = "External";
				headHost = "Unknown";
				headProcess = "Unknown";
				headAgent = "None";
				headOwner = AppDef.getNullInstance();
			}
			String headLevel = fTypeString;

			// The external caller is keyed by name, type, level, host, process and agent. The edge
			// key combines it with the element's component and the owner.
			AUniqueCandidate externalUniqueCandidate = AUniqueCandidate.getInstance(headName,
					headType, headLevel, headHost, headProcess, headAgent);

			final AUniqueCandidate keyInMap = AUniqueCandidate.getInstance(element
					.getComponent(), externalUniqueCandidate, owner);

			if (evaluateCrossProcessUniqueness(keyInMap)) {
				if (getFeedback().isTraceEnabled(kModule)) {
					getFeedback().trace(kModule,
							"parent is null and crossprocess is unique");
				}
				Map userproperties = getUserDefinedProperties(endCallback);
				IAppMapStackCollectDataStructure head = getOracleInstance()
						.getNode(headHost, headProcess, headAgent, headName,
								headType, headLevel, false, userproperties,
								headOwner);
				ICallBackOnSent callback = new ICallBackOnSent() {

					public void onSent(boolean success) {
						if (success == false) {
							getOracleInstance()
									.revertCrossProcessUniqueness(keyInMap);
						}
						if (callbackOnError != null) {
							callbackOnError.onSent(success);
						}

					}

				};
				return new TailCallbackWrapper(head, callback );
			} else {
				if (getFeedback().isTraceEnabled(kModule)) {
					getFeedback().trace(kModule,
							"Edge is not unique. Skipping it.");
				}
				return null;
			}
		} else {
			// EDGES.
			final IUniqueCandidate dependencyUniqueCandidate = getUniqueCandidateDependency(
					parent, element, owner);
			if (evaluateDependencyUniqueness(dependencyUniqueCandidate)) {
				Object headTypeObj = null;
				Map params = null;
				if (parent != null && (params = parent.getParameters()) != null) {
					headTypeObj = params.get("nodeType");
				}
				// A parent without a "nodeType" parameter yields no edge, even when the dependency
				// was judged unique.
				if (headTypeObj != null) {
					String headType = headTypeObj.toString();
					String headLevel = fTypeString;
					Map userproperties = getUserDefinedProperties(endCallback);

					final IAppMapStackCollectDataStructure head = getOracleInstance()
							.getNode(null, null, null, parent.getComponent(),
									headType, headLevel, false,
									userproperties, parent.fOwner);

					ICallBackOnSent callback = new ICallBackOnSent() {

						public void onSent(boolean success) {
							if (success == false) {
								getOracleInstance().revertDependencyUniqueness(
										dependencyUniqueCandidate);
							}
							if (callbackOnError != null) {
								callbackOnError.onSent(success);
							}

						}

					};
					return new TailCallbackWrapper(head, callback);
				} else {
					return null;
				}

			} else {
				if (getFeedback().isTraceEnabled(kModule)) {
					getFeedback().trace(kModule,
							"Edge is not unique. Skipping it.");
				}
				return null;
			}

		}
	}

	/**
	 * A non-null result, even an empty one, makes handleOwnersEdges treat metrics as unique.
	 * reportMetricsForVertex then sends nothing for an empty map.
	 */
	private Map getUniqueMetrics(TransactionStackElement element) {
		Map result = MetricNamesThreadLocalHelper
				.evaluateMetrixUniquenes(getOracleInstance());
		if (getFeedback().isTraceEnabled(kModule)) {
			getFeedback().trace(kModule,
					"Evaluating metrix uniquenes: " + element.getComponent()
							+ ";" + result);
		}
		return result;
	}

	/**
	 * Builds the node for the popped element at this stack's level with the element's own owner.
	 * It returns null when the element is null, has no parameters, or lacks "nodeType".
	 */
	private IAppMapStackCollectDataStructure createVertexFromElement(
			TransactionStackElement element, IComponentParameterCallback endCallback) {
		Object typeObj = null;
		Map params = null;
		if (element != null && (params = element.getParameters()) != null) {
			typeObj = params.get("nodeType");
		}

		if (typeObj != null) {

			String type = typeObj.toString();
			Map userproperties = getUserDefinedProperties(endCallback);

			IAppMapStackCollectDataStructure tail = getOracleInstance()
					.getNode(null, null, null, element.getComponent(), type,
							fTypeString, true, userproperties, element.fOwner);
			return tail;
		}
		return null;
	}

	/**
	 * endCallback must not be null. directRemoveMapComponent substitutes kNullCallback, and the
	 * other removal paths pass it in unchanged.
	 */
	private Map getUserDefinedProperties(IComponentParameterCallback endCallback) {

		HashMap userproperties = new HashMap();

		endCallback.IComponentParameterCallback_addParameters(userproperties);
		return userproperties;
	}

	/**
	 * The head is replaced by its clone before the edge is built, so the property removals done in
	 * includeExternalBizParams act on the clone. The edge is sent as a one-element list.
	 */
	private void reportEdge(ICallBackOnSent callback, IAppMapStackCollectDataStructure head,
			IAppMapStackCollectDataStructure tail, IAppMapOwner owner, IAppMapOwner headOwner,IAppMapOwner tailOwner) {
		head = (IAppMapStackCollectDataStructure)head.cloneObject();

		AAppMapEdge edge = (AAppMapEdge) getOracleInstance().getEdge(owner, head, tail, headOwner, tailOwner);
		if (edge != null) {
			includeCorParams(edge.getParameters());
			includeExternalBizParams(head, tail, edge.getUserDefinedProperties());

			List myList = new ArrayList();
			myList.add(edge);
			getOracleInstance().reportEdge(callback, myList);
		}

	}

	/**
	 * Moves the map stored under "x-apm-bt" in the head's user-defined properties into the edge's
	 * properties. It then removes that key from the head and, when present, from the tail.
	 */
	private void includeExternalBizParams(IAppMapStackCollectDataStructure head, IAppMapStackCollectDataStructure tail,
			Map userDefinedProperties) {
		if (head != null) {
			Map headProp = ((AbstractAppMapElement) head)
					.getUserDefinedProperties();
			if (headProp != null) {
				if (headProp.get("x-apm-bt") != null) {
					userDefinedProperties.putAll((Map) headProp
							.get("x-apm-bt"));
					headProp.remove("x-apm-bt");
					if (tail != null) {
						Map tailProp = ((AbstractAppMapElement) tail)
								.getUserDefinedProperties();
						if (tailProp != null) {
							tailProp.remove("x-apm-bt");
						}
					}
				}
				if (headProp.get("x-apm-bt") != null) {
					userDefinedProperties.putAll((Map) headProp
							.get("x-apm-bt"));
					headProp.remove("x-apm-bt");
					if (tail != null) {
						Map tailProp = ((AbstractAppMapElement) tail)
								.getUserDefinedProperties();
						if (tailProp != null) {
							tailProp.remove("x-apm-bt");
						}
					}
				}
			}
		}
	}

	/**
	 * The dependency key is made from the parent component, the child component, this stack's
	 * level and the owner.
	 */
	private IUniqueCandidate getUniqueCandidateDependency(
			TransactionStackElement parent, TransactionStackElement child,IAppMapOwner owner) {
		return AUniqueCandidate.getInstance(parent.getComponent(),
				child.getComponent(), fTypeString,owner);

	}

	public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
		// do nothing
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	public boolean IBlameStack_isEmpty() {
		return fComponentStack.isEmpty();
	}

	/**
	 * Also clears the static thread-local, which drops any pending child candidate for every
	 * AppMapStack on this thread.
	 */
	public void IBlameStack_tearDown() {
		fComponentStack.clear();
		fDelayedEdgeSet.clear();
		fChildInChildParentRelation.set(null);
	}

	public boolean noteBoundaryError() {
		// do nothing
		return false;
	}

	private TransactionStackElement peek() {
		return (TransactionStackElement) fComponentStack.getTail();
	}

	private void push(TransactionStackElement component) {
		fComponentStack.add(component);
	}

	/**
	 * Returns null when the list is empty. handleRemove only calls it after checking for that.
	 */
	private TransactionStackElement pop() {
		Assertion.wilyAssert(false);
		return (TransactionStackElement) fComponentStack.removeLast();
	}

	/**
	 * One stack entry. It holds the component name, its owner, a parameter map and the callback
	 * whose output is merged into that map.
	 */
	private static class TransactionStackElement {

		private final AppMapStack fParent;

		final String fComponent;

		/**
		 * Not final: addCallbackParams replaces it with a compound callback wrapping the old one.
		 */
		public IComponentParameterCallback fCallback;

		public ParameterGatheringCallback fParamCallback;

		/**
		 * The map handed in at construction is kept as is and is later written to by
		 * markDependency.
		 */
		final Map fParams;

		TransactionStackElement fPrevious;

		TransactionStackElement fNext;

		final  IAppMapOwner fOwner;

		public TransactionStackElement(AppMapStack parent,
				String component,
				IComponentParameterCallback callback, IAppMapOwner currentOwner) {

			fParent = parent;
			fComponent = component;
			fCallback = callback;
			fOwner = currentOwner;

			fParamCallback = null;
			fNext = null;
			fPrevious = null;
			fParams = new HashMap();

		}

		public TransactionStackElement(AppMapStack parent,
				String component, Map parameters,
				IComponentParameterCallback callback, IAppMapOwner currentOwner) {
			fParent = parent;
			fComponent = component;
			fCallback = callback;
			fOwner = currentOwner;

			fParamCallback = null;
			fNext = null;
			fPrevious = null;
			if (parameters == null) {
				fParams = new HashMap();
			} else {
				fParams = parameters;
			}

		}

		/**
		 * Collects the parameters supplied by this element's callback into
		 * its own parameter map.
		 */
		public void markDependency() {
			fParent.addCallbackParameters(fCallback, fParams);
		}

		public Map getParameters() {
			return fParams;
		}

		public String getComponent() {
			return fComponent;
		}

		/**
		 * Links this element after the old tail. The list updates its own tail pointer afterwards.
		 */
		void addAfter(TransactionStackElement oldTail) {
			oldTail.fNext = this;
			this.fPrevious = oldTail;
			this.fNext = null; // just in case.
		}

		TransactionStackElement getPrevious() {
			return fPrevious;
		}

		/**
		 * The first call wraps the existing callback together with a new gathering callback. Later
		 * calls add to that same gatherer, so two extra parameters still give only one compound
		 * wrapper. The values reach fParams only on markDependency.
		 */
		public void addCallbackParams(String paramName, String paramValue) {
			if (fParamCallback == null) {
				fParamCallback = new ParameterGatheringCallback();
				fCallback = new CompoundComponentParameterCallback(fCallback,
						fParamCallback);
			}
			fParamCallback.addParameter(paramName, paramValue);
		}

		public String toString() {
			return getComponent();
		}
	}
	/**
	 * Equality and hashing use the element and parent references. TransactionStackElement does not
	 * override equals, so the same popped pair stored twice in fDelayedEdgeSet is kept once.
	 */
	private static class DelayedEdge {
		private TransactionStackElement fElement;
		private TransactionStackElement fParent;

		public DelayedEdge(TransactionStackElement element,
				TransactionStackElement parent) {
			this.fElement = element;
			this.fParent = parent;
		}

		public TransactionStackElement getElement() {
			return fElement;
		}

		public TransactionStackElement getParent() {
			return fParent;
		}

		public String toString() {
			return fParent.toString() + " -> " + fElement.toString();
		}
		/**
		 * Standard 31-based combination of the two references' hash codes, with 0 for a null side.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((fElement == null) ? 0 : fElement.hashCode());
			result = prime * result
					+ ((fParent == null) ? 0 : fParent.hashCode());
			return result;
		}
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final DelayedEdge other = (DelayedEdge) obj;
			if (fElement == null) {
				if (other.fElement != null)
					return false;
			} else if (!fElement.equals(other.fElement))
				return false;
			if (fParent == null) {
				if (other.fParent != null)
					return false;
			} else if (!fParent.equals(other.fParent))
				return false;
			return true;
		}
	}
	
	public String[] getDefaultBackendData() {
		return null;
	}

	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent) {
		// do nothing
	}

	public BlameStackSnapshot getDefaultBackendSnapshot() {
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	public int getSize() {
		return fComponentStack.getSize();
	}

	/**
	 * Head is the bottom and tail is the top. Nodes are linked through their own fPrevious/fNext
	 * fields, so an element can be in only one list at a time. size is kept in step by add and
	 * both removal methods.
	 */
	private static class StackLinkedList {
		private TransactionStackElement head;

		private TransactionStackElement tail;

		private int size;

		StackLinkedList() {
			init();
		}

		private void init() {
			tail = null;
			head = null;
			size = 0;

		}

		void clear() {
			init();
		}

		void add(TransactionStackElement e) {
			// When the list is empty the new element becomes both head and tail.
			if (tail == null) {
				tail = e;
				head = e;
			} else {
				e.addAfter(tail);
			}
			tail = e;
			size++;
		}

		TransactionStackElement getHead() {
			return head;
		}

		TransactionStackElement getTail() {
			return tail;
		}

		public int getSize() {
			return size;
		}

		/**
		 * When the last element is removed, head is cleared too. On an empty list nothing changes
		 * and null is returned.
		 */
		TransactionStackElement removeLast() {
			TransactionStackElement result = tail;
			if (result != null) {
				tail = result.getPrevious();
				if (tail != null) {
					tail.fNext = null;
				} else {
					head = null;
				}
				size--;
			}
			return result;
		}

		boolean isEmpty() {

			if (size == 0) {
				return true;
			} else {
				return false;
			}
		}

		int size() {
			return size;
		}

		/**
		 * Removes the top only when its name equals the argument. A mismatch leaves the stack
		 * untouched without any report.
		 */
		public void pop(String component) {
			TransactionStackElement result = tail;
			if (result != null && result.fComponent.equals(component)) {
				tail = result.getPrevious();
				if (tail != null) {
					tail.fNext = null;
				} else {
					head = null;
				}
				size--;
			}

		}

	}

	/**
	 * Stack types are compared by reference. A call for another type is ignored. kNullCallback
	 * supplies no user-defined properties.
	 */
	public void removeMapComponent(IStackType type, String component) {
		if (fShouldRun) {

			if (type == getStackType()) {
				handleRemove(component, IComponentParameterCallback.kNullCallback,
						null, true);
			}
		}
	}

	public void addMapComponent(IStackType type, String component) {
		if (fShouldRun) {

			if (type == getStackType()) {
				handleAdd(component, IComponentParameterCallback.kNullCallback, getCurrentOwner());
			}
		}
	}

	/**
	 * The single name/value pair travels in a preformed callback and is merged into the element's
	 * map when it is popped.
	 */
	public void addMapComponent(IStackType type, String component,
			String paramName, String paramVal) {
		if (fShouldRun) {
			if (type == getStackType()) {
				handleAdd(component, new AppMapPreformedCallback(paramName,
						paramVal), getCurrentOwner());
			}
		}
	}
	
	public boolean getHeadFilteringStatus() {
		return false;
	}

	public boolean shouldCurrentTraceBePropagated() {
		return false;
	}

	/**
	 * Adds correlation data only when a correlation ID is present. The sequence number is added
	 * only when both the ID object and its string are non-null. CallerName is put even if the
	 * incoming node ID is null.
	 */
	private void includeCorParams(Map parameters) {
		SharedCrossProcessData cache = getSharedProcessDataCache();
		if (cache != null) {
			String corid = cache.getCorrelationID();
			if (corid != null) {
				parameters.put("CorCrossProcessData", corid);
				SequenceId id = cache.getSeqID();
				if (id != null) {
					String seqid = id.getSequenceId();
					if (seqid != null) {
						parameters.put("SeqNoCrossProcessData", seqid);
					}
				}
				String calledByNodeId = cache.getIncomingCalledByNodeId();
				parameters.put("CallerName", calledByNodeId);
			}
		}
	}

	/**
	 * Unlike the type-checked overloads, this runs without checking fShouldRun or the stack type.
	 */
	public void directAddMapComponent(String component, HashMap parameters) {
		handleAdd(component, parameters, new AppMapPreformedCallback(parameters), getCurrentOwner());
	}

	/**
	 * Besides pushing, it records the new component and its "nodeType" as the calling component in
	 * the cross-process cache. params must not be null, since "nodeType" is read from it directly.
	 */
	public void addMapComponent(IStackType type, String component,
			HashMap params) {

		if (fShouldRun) {

			if (type == getStackType()) {
				SharedCrossProcessData cache = getSharedProcessDataCache();

				handleAdd(component, params, new AppMapPreformedCallback(params), getCurrentOwner());
				AppMapCrossProcessHelper.setCallingComponentName(cache,
						getStackType(), component);
				AppMapCrossProcessHelper.setCallingComponentType(cache,
						(String) params.get("nodeType"));
				fLastPoppedComponent = null;

			}
		}
	}

	public void removeMapComponent(IStackType type, String component,
			IComponentParameterCallback endCallback) {
		if (fShouldRun) {

			if (type == getStackType()) {

				handleRemove(component, endCallback, null, true);

			}

		}
	}

	/**
	 * Passes false for cross-correlation, so the cross-process cache's calling component is left
	 * unchanged by this removal.
	 */
	public void directRemoveMapComponent(String component,
			IComponentParameterCallback endCallback,
			final ICallBackOnSent callbackOnError) {
		if (fShouldRun) {
			if (endCallback == null) {
				handleRemove(component, IComponentParameterCallback.kNullCallback,
						callbackOnError, false);
			} else {
				handleRemove(component, endCallback,
						callbackOnError, false);
				
			}
		}
	}

	public void directRemoveMapComponent(String component,
			IComponentParameterCallback callback) {
		directRemoveMapComponent(component, callback, null);
		
	}

	public boolean hasFrontBoundary() {
		return false;
	}

	private IModuleFeedbackChannel getFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}

	private IStringLocalizer getLocalizer() {
		return fAgent.IAgent_getStringLocalizer();

	}

	private IAppMapDecisionSupportBean getOracleInstance() {
		return fOracle;
	}

	public String toString() {
		String head = null;
		String tail = null;
		
		TransactionStackElement headEle= fComponentStack.getHead();
		TransactionStackElement tailEle = fComponentStack.getTail();
		if (headEle!=null){
			head = headEle.getComponent();
		}
		if (tailEle!=null){
			tail = tailEle.getComponent();
		}
		return "[AppMapStackStack: head="+ head + ", tail="+ tail+"]";
	}

	/**
	 * Static lookup of the thread's cross-process cache, so every stack shares the same data.
	 */
	protected static SharedCrossProcessData getSharedProcessDataCache() {
		return ComponentTracer.staticGetCrossProcessDataCache();
	}

	/**
	 * Sends a map from the vertex to {metric key, metric name}. If the send fails, every candidate
	 * in the batch has its node-metric uniqueness undone. The caller's callback is told the result
	 * either way. Nothing is sent for a null or empty map.
	 */
	private static void reportMetricsForVertex(
			final IAppMapDecisionSupportBean oracle,
			IAppMapStackCollectDataStructure tail, Map metrics,
			final ICallBackOnSent callbackOnError) {
		if (metrics != null && metrics.size() > 0) {
			Map metricData = new HashMap();
			final Map sentMetrics = new HashMap();

			final List revertList = new ArrayList();

			Iterator i = metrics.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				IUniqueCandidate metricCandidate = (IUniqueCandidate) entry
						.getValue();
				String metric = metricCandidate.getMetric();
				revertList.add(metricCandidate);
				sentMetrics.put(entry.getKey(), metric);
			}
			metricData.put(tail, sentMetrics);

			oracle.reportMetrics(new ICallBackOnSent() {

				public void onSent(boolean success) {
					if (success == false) {
						Iterator i = revertList.iterator();
						while (i.hasNext()) {
							IUniqueCandidate candidate = (IUniqueCandidate) i
									.next();
							oracle.revertNodeMetricUniquenes(candidate);
						}
					}
					if (callbackOnError != null) {
						callbackOnError.onSent(success);
					}
				}
			}, metricData);
		}
	}

	/**
	 * True only when the name equals the component of the last removal that left the stack
	 * non-empty. Example: push A, push B, remove "B" makes peek("B") true; then removing "A"
	 * empties the stack and later peeks return false.
	 */
	public boolean peekLastMapComponentWasMe(IStackType type, String component) {
		if (!fShouldRun) {
			return false;
		}
		if (type == getStackType()) {

			if (component != null && component.equals(fLastPoppedComponent)) {

				return true;

			} else {
				return false;
			}
		} else {
			return false;

		}
	}

	/**
	 * Silent removal. No parameters are merged, nothing is reported, and fShouldRun is not
	 * checked.
	 */
	public void popMapComponent(IStackType stackType, String component) {
		if (stackType == getStackType()) {
			if ((fComponentStack.isEmpty() == false)) {
				fComponentStack.pop(component);
			}
		}
	}
	
	public IStackType getStackType() {
		return fType;
	}
}
