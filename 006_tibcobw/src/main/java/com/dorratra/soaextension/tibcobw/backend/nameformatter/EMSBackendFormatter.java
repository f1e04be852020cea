/*
 * Builds a backend name for a traced JMS call by replacing {emsserver} in a metric name. The name
 * comes from two reflective reads. The JMS message ID of the call's second parameter chooses
 * between an EMS label and a generic JMS label, and the connection held by the invoked object
 * supplies host and port, parsed from its text. The result is stored on the InvocationData, so
 * later formatting of the same data reuses it unless it is the unknown-server name.
 */
package com.dorratra.soaextension.tibcobw.backend.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

public class EMSBackendFormatter implements INameFormatter {
		    

		private static final String K_EMS_SERVER = "EMS-SERVER";
		private static final String K_TIBCO_EMS_SERVER = "TIBCO EMS Server";
		private static final String K_JMS_SERVER = "JMS Server";
		private static final String K_AT_STRING = " at ";
		private static final String K_URL_STRING = "URL=tcp://";
		private static final String K_ON_PORTSTRING = " on port ";
		private static final String K_REGEX = ".*:\\d*";
		
		public EMSBackendFormatter(IAgent agent){
			fAgent = agent;
		}
		
		/**
		 * Not read: the host and port check is held locally by each call, so one instance
		 * can format invocations with connections of different shape.
		 */
		private boolean isHostPort = false;
		
		/**
		 * Any exception along the way goes to the agent's error handling. A null, blank or unknown
		 * result is returned as "UnknownTibcoEMSServer", so this method never returns null.
		 */
		public String getEMSString(InvocationData _data) {
			boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
			String _hostPort = null;
			String _servername = null;
			String _objString = null;
			if (isDebugEnabled) {
				TibcoBWUtils.getLogger().debug("EMSBackendFormatter: getEMSString()");
			}

			try {
				// Invocation parameter 1 is read as the message. If reading its ID throws, the
				// connection is never inspected and the fallback name is returned.
				Object emsObj = _data.getInvocationParameterAsObject(1);
				_objString = getMessageID(emsObj);
				if (isDebugEnabled){
					TibcoBWUtils.getLogger().debug("EMSBackendFormatter Message ID: " + _objString);
				}
				
				emsObj = _data.getInvocationObject(); 
				if(emsObj != null) {
					Object connObj = getConnection(emsObj); 
					if(connObj != null)
						_hostPort = hostPortOf(connObj);
				}
				
				// With no message ID, any host and port found are discarded and the result falls
				// back to the unknown name.
				if(_objString != null) {
					_servername = serverName(_objString, _hostPort);
				}
				
				if (isDebugEnabled) {
					TibcoBWUtils.getLogger().debug("EMSBackendFormatter EMS Server String: " + _servername);
				}
			} catch (Exception e) {
				TibcoBWUtils.handleError(fAgent,"EMSBackendFormatter error:",e);
			}
			
			return (_servername == null 
					|| _servername.trim().length() == 0 
					|| _servername.equals("UnknownTibcoEMSServer"))?
							"UnknownTibcoEMSServer":_servername;	
		}
		
		/**
		 * An ID containing "EMS-SERVER" with host port "host on port 7222" gives "TIBCO EMS Server
		 * at host on port 7222". Without EMS-SERVER the same host port gives "JMS Server at host
		 * on port 7222", and a null host port drops the " at ..." part.
		 */
		private String serverName(String _objString, String _hostPort){
			String _servername;
			boolean isHostPort = _hostPort != null;
			
			if (_objString.contains(K_EMS_SERVER)) {
	   	        if (_hostPort != null && isHostPort) {
	   	            // Looks like we found a HostPort, so reflect it in the instrumentation
	   	            _servername = K_TIBCO_EMS_SERVER + K_AT_STRING + _hostPort;
	   	        } else 
	   	        	_servername = K_TIBCO_EMS_SERVER;
	   	       
			} else if (_hostPort != null && isHostPort) {
	            // Looks like we found a HostPort, so reflect it in the instrumentation
	            _servername = K_JMS_SERVER + K_AT_STRING + _hostPort;
	        } else
	        	_servername  = K_JMS_SERVER;
			
			return _servername;
		}
		
		private String hostPortOf(Object connObj){
			boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
			String _hostPort = null;
			String connString = connObj.toString();
			if (connString.contains(K_URL_STRING)) {
				int urlIndex = connString.indexOf(K_URL_STRING);
	    	    int lastIndex = connString.lastIndexOf(']');
	    	    _hostPort = connString.substring(urlIndex + K_URL_STRING.length(), lastIndex);
	    	    if (isDebugEnabled) {
	    	    	TibcoBWUtils.getLogger().debug("EMSBackendFormatter Host Port String_1: " + _hostPort);
	    	    }
				    	    
	    	    boolean isHostPort =  Pattern.matches(K_REGEX, _hostPort);
	    	    if (!isHostPort)
	    	        _hostPort = null;
	    	    if (_hostPort != null && isHostPort) {
	    	        _hostPort = _hostPort.replace(":", K_ON_PORTSTRING);
	    	        if (isDebugEnabled) {
	    	        	TibcoBWUtils.getLogger().debug("EMSBackendFormatter Host Port String_2: " + _hostPort);
	    	        }
	    	    }
	    	    
			}			
			return _hostPort;
		}
		
		/**
		 * The server name is resolved only when the placeholder appears. Its resource-safe form is
		 * cached under the invocation data key before it is substituted.
		 */
		public String INameFormatter_format(String name, InvocationData _data) {
			
			String _serverName = null;
			if (name.indexOf("{emsserver}") >= 0) {
				_serverName = (String) _data.get("com.dorratra.soaextension.tibcobw.EMSServerKey");
				if (_serverName == null || _serverName.equals("UnknownTibcoEMSServer")) {
					_serverName = getEMSString(_data);
					if(_serverName == null)
						return "UnknownTibcoEMSServer";
				}
				_serverName = TibcoBWUtils.formatToBeResourceSafe(_serverName);
				_data.put("com.dorratra.soaextension.tibcobw.EMSServerKey", _serverName);
				name = StringUtils.replace(name, "{emsserver}", _serverName);
			}
			return name;
		}
		
		/**
		 * Returns null when the reflection cache has no connection field for this object; an
		 * inaccessible field throws through to getEMSString.
		 */
		private Object getConnection (Object emsobj) throws NoSuchFieldException, IllegalAccessException {
			
			Object connection = null;
			Field connF = TibcoReflectionCache.getFemsConnection(emsobj);
			
			if(connF != null)
				connection = connF.get(emsobj);
			
			return connection;
			
		}
		
	    /**
	     * Calls the cached JMS message-ID getter with no arguments; any reflective failure
	     * propagates to getEMSString's catch.
	     */
	    private String getMessageID(Object msg) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
	    	
	    	String msgID = null; 
	    	
	    	msgID = (String) TibcoReflectionCache.getmGetJMSMessageID(msg).invoke(msg, KConstants.EMPTY_OBJECT_ARRAY);
	    	  
			return msgID;  
		}
	    private final IAgent fAgent;	
		
}
