/*
 * Represents one application-map vertex as a property map inherited from AbstractAppMapElement,
 * plus a separate set of metric paths and a type string. The nested classes declare the typed keys
 * and values stored in that map: vertex properties, out-of-the-box properties, vertex types,
 * abstraction levels and hierarchy levels. A new vertex starts with no-info placeholder values,
 * and its getters read those map entries back with casts. The unique key is built from six of
 * those values. Externalization writes the parent state, then the metric set, then the type, and
 * reads them back in that same order.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertexUpdatable;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.io.Externalizable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of an application map vertex.
 */
public class AAppMapVertex extends AbstractAppMapElement implements
		IAppMapVertexUpdatable, Externalizable, IAppMapStackCollectDataStructure, Cloneable {
	

	/**
	 * A single shared vertex holding only the constructor defaults; getNullInstance returns this
	 * same object on every call.
	 */
	private static final AAppMapVertex kNullInstance = new AAppMapVertex();

	/**
	 * Vertex specific APM property
	 * 
	 *
	 */
	public static class VertexAppMapProperties extends AAppMapPropertyEnum
			implements IAppMapVertex.IAppMapVertexProperty {

		public VertexAppMapProperties() {
		}

		private VertexAppMapProperties(String name) {
			super(name);
		}

		public static VertexAppMapProperties AbstractionLevel = new VertexAppMapProperties(
				"AbstractionLevel");
		
		public static VertexAppMapProperties HierarchyLevel = new VertexAppMapProperties(
				"HierarchyLevel");
		
		public static VertexAppMapProperties Parent = new VertexAppMapProperties(
				"Parent");
		
		public static VertexAppMapProperties Type = new VertexAppMapProperties("Type");
	}
	
	public static class OutOfTheBoxAppMapVertexProperty extends AAppMapPropertyEnum implements IAppMapVertex.IAppMapVertexProperty {
		public OutOfTheBoxAppMapVertexProperty() {}
		private OutOfTheBoxAppMapVertexProperty( String name) {
			super(name);
		}
		
		public static OutOfTheBoxAppMapVertexProperty AgentName = new OutOfTheBoxAppMapVertexProperty("AgentName");
		public static OutOfTheBoxAppMapVertexProperty V4IPAddress = new OutOfTheBoxAppMapVertexProperty("V4IPAddress");
		public static OutOfTheBoxAppMapVertexProperty V6IPAddress = new OutOfTheBoxAppMapVertexProperty("V6IPAddress");
		public static OutOfTheBoxAppMapVertexProperty MacAddress = new OutOfTheBoxAppMapVertexProperty("MacAddress");
		public static OutOfTheBoxAppMapVertexProperty HostName = new OutOfTheBoxAppMapVertexProperty("HostName");
		public static OutOfTheBoxAppMapVertexProperty FullyQualifiedHostName = new OutOfTheBoxAppMapVertexProperty("FullyQualifiedHostName");
		
		public static OutOfTheBoxAppMapVertexProperty ProcessName = new OutOfTheBoxAppMapVertexProperty("ProcessName");
		public static OutOfTheBoxAppMapVertexProperty AppServerType = new OutOfTheBoxAppMapVertexProperty("AppServerType");
		public static OutOfTheBoxAppMapVertexProperty AppServerVersion = new OutOfTheBoxAppMapVertexProperty("AppServerVersion");
		
		public static OutOfTheBoxAppMapVertexProperty DatabaseConnection = new OutOfTheBoxAppMapVertexProperty("DatabaseConnection");
		public static OutOfTheBoxAppMapVertexProperty DatabaseSocketPort = new OutOfTheBoxAppMapVertexProperty("DatabaseSocketPort");
		public static OutOfTheBoxAppMapVertexProperty DatabaseSQLStatement = new OutOfTheBoxAppMapVertexProperty("DatabaseSQLStatement");
		public static OutOfTheBoxAppMapVertexProperty agentSideOwner = new OutOfTheBoxAppMapVertexProperty("agentSideOwner");
	}
	
	/**
	 * Available type of vertex
	 * 
	 *
	 */
	public static class OutOfTheBoxAppMapVertexType extends AAppMapPropertyEnum implements
			IAppMapVertex.IAppMapVertexType {

		/**
		 * Position of this constant in fValues; levels 0 through 9 are used.
		 */
		private int fLevel;

		/**
		 * Registry filled by the private constructor: each constant stores itself at its own
		 * level. A second constant with the same level would overwrite the first, and a level of
		 * 10 or more would throw ArrayIndexOutOfBoundsException.
		 */
		private static OutOfTheBoxAppMapVertexType[] fValues = new OutOfTheBoxAppMapVertexType[10];

		public OutOfTheBoxAppMapVertexType() {
		}

		private OutOfTheBoxAppMapVertexType(String name, int level) {
			super(name);
			fLevel = level;
			fValues[fLevel] = this;
		}

		public static OutOfTheBoxAppMapVertexType Servlet = new OutOfTheBoxAppMapVertexType(
				"Servlet", 0);
		
		public static OutOfTheBoxAppMapVertexType EJB = new OutOfTheBoxAppMapVertexType("EJB",
				1);
		public static OutOfTheBoxAppMapVertexType EJBCLIENT = new OutOfTheBoxAppMapVertexType(
				"EJB-CLIENT", 2);
		public static OutOfTheBoxAppMapVertexType Database = new OutOfTheBoxAppMapVertexType(
				"Database", 3);
		public static OutOfTheBoxAppMapVertexType DatabaseSocket = new OutOfTheBoxAppMapVertexType(
				"DatabaseSocket", 4);
		public static OutOfTheBoxAppMapVertexType Socket = new OutOfTheBoxAppMapVertexType(
				"Socket", 5);
		public static OutOfTheBoxAppMapVertexType WebService = new OutOfTheBoxAppMapVertexType(
				"WebService", 6);
		public static OutOfTheBoxAppMapVertexType JMSServer = new OutOfTheBoxAppMapVertexType(
				"JMSServer", 7);
		public static OutOfTheBoxAppMapVertexType External = new OutOfTheBoxAppMapVertexType(
				"External", 8);
		public static OutOfTheBoxAppMapVertexType Null = new OutOfTheBoxAppMapVertexType(
				"Null", 9);

		/**
		 * Scans the registry from slot 0 and returns the first constant whose name() exactly
		 * equals name, using case-sensitive String.equals. It returns null when nothing matches,
		 * including for a null name. The clazz argument does not affect the result.
		 */
		static public OutOfTheBoxAppMapVertexType valueOf(Class clazz, String name)
		{
			for (int i=0; i<fValues.length; i++)
			{
				if ( (fValues[i] != null) && (fValues[i].name().equals(name)))
					return fValues[i];
			}
			
			return null;
		}
		/**
		 * Returns the registry array itself, indexed by level, so writes into it change later
		 * lookups.
		 */
		static public OutOfTheBoxAppMapVertexType[] values()
		{
			return fValues;
		}
		
	}

	/**
	 * Abstraction level of a node. Used to distinguish nodes from physical and
	 * Logical layer.
	 * 
	 *
	 */
	public static class OutOfTheBoxAppMapVertexAbstractionLevel extends AAppMapPropertyEnum
			implements IAppMapVertex.IAppMapVertexAbstractionLevel {
		public OutOfTheBoxAppMapVertexAbstractionLevel() {
		}

		private OutOfTheBoxAppMapVertexAbstractionLevel(String name) {
			super(name);
		}

		public static OutOfTheBoxAppMapVertexAbstractionLevel Physical = new OutOfTheBoxAppMapVertexAbstractionLevel(
				"Physical");
		
		public static OutOfTheBoxAppMapVertexAbstractionLevel Logical = new OutOfTheBoxAppMapVertexAbstractionLevel(
				"Logical");
	}

	/**
	 * Hierarchy level of a vertex in regards of a parent. The OOTB hierarchy is
	 * MethodClass->Class->Process->JVM->Cluster->Custom.
	 * E.g. the cluster is the parent of the JVM
	 * 
	 *
	 */
	public static class OutOfTheBoxAppMapVertexHierarchyLevel extends
			AAppMapPropertyEnum implements
			IAppMapVertex.IAppMapVertexHierarchyLevel {
		/**
		 * Depth in the hierarchy, from 0 for MethodClass up to 5 for Custom; isParentOf compares
		 * these values.
		 */
		private int fLevel;

		/**
		 * Registry indexed by level, filled by the private constructor in the same way as the
		 * vertex-type registry.
		 */
		private static OutOfTheBoxAppMapVertexHierarchyLevel[] fValues = new OutOfTheBoxAppMapVertexHierarchyLevel[6];

		public OutOfTheBoxAppMapVertexHierarchyLevel() {
		}

		private OutOfTheBoxAppMapVertexHierarchyLevel(String name, int level) {
			super(name);
			fLevel = level;
			fValues[fLevel] = this;
		}

		public static OutOfTheBoxAppMapVertexHierarchyLevel MethodClass = new OutOfTheBoxAppMapVertexHierarchyLevel(
				"MethodClass", 0);
		public static OutOfTheBoxAppMapVertexHierarchyLevel Class = new OutOfTheBoxAppMapVertexHierarchyLevel(
				"Class", 1);
		
		public static OutOfTheBoxAppMapVertexHierarchyLevel Process = new OutOfTheBoxAppMapVertexHierarchyLevel(
				"Process", 2);
		
		public static OutOfTheBoxAppMapVertexHierarchyLevel JVM = new OutOfTheBoxAppMapVertexHierarchyLevel(
				"JVM", 3);
		
		public static OutOfTheBoxAppMapVertexHierarchyLevel Cluster = new OutOfTheBoxAppMapVertexHierarchyLevel(
				"Cluster", 4);
		
		public static OutOfTheBoxAppMapVertexHierarchyLevel Custom = new OutOfTheBoxAppMapVertexHierarchyLevel(
				"Custom", 5);
		
		/**
		 * True only when the candidate is exactly one level below this one. For example, JVM (3)
		 * is the parent of Process (2) because 2 + 1 == 3. Cluster (4) is not the parent of
		 * Process, and null or other implementations of IAppMapVertexHierarchyLevel always give
		 * false.
		 */
		public boolean isParentOf(
				IAppMapVertexHierarchyLevel candidateChild) {
			if ( (candidateChild == null) ||  !(candidateChild instanceof OutOfTheBoxAppMapVertexHierarchyLevel))
				return false;
			else
			{
				int level = ((OutOfTheBoxAppMapVertexHierarchyLevel)candidateChild).fLevel;
				if (level+1 == fLevel)
				{
					return true;
				}
				else
					return false;
			}
		}
		/**
		 * Linear, case-sensitive name lookup over the six registered levels; returns null when no
		 * name matches.
		 */
		static public OutOfTheBoxAppMapVertexHierarchyLevel valueOf(Class clazz, String name)
		{
			for (int i=0; i<fValues.length; i++)
			{
				if ( (fValues[i] != null) && (fValues[i].name().equals(name)))
					return fValues[i];
			}
			
			return null;
		}
		static public OutOfTheBoxAppMapVertexHierarchyLevel[] values()
		{
			return fValues;
		}
		
	}

	
	/**
	 * Creates a new vertex filled with the no-info defaults.
	 */
	public AAppMapVertex() {
		

		// Seeds the map with placeholders so that these getters return a no-info value instead of
		// null on a fresh vertex. HostName, ProcessName and FullyQualifiedHostName are not seeded,
		// so they stay null until set, and they feed into getUniqueKey.
		getProperties().put(OutOfTheBoxAppMapVertexProperty.AgentName, "NO INFO STRING");
		getProperties().put(VertexAppMapProperties.AbstractionLevel,
				NOINFO_VERTEX_ABSTRACTION_LEVEL);
		getProperties().put(VertexAppMapProperties.Parent, NOINFO_VERTEX);
		getProperties().put(VertexAppMapProperties.HierarchyLevel,
				NOINFO_VERTEX_HIERARCHY_LEVEL);

		getProperties().put(CommonAppMapProperties.CreationDate, NOINFO_DATE);
		getProperties().put(CommonAppMapProperties.UpdateDate, NOINFO_DATE);
		getProperties().put(CommonAppMapProperties.LastReportedDate, NOINFO_DATE);
		getProperties().put(CommonAppMapProperties.Label, "NO INFO STRING");
		getProperties().put(OutOfTheBoxAppMapVertexProperty.agentSideOwner, NOINFO_EDGE_OWNER);
	}

	

	/**
	 * Kept outside the property map, so it is serialized separately and copied separately in
	 * clone.
	 */
	protected Set<IMetricPath> fMetrics = new HashSet<IMetricPath>();

	/**
	 * Read by getVertexType and written by setType, independently of the Type entry in the
	 * property map.
	 */
	protected String fType = "NO INFO VERTEX TYPE";

	/**
	 * The agent name that reported this vertex.
	 */
	public String getAgentName() {
		return (String)getProperties().get(OutOfTheBoxAppMapVertexProperty.AgentName);
	}



	/**
	 * The abstraction level of the vertex (logical, physical)
	 */
	public IAppMapVertexAbstractionLevel getLevel() {
		return (IAppMapVertexAbstractionLevel) getProperties().get(
				VertexAppMapProperties.AbstractionLevel);
	}

	/**
	 * The metrics tracking the vertex.
	 */
	public Set<IMetricPath> getMetricPaths() {
		// Returns the live set, so callers that add to it change this vertex's metrics directly.
		return fMetrics;
	}

	/**
	 * The parent of this vertex.
	 */
	public IAppMapVertex getParent() {
		return (IAppMapVertex) getProperties()
				.get(VertexAppMapProperties.Parent);
	}

	public IAppMapVertexHierarchyLevel getParentHierarchyLevel() {
		return (IAppMapVertexHierarchyLevel) getProperties().get(VertexAppMapProperties.HierarchyLevel);
	}
	/**
	 * The unique reference among all other vertex (based on label, agent name,
	 * process name, host name, abstraction level and hierarchy level)
	 */
	public IAppMapComponentUniqueKey getUniqueKey() {
		// Builds a new key on every call from label, agent name, process name, host name,
		// abstraction level and hierarchy level, in that order. Vertices that match on all six
		// values produce equal key contents.
		return new AAppMapComponentUniqueKey(new Object[] { getLabel(),
				getAgentName(), getProcessName(), getHostName(), getLevel(),
				getParentHierarchyLevel() });
	}
	
	public Object getUniqueKeyObject()
	{
		return getUniqueKey();
	}

	/**
	 * The type of this vertex (database, servlet, ...)
	 */
	public String getVertexType() {
		return fType;
	}

	

	/**
	 * Sets the agent reporting the component
	 * 
	 * @param agentName
	 */
	public void setAgentName(String agentName) {
		getProperties().put(OutOfTheBoxAppMapVertexProperty.AgentName, agentName);
	}



	

	/**
	 * Sets the creation date of this vertex
	 * 
	 * @param creationDate
	 */
	public void setCreationDate(AAppMapDate creationDate) {
		getProperties().put(CommonAppMapProperties.CreationDate, creationDate);
	}
	public void setCreationDate(Date creationDate) {
		// Wraps the java.util.Date in an AAppMapDate and stores it under the same CreationDate
		// key.
		setCreationDate( new AAppMapDate(creationDate));
	}

	

	/** 
	 * Externalization
	 */
	public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(in);
			// Must be read after the superclass state and before the type, mirroring
			// writeExternal. If the stream carries the no-info marker set, the shared
			// NOINFO_METRICS object is used in place of the deserialized copy.
			Set<IMetricPath> candidate = (Set <IMetricPath>) in.readObject();
			if ( (candidate != null) && (candidate instanceof INoInfo))
				fMetrics = NOINFO_METRICS;
			else
				fMetrics = candidate;
			fType = (String) in.readObject();

		
	}

	/**
	 * Externalization
	 */
	public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException {
		super.writeExternal(out);
		
			// The write order here (superclass, metrics, type) is the order readExternal depends
			// on.
			out.writeObject(fMetrics);
			out.writeObject(fType);
		
	}

	public String toString() {
		// Produces the label and type on the first line, followed by three tab-indented lines: the
		// properties, the user-defined properties and the metrics.
		return new StringBuilder().append("[").append(getLabel()).append("] (")
				.append(fType).append(")\n\t").append(getProperties()).append(
						"\n\t").append(getUserDefinedProperties()).append(
				"\n\t").append(fMetrics).toString();
	}

	public Map<IAppMapProperty, Object> getParameters() {
		// Returns the same map as getProperties, so changes made through either are shared.
		return getProperties();
	}

	public void eraseMetrics() {
		// Replaces the set reference instead of clearing it, so any set obtained earlier from
		// getMetricPaths keeps its contents.
		fMetrics = NOINFO_METRICS;
	}

	public Object clone() {
		AAppMapVertex cloned = (AAppMapVertex) super.clone();
		// copy the property map and the metric set so the clone does not share them
		cloned.setProperties(  (Map)((HashMap) getProperties()).clone());
		cloned.fMetrics = (Set) ((HashSet) getMetricPaths()).clone();
		return cloned;
	}
	
	public Object cloneObject()
	{
		return clone();
	}

	public String getHostName() {
		return (String)getProperties().get(OutOfTheBoxAppMapVertexProperty.HostName);
	}

	public String getProcessName() {
		return (String)getProperties().get(OutOfTheBoxAppMapVertexProperty.ProcessName);
	}



	public static IAppMapStackCollectDataStructure getNullInstance() {
		return kNullInstance;
	}
	public IAppMapOwner getOwner() {
		// Returns NOINFO_EDGE_OWNER until the agentSideOwner entry is replaced.
		return (IAppMapOwner) getProperties().get(OutOfTheBoxAppMapVertexProperty.agentSideOwner);
	}
	/**
	 * The fully qualified host name of this vertex.
	 */
	public String getFullyQualifiedHostName() {
		return (String)getProperties().get(OutOfTheBoxAppMapVertexProperty.FullyQualifiedHostName);
	}

	
	
	public void setType(String type) {
		// Only fType changes; the Type entry in the property map, if any, is left untouched.
		this.fType = type;
		
	}
	
	
}
