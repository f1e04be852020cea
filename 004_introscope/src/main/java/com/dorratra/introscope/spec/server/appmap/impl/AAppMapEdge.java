/*
 * Models a directed App Map edge from a tail vertex to a head vertex, keeping its ends, owners,
 * owner type, dates and label as entries in the inherited property map, keyed by the constants
 * declared here. Getters cast entries back out of that map, so a value stored under a key must
 * have the type its getter expects. Map identity comes from getUniqueKey, and the cross-agent,
 * cross-host and cross-process checks compare the two end vertices.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapEdgeUpdatable;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * EPAdapter App Map Edge interface implementation - describes the internal representation of an App Map Edge 
 * 
 * The App Map Edge Vertex data structure is used to represent the various components that make up an Application
 * Map.
 * 
 */
public class AAppMapEdge extends AbstractAppMapElement implements IAppMapEdgeUpdatable, Externalizable, IAppMapStackCollectDataStructure 
{
	/**
	 * An enumeration for an App Map Edge Property.  Users of the EPAdapter App Map Vertex should
	 * create an enumeration of App Map Edge Properties that comply with the IAppMapEdgeProperty interface
	 * 
	 * This class defines an "Enumeration of an Enumeration" - that is up to you to create your own App Map Vertex Properties 
	 * You will need to create a new enumeration similar to this one that contains your own properties
	 */
	public static class EdgeAppMapProperties extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeProperty
	{
		public EdgeAppMapProperties()
		{
			
		}
		
		private EdgeAppMapProperties(String name)
		{
			super(name);
		}
		
		/**
		 * Represents the Head node of the Edge
		 */
		public static EdgeAppMapProperties Head = new EdgeAppMapProperties("Head");
		
		/**
		 * Represents the Tail node of the Edge
		 */
		public static EdgeAppMapProperties Tail = new EdgeAppMapProperties("Tail");
	}
	
	/**
	 * Property keys under which an edge stores its owner, its secondary head and tail owners and
	 * its owner type.
	 */
	public static class OutOfTheBoxAppMapEdgeProperty extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeProperty
	{
		public OutOfTheBoxAppMapEdgeProperty()
		{
			
		}
		
		private OutOfTheBoxAppMapEdgeProperty(String name)
		{
			super(name);
		}
		
		/**
		 * Represents the owner of the Edge
		 */
		public static OutOfTheBoxAppMapEdgeProperty Owner = new OutOfTheBoxAppMapEdgeProperty("Owner");
		
		/**
		 * Read by getSecondaryTailOwner; only the six-argument constructor sets it, and HeadOwner
		 * likewise.
		 */
		public static OutOfTheBoxAppMapEdgeProperty TailOwner = new OutOfTheBoxAppMapEdgeProperty("TailOwner");
		
		public static OutOfTheBoxAppMapEdgeProperty HeadOwner = new OutOfTheBoxAppMapEdgeProperty("HeadOwner");
		
		/**
		 * Read by getOwnerType and part of the edge's unique key.
		 */
		public static OutOfTheBoxAppMapEdgeProperty OwnerType= new OutOfTheBoxAppMapEdgeProperty("OwnerType");
		

	}
	
	public static class OutOfTheBoxAppMapOwnerType extends AAppMapPropertyEnum implements IAppMapEdge.IAppMapEdgeOwnerType
	{
		public OutOfTheBoxAppMapOwnerType()
		{
			
		}
		
		private OutOfTheBoxAppMapOwnerType(String name)
		{
			super(name);
		}
		
		/**
		 * Represents an application
		 */
		public static OutOfTheBoxAppMapOwnerType Application = new OutOfTheBoxAppMapOwnerType("Application");
		
		/**
		 * Represents a business transaction component
		 */
		public static OutOfTheBoxAppMapOwnerType BusinessTransactionComponent = new OutOfTheBoxAppMapOwnerType("BusinessTransactionComponent");

	}


	/**
	 * Constructor that initializes this edge with no-info placeholder values
	 */
	public AAppMapEdge()
	{
		// Fills the ends, owner, owner type, the three dates and the label with no-info
		// placeholders, so getters on an otherwise empty edge, such as the shared null instance,
		// find a value; HeadOwner and TailOwner stay unset.
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.OwnerType, NOINFO_EDGE_OWNER_TYPE);
		getProperties().put(EdgeAppMapProperties.Head, NOINFO_VERTEX);
		getProperties().put(EdgeAppMapProperties.Tail, NOINFO_VERTEX);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.Owner, NOINFO_EDGE_OWNER);
		getProperties().put(CommonAppMapProperties.CreationDate, NOINFO_DATE);
		getProperties().put(CommonAppMapProperties.UpdateDate, NOINFO_DATE);
		getProperties().put(CommonAppMapProperties.LastReportedDate, NOINFO_DATE);
		getProperties().put(CommonAppMapProperties.Label, "NO INFO STRING");

	}
	
	/**
	 * Stores the six arguments as given; it sets no dates or label itself.
	 */
	public AAppMapEdge( IAppMapVertex head, IAppMapVertex tail, IAppMapOwner owner, IAppMapEdge.IAppMapEdgeOwnerType ownerType,IAppMapOwner headOwner, IAppMapOwner tailOwner){
		getProperties().put(EdgeAppMapProperties.Head, head);
		getProperties().put(EdgeAppMapProperties.Tail, tail);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.Owner, owner);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.HeadOwner, headOwner);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.TailOwner, tailOwner);
		getProperties().put(OutOfTheBoxAppMapEdgeProperty.OwnerType, ownerType);
	}
	



	/**
	 * {@inheritDoc}
	 */
	public IAppMapVertex getHeadNode()
	{
		return (IAppMapVertex)getProperties().get(EdgeAppMapProperties.Head);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public IAppMapOwner getOwner()
	{
		return (IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner);
	}
	
	/**
	 * Returns the id of the owner
	 */
	public String getOwnedId(){
		// Formats the owner's numeric id in decimal, e.g. id 42 gives "42"; an Owner entry must be
		// present.
		return Long.toString(((IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner)).getId());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getOwnerName(){
		return (((IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.Owner)).getName());
	}

	public IAppMapEdge.IAppMapEdgeOwnerType getOwnerType()
	{
		return (IAppMapEdge.IAppMapEdgeOwnerType)getProperties().get(OutOfTheBoxAppMapEdgeProperty.OwnerType);
	}

	

	/**
	 * {@inheritDoc}
	 */
	public IAppMapVertex getTailNode()
	{
		return (IAppMapVertex)getProperties().get(EdgeAppMapProperties.Tail);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAppMapComponentUniqueKey getUniqueKey()
	{
		// Order is head key, tail key, owner name, owner type, so swapping head and tail gives a
		// different key, while owners sharing a name but not an id give equal keys. A new key is
		// built on every call, so it reflects the current properties.
		return new AAppMapComponentUniqueKey(new Object[] { getHeadNode().getUniqueKey(),  getTailNode().getUniqueKey(),getOwnerName(), getOwnerType() });
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getUniqueKeyObject() {
		return getUniqueKey();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getWeight()
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		// All edge state lives in the inherited property map, so serialization is left entirely to
		// the superclass.
		super.readExternal(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// E.g. tail A owned by X, head B owned by Y, owner O of type T print "[A[X] --(O;T)-->
		// B[Y]", then each vertex's own toString on a tab-indented line.
		return new StringBuilder("[").append(getTailNode().getLabel()).append("[").append(getSecondaryTailOwner()).append("]" ).append(" --(").append(getOwner()).append(";").append(getOwnerType()).append(")--> ").append(getHeadNode().getLabel()).append("[").append(getSecondaryHeadOwner()).append("]\n\t").append(getTailNode()).append("\n\t").append(getHeadNode()).toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<IAppMapProperty, Object> getParameters()
	{
		return getProperties();
	}
	
	public void setCreationDate	(AAppMapDate creationDate){
		
		getProperties().put(CommonAppMapProperties.CreationDate, creationDate);
	}

	/**
	 * {@inheritDoc}
	 */
        @Override
        public Object clone() {
		// Gives the clone its own copy of the property map so a put on the clone leaves the
		// original alone; the copy is shallow, so vertices, owners and dates stay shared, and the
		// cast needs the map to be a HashMap.
		AAppMapEdge cloned = (AAppMapEdge)super.clone();
		cloned.setProperties((Map)(((HashMap)this.getProperties()).clone()));
		return cloned;
	}

	/**
	 * {@inheritDoc}  
	 */
	public Object cloneObject() {
		return this.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCrossAgents() {
		IAppMapVertex head = getHeadNode();
		IAppMapVertex tail = getTailNode();
		// An External vertex at either end counts as crossing whatever the names say; isCrossHosts
		// and isCrossProcess start the same way.
		if (checkExternals(head, tail)){
			return true;
		}
		
		// E.g. head agent "A" and tail agent null compare unequal, so the edge is cross-agent; two
		// null names compare equal.
		return !safeEquals(head.getAgentName(), tail.getAgentName());
		
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCrossHosts() {
		IAppMapVertex head = getHeadNode();
		IAppMapVertex tail = getTailNode();
		if (checkExternals(head, tail)){
			return true;
		}
		
		return !safeEquals(head.getHostName(), tail.getHostName());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCrossProcess() {
		IAppMapVertex head = getHeadNode();
		IAppMapVertex tail = getTailNode();
		if (checkExternals(head, tail)){
			return true;
		}
		
		return !safeEquals(head.getProcessName(), tail.getProcessName());
	}
	
	/**
	 * True when both are null or a.equals(b); false when just one is null.
	 */
	private boolean safeEquals(Object a, Object b) {
		return (a != null ) ?	(b!=null ? a.equals(b) : false) : ( b == null);
	}
	
	/**
	 * Head is checked first; each checked vertex's getVertexType must not return null.
	 */
	private boolean checkExternals(IAppMapVertex head, IAppMapVertex tail) {
		if (head.getVertexType().equals(AAppMapVertex.OutOfTheBoxAppMapVertexType.External.name())){
			return true;
		}
		if (tail.getVertexType().equals(AAppMapVertex.OutOfTheBoxAppMapVertexType.External.name())){
			return true;
		}
		return false;
	}
	
	/**
	 * Shared placeholder returned by getNullInstance on every call, so a change to it is seen by
	 * all callers.
	 */
	private static final AAppMapEdge kNullInstance = new AAppMapEdge();
	
	public static IAppMapStackCollectDataStructure getNullInstance() {
		return kNullInstance;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public IAppMapOwner getSecondaryHeadOwner() {
		
		return (IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.HeadOwner);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAppMapOwner getSecondaryTailOwner() {
		return (IAppMapOwner)getProperties().get(OutOfTheBoxAppMapEdgeProperty.TailOwner);
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void setCreationDate(Date creationDate) {
		// Overload resolution picks the AAppMapDate version here, so this call stores the wrapped
		// date rather than recursing.
		this.setCreationDate(new AAppMapDate(creationDate));
		
	}

	
	
}
