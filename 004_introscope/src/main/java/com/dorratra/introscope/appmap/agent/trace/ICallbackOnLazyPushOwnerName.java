/*
 * Supplies the owner name for a lazy cross-process owner push.
 */
package com.dorratra.introscope.appmap.agent.trace;

public interface ICallbackOnLazyPushOwnerName
{
	public String getOwnerName();
}
