/*
 * Loads a class by name and returns null when no loader can find it; SoapRequestDataOutboundTracer
 * uses it to reach the server's data classes.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.trace.InvocationData;

public final class WmAgentClassLoaderUtils {
	
	private WmAgentClassLoaderUtils(){ }
	
    /**
     * Tries the context loader, then the traced object's loader, then Class.forName's default, and
     * each initialises the class. A null invocation object makes the second step throw, so the
     * third step runs.
     */
    public static Class getClassIntance(String className,InvocationData invocationData){
    	Class clsIData = null;
		try{
			clsIData = Class.forName(className,true,Thread.currentThread().getContextClassLoader());
		}catch(Exception ex) {
			try{
				clsIData = Class.forName(className,true,invocationData.getInvocationObject().getClass().getClassLoader());
			}catch(Exception ex2) {
				try{
					clsIData = Class.forName(className);
				}catch(Exception ex3) {					
				}
			}
		}
        return clsIData;
    }

}
