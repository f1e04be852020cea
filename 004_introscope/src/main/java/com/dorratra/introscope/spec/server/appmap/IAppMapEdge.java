package com.dorratra.introscope.spec.server.appmap;

import com.dorratra.introscope.spec.server.graph.IEdge;

import java.util.Date;
import java.util.Map;

/**
 * EPAdapter App Map Edge Interface - describes the external representation of an App Map Edge 
 * 
 * The App Map Edge/Vertex data structure is used to represent the various components that make up an Application
 * Map.
 *
 * 
 */
public interface IAppMapEdge extends IEdge
{

	/**
	 * Constant used in case the application is not identified
	 */
	String kNoApplication = "<Unknown>";

	/**
	 * @return An arbitrary mapping of IAppMapProperty to their values
	 * Different App Map element types have different
	 * App Map properties defined, so this is left arbitrary.
	 */
	Map<IAppMapProperty, Object> getProperties();
	
	/**
	 * @return A {@link Map} of user-defined property names to their values
	 */
	Map<String, String> getUserDefinedProperties();

	/**
	 * @return The Head node of this Edge
	 */
	IAppMapVertex getHeadNode();

	/**
	 * Returns the application owner of this edge. In many cases, the application owner and the secondary head/tail owner are the same. 
	 * 
	 * @return The Application owner
	 */
	IAppMapOwner getOwner();
	
	/**
	* @return the string representation of the owner id
	*/
	String getOwnedId();
	
	/**
	 * @return name of the owner of the edge
	 */
	String getOwnerName();
	
	/**
	 * @return The type of owner  (e.g. Application/Transaction)
	 */
	IAppMapEdgeOwnerType getOwnerType();


	/**
	 * @return The Tail node of this Edge
	 */
	IAppMapVertex getTailNode();

	
	/**
	 * A unique key that identifies an App Map Edge.  This object enables an App Map Edge
	 * to be stored in a Map.
	 * 
	 * @return the Unique Key
	 */
	IAppMapComponentUniqueKey getUniqueKey();
	
	/**
	 * 
	 * @return date edge was first created.
	 */
	Date getCreationDate();
	
	/**
	 * 
	 * @return date last update received for this node
	 */
	Date getUpdateDate();
	
	/**
	 * 
	 * @return date when edge was last seen.
	 */
	Date getLastReportedDate();
	
	/**
	 * Returns a secondary app owner of the head node. In the case of cross app calls, secondary head/tail app owners will
	 * be different from the app owner. Incase of non-cross app calls, secondary head/tail owners will be same as the
	 * application owner.
	 * 
	 * @return The secondary app owner of head node
	 */
	IAppMapOwner getSecondaryHeadOwner();
	
	/**
	 * Returns a secondary app owner of the tail node. In the case of cross app calls, secondary head/tail app owners will
	 * be different from the app owner. Incase of non-cross app calls, secondary head/tail owners will be same as the
	 * application owner.
	 * 
	 * @return The secondary app owner of tail node
	 */
	IAppMapOwner getSecondaryTailOwner();
	
	/**
	 * this method is used to identify if the edge is cross agent.
	 * @return boolean "true" is the edge is cross agent, otherwise false.
	 */
	boolean isCrossAgents();
	/**
	 * this method is used to identify if the edge is cross hosts.
	 * @return boolean "true" is the edge is cross hosts, otherwise false.
	 */
	boolean isCrossHosts();
	/**
	 * this method is used to identify if the edge is cross process.
	 * @return boolean "true" is the edge is cross process, otherwise false.
	 */
	boolean isCrossProcess();
	
	/**
	 * Enumeration for Properties an App Map Edge might have
	 */
	public interface IAppMapEdgeProperty extends IAppMapProperty
	{
	}

	/**
	 * Owner of an App Map Edge (e.g. Application, Transaction)
	 */
	public interface IAppMapEdgeOwnerType
	{

	}
}
