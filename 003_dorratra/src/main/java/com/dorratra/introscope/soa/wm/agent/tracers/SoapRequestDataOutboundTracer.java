/*
 * Adds a correlation header to an outgoing SOAP message in two steps that share state through the
 * InvocationData. startTrace reads an outbound marker from the request IData through the values
 * emulator. When the marker is Y, it records outbound=Y on the invocation and removes the marker
 * from the IData. finishTrace then works only if that record is present and SOAP insertion is
 * enabled. It takes the return value as the SOAP message, adds a header element in kCOR_HEADER_NS,
 * and sets its CorID attribute to the current outgoing correlation id. Server classes are reached
 * by reflection, and failures are only reported.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class SoapRequestDataOutboundTracer extends ASingleInstanceTracerFactory {
	
	/**
	 * Local name of the header element that is added, also used as the prefix in that element's
	 * namespace declaration.
	 */
	private static final String kCOR_HEADER_NAME = "WSCorIDSOAPHeader";
    /**
     * Namespace of the added header element and of its declaration.
     */
    private static final String kCOR_HEADER_NS = "http://www.ca.com/apm";
	
	public SoapRequestDataOutboundTracer(IAgent agent,
            AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {		
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {		
		return false;
	}

	public void ITracer_finishTrace(int i, InvocationData invocationData) {		
		try{			
			WMUtils.getLogger().debug("START:SoapRequestDataOutboundTracer.ITracer_finishTrace()");
			Object objIData = invocationData.getInvocationParameterAsObject(0);
			
		 	Class clsIData = WmAgentClassLoaderUtils.getClassIntance("com.wm.data.IData",invocationData)  ;   				    	 
	        Class clsValuesEmulator = WmAgentClassLoaderUtils.getClassIntance("com.wm.data.ValuesEmulator",invocationData);
            
	        // Only startTrace of the same invocation sets this, so a finish without a Y marker at
	        // start leaves the message unchanged.
	        Object objValue = invocationData.get("outbound");
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer.ITracer_finishTrace() objValue"+objValue);
			if(objValue !=null && objValue.toString().equals("Y")){  
	    	
				// The insertion setting is checked only after the outbound mark is confirmed.
				if(!WMUtils.correlationSOAPInsertionEnabled()) return;
							
		    	Object objSoapMessage = invocationData.getInvocationReturnValueAsObject();
				Method mthGetSOAPHeader =  objSoapMessage.getClass().getMethod("getSOAPHeader");
				Object objSoapHeader = mthGetSOAPHeader.invoke(objSoapMessage);
			
				// The SAAJ Name interface is the parameter type used to look up addHeaderElement
				// and addAttribute. It and the server's Name class come from the thread's context
				// class loader and are not initialised.
				Class clsJavaXMLName = Class.forName("javax.xml.soap.Name",false,Thread.currentThread().getContextClassLoader());
		        Class clsName = Class.forName("com.wm.app.b2b.server.saaj.Name",false,Thread.currentThread().getContextClassLoader());
			    Method mthCreateName = clsName.getMethod("create",String.class,String.class,String.class);
			    // Static three-argument create, called with the header name, an empty string and
			    // the namespace.
			    Object objName = mthCreateName.invoke(null,kCOR_HEADER_NAME,"",kCOR_HEADER_NS);
			    
			    Method mthAddHeaderElement =  objSoapHeader.getClass().getMethod("addHeaderElement",clsJavaXMLName);
	            Object objCorSoapHeader = mthAddHeaderElement.invoke(objSoapHeader,objName);
	            
	            Method mthAddNamespaceDeclaration =  objCorSoapHeader.getClass().getMethod("addNamespaceDeclaration",String.class,String.class);
	            // In SAAJ, addNamespaceDeclaration takes a prefix and then a URI, so the header
	            // name acts as the prefix here.
	            mthAddNamespaceDeclaration.invoke(objCorSoapHeader,kCOR_HEADER_NAME,kCOR_HEADER_NS);
	            
	            // Single-argument create builds the attribute name CorID.
	            Method mthCreateAttrib = clsName.getMethod("create",String.class);
				Object objCorID = mthCreateAttrib.invoke(null,"CorID");
				
				String corID = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
				WMUtils.getLogger().debug(this.getClass().getName()+" corID:"+corID);				
				
	            Method mthAddAttribute =  objCorSoapHeader.getClass().getMethod("addAttribute",clsJavaXMLName,String.class);
	            mthAddAttribute.invoke(objCorSoapHeader,objCorID,corID);
	           		 	            
	            Object objRtrnValue = invocationData.getInvocationReturnValueAsObject();				
	            WMUtils.getLogger().debug("objRtrnValue:"+objRtrnValue);
				WMUtils.getLogger().debug("END:SoapRequestDataOutboundTracer.ITracer_finishTrace()");
			}else{
				WMUtils.getLogger().debug(" Return without update in SoapRequestDataOutboundTracer.ITracer_finishTrace()");
			}
	       }catch(Exception ex){
		    	WMUtils.getLogger().error(ex.getMessage());
				WMUtils.getLogger().debug(ex);
	       }

	}

	public void ITracer_startTrace(int i, InvocationData invocationData) {
		try{
			Object objIData = invocationData.getInvocationParameterAsObject(0);
			
		 	Class clsIData = WmAgentClassLoaderUtils.getClassIntance("com.wm.data.IData",invocationData)  ;   				    	 
	        Class clsValuesEmulator = WmAgentClassLoaderUtils.getClassIntance("com.wm.data.ValuesEmulator",invocationData);
	        
	        // The emulator's static get(IData, String) is called with a null target. If either
	        // class failed to load, getClassIntance returned null, so getMethod throws and the
	        // catch runs.
	        Method mthGetValuesEm = clsValuesEmulator.getMethod("get",clsIData,String.class);
	        Object objValue =  mthGetValuesEm.invoke(null,new Object[]{objIData,"outbound"});
			
			WMUtils.getLogger().debug("SoapRequestDataOutboundTracer.ITracer_finishTrace() objValue"+objValue);			
			if(objValue !=null && objValue.toString().equals("Y")){  
				// The marker is copied to invocation state and then removed from the IData.
				invocationData.put("outbound","Y");				
				Method mthRemovetValuesEm = clsValuesEmulator.getMethod("remove",clsIData,String.class);
				mthRemovetValuesEm.invoke(null,new Object[]{objIData,"outbound"});				
			}
	     }catch(Exception ex){
	    	 // Failures here go to standard error, not to the logger that finishTrace uses.
	    	 ex.printStackTrace();
	     }
		
	}
}
