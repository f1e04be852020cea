package com.dorratra.introscope.spec.server.appmap;

import com.dorratra.introscope.spec.server.graph.IVertex;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * EPAdapter App Map Vertex Interface - describes the external representation of an App Map Vertex 
 * 
 * The App Map Edge/Vertex data structure is used to represent the various components that make up an Application
 * Map.
 * 
 */
public interface IAppMapVertex extends IVertex
{
	/**
	 * No info on the vertex type
	 */
	public static final String kNoInfoVertexType = "NO INFO VERTEX TYPE";

	/**
	 * Null Vertex - used when no Vertex information exists 
	 */
	public static final String kNullAppMapType = "Null";
	
	/**
	 * External Vertex - Used as a pseudo-Vertex when we have no information on the current Vertex 
	 */
	public static final String kExternalAppMapType = "External";
	
	/**
	 * JMS Server Vertex
	 */
	public static final String kJmsServerAppMapType = "JMSServer";

	/**
	 * Web Service Client Vertex
	 */
	public static final String kWebServiceAppMapType = "WebService";
	
	/**
	 * Web Service Server Vertex
	 */
	public static final String kWebServiceServerAppMapType = "WebService_Server";
	
	/**
	 * Socket Vertex that represents a backend connection (i.e. no Query Metrics)
	 */
	public static final String kSocketAppMapType = "Socket";
	
	/**
	 * Database Connection Vertex (i.e. a Socket with a query created by the JDBC Plugin)
	 */
	public static final String kDatabaseSocketAppMapType = "DatabaseSocket";
	
	/**
	 * Database vertex
	 */
	public static final String kDatabaseAppMapType = "Database";
	
	/**
	 * EJB Server Vertex
	 */
	public static final String kEJBAppMapType = "EJB";


	/**
	 * EJB Client Vertex
	 */
	public static final String kEJBClientAppMapType = "EJB-CLIENT";
	
	/**
	 * Servlet Vertex
	 */
	public static final String kServletAppMapType = "Servlet";


	/**
	 * A vertex that represents a Generic Frontend technology.  (e.g. Event Monitored Frontends).
	 */
	public static final String kGenericFrontendAppMapType = "GenericFrontend";
	
	/**
	 * A vertex that represents a Generic Backend technology.  (e.g. Event Monitored Backends).
	 */
	public static final String kGenericBackendAppMapType = "GenericBackend";

	
	/**
	 * @return The label (typically the name) of the vertex
	 */
	String getLabel();

	/**
	 * 
	 * @return A set of metric paths for the vertex
	 */
	Set<IMetricPath> getMetricPaths();

	/**
	 * 
	 * @return date vertex was first created.
	 */
	Date getCreationDate();
	
	/**
	 * 
	 * @return date last update received for this vertex.
	 */
	Date getUpdateDate();
	
	/**
	 * 
	 * @return date when vertex was last seen.
	 */
	Date getLastReportedDate();
	
	/**
	 * If a customization exists on this vertex, this may return an "internal" object that can serve as a parent to this vertex.
	 * If it does not return an object, then there is no logical parent
	 * @return vertex that can serve as a logical parent
	 */
	IAppMapVertex getParent();
	
	/**
	 * @return The type of Vertex the vertex represents - examples include "JMSServer", "Servlet"
	 */
	String getVertexType();
	
	
	/**
	 * @return The level of abstraction used by the Vertex (i.e. High Level , or "Low Level")
	 */
	IAppMapVertexAbstractionLevel getLevel();
	
	
	/**
	 * @return The hierarchy level of this Vertex.  The hierarchy level is used as a merge template
	 * (e.g. Agent, Host, Process)
	 */
	IAppMapVertexHierarchyLevel getParentHierarchyLevel();

	/**
	 * @return A unique key representing the App Map Element.
	 */
	IAppMapComponentUniqueKey getUniqueKey();

	/**
	 * @return An arbitrary mapping of IAppMapVertexProperty to their values
	 * Different App Map element types have different
	 * App Map properties defined, so this is left arbitrary.
	 */
	Map<IAppMapProperty, Object> getProperties();


	/**
	 * @return A {@link Map} of user-defined property names to their values
	 */
	Map<String, String> getUserDefinedProperties();
	
	/**
	 * Returns the agent name of this vertex
	 * @return agent name for this vertex
	 */
	String getAgentName();
	
	/**
	 * Returs the hostname for this vertex
	 * @return hostname for this vertex
	 */
	String getHostName();
	
	/**
	 * Returns the fully qualified hostname for this vertex (or blank, if information is not available)
	 * @return  fully qualified hostname for this vertex
	 */
	String getFullyQualifiedHostName();
	
	/**
	 * Returns the process name of this vertex
	 * @return  process name for this vertex
	 */
	String getProcessName();

	/**
	 * An App Map element type should be enumerated (and should usually be enumerated by an enum defined in this interface)
	 */
	public interface IAppMapVertexType
	{		
	}

	/**
	 * Defines how High Level or "Low Level" a Vertex is
	 */
	public interface IAppMapVertexAbstractionLevel
	{

	}

	/**
	 * The hierarchy level of a Vertex.  The hierarchy level is used as a merge template
	 * (e.g. Agent, Host, Process)
	 */
	public interface IAppMapVertexHierarchyLevel
	{
		/**
		 * Hierarchy levels must be able to determine if another hierarchy level is a parent of another
		 * hierarchy level.  If X Parent Of(Y) returns true, then it means that Y can be merged into X.
		 * 
		 * For example in theory a Host Hierarchy level is a parent of a Process Hierarchy level
		 * @param otherHierarchy
		 * @return True if the hierarchy level is a parent of the other Hierarchy level 
		 */
		boolean isParentOf(IAppMapVertexHierarchyLevel otherHierarchy);
	}

	/**
	 * Enumeration for Properties an App Map Vertex might have
	 */
	public interface IAppMapVertexProperty extends IAppMapProperty
	{

	}
	

}
