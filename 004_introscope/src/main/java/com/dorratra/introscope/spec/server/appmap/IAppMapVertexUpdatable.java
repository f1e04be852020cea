/*
 * App Map vertex whose type, agent name and creation date can be changed.
 */
package com.dorratra.introscope.spec.server.appmap;

import java.util.Date;

public interface IAppMapVertexUpdatable extends IAppMapVertex{

	void setType(String definedType);

	void setAgentName(String agentBeingUpdated);

	void setCreationDate(Date createDate);

}
