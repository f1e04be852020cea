/*
 * Handles transaction trace component events: it logs each event's description and parameters at
 * debug level. When the caller trace id parameter equals the component's own trace id, it removes
 * the caller id from the parameter map.
 */
package com.dorratra.introscope.soa.wm.agent.service;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.util.Map;

public class MyEventListener implements IEventListener
{
    private IAgent agent;
    
    public MyEventListener(IAgent agnt)
    {
        this.agent = agnt;
    }
    public void noticeEvent(TransactionComponentData tt)
    {    	
    	Map params = tt.getParameters();
		// Both values are cast to String, so a non-String value under either key throws
		// ClassCastException here.
		String ctTraceIdStr = (String)params.get("CallerTxnTraceId");
		String traceIdStr = (String)params.get("TxnTraceId");
		   	        
    	WMUtils.getLogger().debug("\nMyEventListener.ttEvent:"+tt.getDescription());
        WMUtils.getLogger().debug("params.ttEvent:"+tt.getParameters());
		// Both ids must be present and equal. For example, caller 42 and own 42 drops the caller
		// key, while 42 and 43, or a missing id, leave the map unchanged.
		if (ctTraceIdStr != null && traceIdStr != null && traceIdStr.equals(ctTraceIdStr)) {
			//The caller trace id equals the own trace id, so the caller id is removed
			params.remove("CallerTxnTraceId");
		} 
    }
}
