/*
 * App Map edge whose creation date can be replaced after construction.
 */
package com.dorratra.introscope.spec.server.appmap;

import java.util.Date;

public interface IAppMapEdgeUpdatable extends IAppMapEdge {

	
	void setCreationDate(Date creationDate);

}
