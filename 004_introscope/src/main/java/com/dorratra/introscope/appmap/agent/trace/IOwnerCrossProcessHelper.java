/*
 * Contract for storing the called process's owner, or a list of owners, in a
 * SharedCrossProcessData slot and reading back the calling process's owner list.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

public interface IOwnerCrossProcessHelper
{
  public abstract void setCalledProcessOwner( SharedCrossProcessData cache, IAppMapOwner owner );
  public abstract void setCalledProcessOwners( SharedCrossProcessData cache, List owners );
	public abstract List getCallingProcessOwners( SharedCrossProcessData cache );
}
