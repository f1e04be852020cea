/*
 * Builds agent-side app map vertices and edges and queues them as node or edge commands on the
 * server connection obtained from the agent. The single instance is created lazily and reached
 * through getInstance. getNode and getEdge produce the structures, while reportEdge, reportMetrics
 * and reportParentChildRelation send them. Most public entries first return a null instance or
 * false when shouldNotRun says so. Four aged sets, each held in an AtomicReference, are created on
 * first use by getOrInitializeConcurrentSet and age with the period last stored by
 * startDataStructureAging, which also restarts aging on all four.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.appmap.agent.connection.DependencyMapEdgeCommand;
import com.dorratra.introscope.appmap.agent.connection.DependencyMapNodeCommand;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.util.adt.ConcurrentAgingThreadLocalHashMap;
import com.dorratra.util.adt.IAgedSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class AppMapOracle15 extends AppMapOracle implements ITraceSupport {
	
    /**
     * Holder idiom: kInstance is built when this nested class is first initialized, which happens
     * on the first getInstance call, and JVM class initialization makes that happen once across
     * threads.
     */
    private static final class AppMapOracleInstancer {
        private static final AppMapOracle15 kInstance = new AppMapOracle15();
    }

    static AppMapOracle15 getInstance() {
        return AppMapOracleInstancer.kInstance;
    }

	/**
	 * Hierarchy level names in enum declaration order; isParentLevel relies on this order, so the
	 * name at index 0 is the one known level not treated as a parent.
	 */
	List<String> parentTypes;
	
	private AppMapOracle15(){
		parentTypes = new ArrayList<String>(AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.values().length);
		for ( AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel level : Arrays.asList( AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.values() ) ) {
			parentTypes.add( level.name() );
		}
	}

    /**
     * Set view over the aging map: each member is a key, and every key maps to the same TRUE
     * value.
     */
    private static class MyConcurrentSet extends ConcurrentAgingThreadLocalHashMap<Object, Boolean> implements IAgedSet {
        private static final Boolean kStaticValue = Boolean.TRUE;
        private static final long serialVersionUID = 1L;

        public MyConcurrentSet(IntervalHeartbeat beat, IModuleFeedbackChannel feedback, boolean useThreadLocal, long agingTime, long updateAgingFrequency) {
            super(beat, feedback, useThreadLocal, agingTime, updateAgingFrequency);
        }

        public MyConcurrentSet(IModuleFeedbackChannel feedback, boolean useThreadLocal) {
            super(feedback, useThreadLocal);
        }

        public MyConcurrentSet(IModuleFeedbackChannel feedback, boolean useThreadLocal, int numberOfProcessors, int size) {
            super(feedback, useThreadLocal, numberOfProcessors, size);
        }

        @Override
        public boolean addAged(Object value) {
            // Reports a new member only when putAged returns null for the key; any non-null
            // return, as for an element already present, yields false.
            if (this.putAged(value, kStaticValue) == null) {
                return true;
            }

            return false;
        }

        @Override
        public boolean containsAged(Object value) {
            return containsKey(value);
        }
    }
    
    /**
     * All four references start as null and are filled on first access through
     * getOrInitializeConcurrentSet.
     */
    private final AtomicReference<IAgedSet> fCrossProcessEdgeMap =  new AtomicReference<IAgedSet>();
    private final AtomicReference<IAgedSet> fNoticedDependenciesMap =  new AtomicReference<IAgedSet>();
    private final AtomicReference<IAgedSet> fNoticedMetrics =  new AtomicReference<IAgedSet>();
    private final AtomicReference<IAgedSet> fParentChildMap =  new AtomicReference<IAgedSet>();
    
    /**
     * Aging period in milliseconds, written by startDataStructureAging and read when a set is
     * lazily created. It stays zero until then, so a set created earlier starts aging with zero.
     * It is volatile so creating threads see the latest value.
     */
    private volatile long edgeAgingValueFromCommand;


	@Override
	public boolean setAgent(IAgent agent) {
		if ( ! super.setAgent( agent ) ) {
			return false;
		}
		return true;
	}

	/**
	 *  null values for host, process, or agent get defaulted to values provided by the agent
	 * @param targetProperties Can not be null.
	 */
	@Override
	public IAppMapStackCollectDataStructure getNode(String host, 
													String process, 
													String agent, 
													String name, 
													String type,
													String level, 
													boolean isPhysical, 
													Map targetProperties,
													IAppMapOwner owner) {
    	// Builds a vertex carrying the label, creation and last-reported dates, abstraction and
    	// hierarchy levels, host/process/agent names, owner and the caller's target properties.
    	if ( shouldNotRun() ) {
    		return AAppMapVertex.getNullInstance();
    	}
    	
    	AAppMapVertex result = new AAppMapVertex();
    	result.setType( type );
    	
    	result.getProperties().put( AbstractAppMapElement.CommonAppMapProperties.Label, name );
    	
    	result.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.CreationDate, new AAppMapDate());
    	result.getProperties().put(AbstractAppMapElement.CommonAppMapProperties.LastReportedDate, new AAppMapDate());

    	if ( isPhysical ) {
	    	result.getProperties().put( AAppMapVertex.VertexAppMapProperties.AbstractionLevel, AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Physical );
    	} else {
	    	result.getProperties().put( AAppMapVertex.VertexAppMapProperties.AbstractionLevel, AAppMapVertex.OutOfTheBoxAppMapVertexAbstractionLevel.Logical );
    	}
    	// Enum.valueOf throws IllegalArgumentException when level is not a constant name and
    	// NullPointerException when it is null, so level must name a hierarchy constant.
    	result.getProperties().put( AAppMapVertex.VertexAppMapProperties.HierarchyLevel, AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.valueOf( AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.class, level));

    	// The agent triplet is fetched only when at least one name is missing, and supplied names
    	// are kept. For example, with host null, process "p" and agent "a", only host comes from
    	// triplet[0].
    	if ( host == null || agent == null || process == null ) {
			try {
	    		String[] triplet = getAgent().IAgent_getHostProcessAgentTriplet();
	    		// The triplet must hold exactly host, process and agent; any other length is
	    		// routed to the catch below as if the agent were unavailable.
	    		if ( triplet.length != 3 ) {
	    			throw new AgentNotAvailableException();
	    		}
	    		if ( host == null ) {
	    			host = triplet[0];
	    			try {
	    				// The fully qualified host name is recorded only when the host was
	    				// defaulted; a failure here is only traced, and host still comes from the
	    				// triplet.
	    				result.getProperties().put( AAppMapVertex.OutOfTheBoxAppMapVertexProperty.FullyQualifiedHostName, getAgent().IAgent_getEnvironmentAdministrator().getFullyQualifiedHostname() );
	    			} catch (Throwable t) {
	    				if ( getAgent().IAgent_getModuleFeedback().isTraceEnabled( this.kModule ) ) {
		    				getAgent().IAgent_getModuleFeedback().trace( this.kModule, 
		    											new StringBuilder("Cannot get fully qualified host name:").append(t.getMessage()).toString() );
	    				}
	    			}
	    		}
	    		if ( process == null ) {
	    			process = triplet[1];
	    		}
	    		if ( agent == null ) {
	    			agent = triplet[2];
	    		}
				
			} catch (AgentNotAvailableException e) {
	    		// Names still missing after an unavailable agent become the literal "Unavailable"
	    		// rather than null.
	    		if ( host == null ) {
	    			host = "Unavailable";
	    		}
	    		if ( process == null ) {
	    			process = "Unavailable";
	    		}
	    		if ( agent == null ) {
	    			agent = "Unavailable";
	    		}
			}
    	}

    	result.getProperties().put( AAppMapVertex.OutOfTheBoxAppMapVertexProperty.HostName, host );
    	result.getProperties().put( AAppMapVertex.OutOfTheBoxAppMapVertexProperty.ProcessName, process );
    	result.getProperties().put( AAppMapVertex.OutOfTheBoxAppMapVertexProperty.AgentName, agent );
    	
    	// A null owner is replaced by the no-info owner so that getId and getName below can be
    	// called.
    	if ( owner == null ) {
    		owner = AbstractAppMapElement.NoInfoAppMapOwner.getInstance();
    	}
    	
    	result.getProperties().put( AAppMapVertex.OutOfTheBoxAppMapVertexProperty.agentSideOwner, AAppMapOwner.getInstance( owner.getId(), owner.getName() ) );

    	result.getUserDefinedProperties().putAll( targetProperties );
    	
    	return result;
	}

	@Override
	public IAppMapStackCollectDataStructure getEdge(IAppMapOwner owner, 
													IAppMapStackCollectDataStructure head,
													IAppMapStackCollectDataStructure tail,
													IAppMapOwner headOwner,
													IAppMapOwner tailOwner) {
    	if ( shouldNotRun() ) {
    		return AAppMapEdge.getNullInstance();
    	}
    	
    	// Null or non-vertex endpoints are logged as errors and give null, unlike the shouldNotRun
    	// case, which gives a null edge instance.
    	if ( head == null || !(head instanceof IAppMapVertex) ) {
    		if ( head == null ) {
        		getAgent().IAgent_getModuleFeedback().error( kModule, "null object vertex used for edge" );
        		return null;
    		}
    		getAgent().IAgent_getModuleFeedback().error( kModule, new StringBuilder("Illegal object vertex of type ").append( head.getClass() ).append( " used for edge" ).toString() );
    		return null;
    	}

    	if ( tail == null || !(tail instanceof IAppMapVertex) )
    	{
    		if ( tail == null ) {
        		getAgent().IAgent_getModuleFeedback().error( kModule, "null object vertex used for edge" );
        		return null;
    		}
    		getAgent().IAgent_getModuleFeedback().error( kModule, new StringBuilder("Illegal object vertex of type ").append( tail.getClass() ).append( " used for edge" ).toString() );
    		return null;
    	}
    	
    	IAppMapVertex iHead = (IAppMapVertex) head;
    	IAppMapVertex iTail = (IAppMapVertex) tail;
    	
    	// any owner that is not an AppDef is treated as a business transaction component
    	IAppMapEdge.IAppMapEdgeOwnerType ownerType = ( owner instanceof AppDef ) ? AAppMapEdge.OutOfTheBoxAppMapOwnerType.Application 
		    																	 : AAppMapEdge.OutOfTheBoxAppMapOwnerType.BusinessTransactionComponent;
		    																	 
    	// owner is dereferenced here, so a null owner raises NullPointerException; only head and
    	// tail owners get no-info defaults.
    	AAppMapOwner aAppMapOwner    = AAppMapOwner.getInstance( owner.getId(), owner.getName() );
        IAppMapOwner aHeadOwner      = headOwner == null ? AbstractAppMapElement.NOINFO_EDGE_OWNER : headOwner;
    	IAppMapOwner aTailOwner      = tailOwner == null ? AbstractAppMapElement.NOINFO_EDGE_OWNER : tailOwner;
    	
    	AAppMapEdge edge = new AAppMapEdge( iHead, iTail, aAppMapOwner, ownerType, aHeadOwner, aTailOwner );

    	// Once the edge holds them, endpoints of the concrete vertex class have their metrics
    	// erased; other IAppMapVertex implementations are left unchanged.
    	if ( head instanceof AAppMapVertex ) {
    		(( AAppMapVertex ) head).eraseMetrics();
    	}
    	if ( tail instanceof AAppMapVertex ){
    		(( AAppMapVertex ) tail).eraseMetrics();
    	}

    	return edge;
	}

	
	@Override
	public boolean reportEdge(IAppMapDecisionSupportBean.ICallBackOnSent callback, List data ) {
    	// Queues the whole list as one edge command and returns true only if the connection
    	// accepts it. onSent(false) is called only when queueing is refused; a missing connection,
    	// sending disabled or null data return false without the callback.
    	if ( shouldNotRun() ) {
    		return false;
    	}
        IsengardServerConnectionManager connection = getAgent().IAgent_getIsengardServerConnection();
        if (connection != null && connection.shouldSendData() && data != null ) {
            if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(this.kModule)) {
                getAgent().IAgent_getModuleFeedback().debug(this.kModule,
                                                            new StringBuilder("Sending edges").append(data).toString());
                
                // The debug path reads the first element as an AAppMapEdge and logs only that
                // edge's user-defined properties.
                AAppMapEdge tempEdge = (AAppMapEdge)data.get(0);
                if(tempEdge.getUserDefinedProperties()!=null && !tempEdge.getUserDefinedProperties().isEmpty())
                {
                	getAgent().IAgent_getModuleFeedback().debug(this.kModule,
                            new StringBuilder("Sending edges parameters").append(tempEdge.getUserDefinedProperties()).toString());
                	}
            }
            if ( connection.addToCommandQueue( new DependencyMapEdgeCommand(callback, getAgent().IAgent_getModuleFeedback(), data) ) ) {
                return true;
            } else {
            	callback.onSent(false);
            }
        }
    	return false;
	}

	@Override
	public boolean reportMetrics(IAppMapDecisionSupportBean.ICallBackOnSent callback, Map data) {
    	if ( shouldNotRun() ) {
    		return false;
    	}
        IsengardServerConnectionManager connection = getAgent().IAgent_getIsengardServerConnection();
        // Each key must be an AAppMapVertex and each value a string-to-string map; every value
        // becomes a metric path on that vertex. For example, {v1: {"a":"x","b":"y"}} gives v1
        // paths for "x" and "y" and sends [v1]. Every failure path here calls onSent(false).
        if (connection != null && connection.shouldSendData() && data != null ) {
            ArrayList<IAppMapVertex> list = new ArrayList<IAppMapVertex>();
            Iterator i = data.entrySet().iterator();
	    	while ( i.hasNext() ) {
	    		// Logged once per entry, each time with the whole map.
	    		if (getAgent().IAgent_getModuleFeedback().isDebugEnabled(this.kModule)) {
	                getAgent().IAgent_getModuleFeedback().debug(this.kModule,
	                                                            new StringBuilder("Sending metrics").append(data).toString());
	            }
				Map.Entry entry = (Map.Entry) i.next();
				AAppMapVertex vertex = (AAppMapVertex) entry.getKey();
				Map<String,String> metrics = (Map)entry.getValue();
				for ( Map.Entry<String,String> e : metrics.entrySet() ) {
					String key = (String)e.getKey();
					String value = (String) e.getValue();
	                IMetricPath metricPath = getMetricPath( key, value );
	                vertex.getMetricPaths().add(metricPath);
				}
				list.add(vertex);
	    	}
            if ( ! connection.addToCommandQueue( new DependencyMapNodeCommand(callback, getAgent().IAgent_getModuleFeedback(), list) ) ) {
            	callback.onSent(false);
                return false;
            } else {
                return true;
            }
        } else {
        	callback.onSent(false);
        	return false;
        }
	}

	/**
	 * The path is built from the value alone.
	 */
	private IMetricPath getMetricPath(String key, String value) {
        return new AMetricPath(value);
	}

	public boolean isNodeTypeValid( String nodeType ) {
    	if ( shouldNotRun() ) {
    		return false;
    	}
    	// Exact, case-sensitive match against the vertex type constant names; a null or unknown
    	// type logs a warning and gives false.
    	for ( AAppMapVertex.OutOfTheBoxAppMapVertexType type : Arrays.asList( AAppMapVertex.OutOfTheBoxAppMapVertexType.values() ) ) {
    		if ( type.name().equals(nodeType) ) {
    			return true;
    		}
    	}
		getAgent().IAgent_getModuleFeedback().warn( this.kModule, new StringBuilder("Value ").append( nodeType ).append(" is not in the collection of valid values ").append( Arrays.asList( AAppMapVertex.OutOfTheBoxAppMapVertexType.values() ) ).toString() );
		return false;
	}

	@Override
	protected IAgedSet getCrossProcessEdgeMap() {
    	return getOrInitializeConcurrentSet( fCrossProcessEdgeMap );
	}

	@Override
	protected IAgedSet getNoticedDependenciesMap() {
    	return getOrInitializeConcurrentSet( fNoticedDependenciesMap );
	}
	
	@Override
	protected IAgedSet getNoticedMetrics() {
    	return getOrInitializeConcurrentSet( fNoticedMetrics );
	}

	@Override
	protected IAgedSet getNoticedParentChildDependency() {
    	return getOrInitializeConcurrentSet( fParentChildMap );
	}

	
	/**
	 * Check-then-CAS: concurrent first callers may each build a set, but only the one whose
	 * compareAndSet wins installs it and starts its aging. The others discard theirs and return
	 * the installed set, which may not have started aging yet at that moment.
	 */
	private IAgedSet getOrInitializeConcurrentSet(AtomicReference<IAgedSet> reference) {
    	IAgedSet result = reference.get();
    	if ( result == null ) {
    		IModuleFeedbackChannel feedback = getAgent().IAgent_getModuleFeedback();
            result = new MyConcurrentSet( feedback, false, 8, 256 );
        	if ( ! reference.compareAndSet(null, result) ) {
        		result = reference.get(); // someone else set it.
        		return result;  // don't bother to configure it, another thread did this already when this re-read the data
        	}
        	// Aging uses the period stored at this moment, which is zero if
        	// startDataStructureAging has not run yet.
        	final long check = getCheckAging( this.edgeAgingValueFromCommand );
            result.startAging( getAgent().IAgent_getConfigHeartbeat(), this.edgeAgingValueFromCommand, check );
    	}
		return result;
	}


	@Override
	public boolean isParentLevel(String nodeLevel) {
    	if ( shouldNotRun() ) {
    		return false;
    	}
		// Position in enum order decides: index 0 and unknown names (-1, also warned) give false,
		// and every later level gives true; for example, a name at index 2 is a parent level.
		int index = parentTypes.indexOf( nodeLevel );
		if ( index < 0 ) {
			getAgent().IAgent_getModuleFeedback().warn( this.kModule, new StringBuilder("Value ").append( nodeLevel ).append(" is not in the collection of valid values ").append( Arrays.asList( AAppMapVertex.OutOfTheBoxAppMapVertexHierarchyLevel.values() ) ).toString() );
		}
		if ( index > 0 ) {
			return true;
		}

		return false;
	}

	@Override
	public boolean reportParentChildRelation(IAppMapDecisionSupportBean.ICallBackOnSent callback, IAppMapStackCollectDataStructure parent, IAppMapStackCollectDataStructure child ) {
    	if ( shouldNotRun() ) {
    		return false;	
    	}
        IsengardServerConnectionManager connection = getAgent().IAgent_getIsengardServerConnection();
        // Both vertices are wrapped as AParentChildVertex, the child is linked to its parent, and
        // only the child is queued in a one-element node command.
        if (connection != null && connection.shouldSendData() && child!=null && child instanceof AAppMapVertex ) {
        	if( parent!=null && parent instanceof AAppMapVertex )
        	{
	        	AParentChildVertex childInRelation = new AParentChildVertex((AAppMapVertex)child);
	        	AParentChildVertex parentInRelation = new AParentChildVertex((AAppMapVertex)parent);
	        	childInRelation.setParent(parentInRelation);
	        	ArrayList<IAppMapVertex> list = new ArrayList<IAppMapVertex>();
	        	list.add(childInRelation);
	            if (connection.addToCommandQueue(new DependencyMapNodeCommand(callback, getAgent().IAgent_getModuleFeedback(), list) ) ) {
	                return true;
	            } else {
	            	callback.onSent(false);
	            }
        	}
        } else {
        	// A missing connection, disabled sending or invalid child calls onSent(false); an
        	// invalid parent alone skips the callback and only reaches the debug message below.
        	callback.onSent(false);
        }
        // Reached on every failure path.
        getAgent().IAgent_getModuleFeedback().debug(kModule, "Unable to sent parent child relation");
		return false;
	}

	/**
	 * Nothing to prepare here, because the getters create the aged sets lazily.
	 */
	@Override
	protected boolean initializeAgingStructures(IAgent agent) {
		// 	do nothing
		return true;
	}

	@Override
	public void startDataStructureAging( long edgeAgingValue ) {
    	// A non-positive period is warned about and replaced by the default from getEdgeAging.
    	if(edgeAgingValue<=0)
    	{
    		getAgent().IAgent_getModuleFeedback().warn( this.kModule, new StringBuilder("Aging input value is ").append( edgeAgingValue ).toString());
    		edgeAgingValue = getEdgeAging();
    	}
    	// The value is stored before the getters run, so a set they create now already starts
    	// aging with it in getOrInitializeConcurrentSet and is then started again below with the
    	// same values.
    	this.edgeAgingValueFromCommand = edgeAgingValue;
    	final long check = getCheckAging( this.edgeAgingValueFromCommand );
    	IAgedSet set = getCrossProcessEdgeMap();
    	if ( set != null ) {
    		set.startAging( getAgent().IAgent_getConfigHeartbeat(), edgeAgingValueFromCommand, check);
    	}
    	set = getNoticedDependenciesMap();
    	if ( set != null ) {
    		set.startAging( getAgent().IAgent_getConfigHeartbeat(), edgeAgingValueFromCommand, check);
    	}
    	set = getNoticedMetrics();
    	if ( set != null ) {
    		set.startAging( getAgent().IAgent_getConfigHeartbeat(), edgeAgingValueFromCommand, check);    		
    	}
    	set = getNoticedParentChildDependency();
    	if ( set != null ) {
    		set.startAging( getAgent().IAgent_getConfigHeartbeat(), edgeAgingValueFromCommand, check);
    	}
        getAgent().IAgent_getModuleFeedback().info( this.kModule, new StringBuilder("App Map Aging set to ").append( edgeAgingValueFromCommand ).append( " ms, checking every ").append(check).append( " ms." ).toString() );
    }
}
