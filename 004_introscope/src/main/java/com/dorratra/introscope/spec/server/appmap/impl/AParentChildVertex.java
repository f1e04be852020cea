package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;

import java.util.Iterator;
import java.util.Map;

/**
 * Vertex parent-child implementation. 
 * 
 */
public class AParentChildVertex extends AAppMapVertex {

	/**
	 * Public no-argument constructor required to rebuild the vertex through Externalizable.
	 */
	public AParentChildVertex( )
	{
	}
	/**
	 * Builds a new parent-child vertex from the given vertex, copying its type
	 * and properties but not its metrics
	 * @param baseVertex
	 */
	public AParentChildVertex( AAppMapVertex baseVertex)
	{
		// super() has already filled the no-info defaults. The loop below overwrites them with the
		// base vertex's values, and keys the base lacks keep their defaults.
		fMetrics = NOINFO_METRICS;
		fType = baseVertex.getVertexType();
		
		Iterator i = baseVertex.getProperties().entrySet().iterator();
		while ( i.hasNext())
		{
			Map.Entry<IAppMapProperty, Object> entry = (Map.Entry<IAppMapProperty, Object>)i.next();
			// Entries go into this vertex's own map; the values themselves are shared with the
			// base vertex.
			getProperties().put(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Stored under the Parent key, so getParent returns it afterwards.
	 */
	public void setParent(AParentChildVertex parent)
	{
		getProperties().put( VertexAppMapProperties.Parent, parent);
	}
	
	
	
}
