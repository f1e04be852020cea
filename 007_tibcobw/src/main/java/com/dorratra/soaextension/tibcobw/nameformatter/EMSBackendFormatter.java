package com.dorratra.soaextension.tibcobw.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

/**
 * This class implements the INameFormatter interface to generate the Backend metric name for the TIBCO EMS Server 
 * associated with the instrumented JMS call.
 */
public class EMSBackendFormatter implements INameFormatter, KConstants{
	private static final String kEMS_SERVER="EMS-SERVER";
	private static final String kTIBCO_EMS_SERVER="TIBCO EMS Server";
	private static final String kJMS_SERVER="JMS Server";
	private static final String kAtString=" at ";
	private static final String kUrlString="URL=tcp://";
	private static final String kOnPortString=" on port ";
	/**
	 * Pattern.matches needs the whole string to match: any text ending in a colon plus optional
	 * digits. "emshost:7222" and "emshost:" match; "emshost" does not.
	 */
	private static final String kRegex=".*:\\d*";
	
	private final IAgent fAgent;

	public EMSBackendFormatter(IAgent agent) {
		fAgent = agent;
	}

	public String getEMSString(InvocationData data) {
		boolean isDebugEnabled=TibcoBWUtils.getLogger().isDebugEnabled();
		String  servername=null;
        String objString=null;
        String hostPort=null;
        boolean isHostPort=false;
		
		if(isDebugEnabled)
			TibcoBWUtils.getLogger().debug("EMSBackendFormatter: getEMSString()");
			
		/**
		 * Any failure while reflecting on the objects is reported and
		 * leads to the unknown server name
		 */
		try{
			/**
			 *  Tries to get the message ID of the second invocation parameter.
			 */
            Object emsObj = data.getInvocationParameterAsObject(1);
            objString=getMessageID(emsObj);
			if(isDebugEnabled)
				TibcoBWUtils.getLogger().debug("Message ID: " + objString);		
			
			/**
			 * Tries to get the server host and port from the connection of the invoked object
			 */
            emsObj = data.getInvocationObject();
            
            if(emsObj!=null){
                    Object connObj = this.getConnection(emsObj);
                    
                    if(connObj !=null){
                        String connString=connObj.toString();
                        
                        if(connString.contains(kUrlString)){
                            
                            int urlIndex=connString.indexOf(kUrlString);
                            int lastIndex=connString.lastIndexOf("]");
                            hostPort=connString.substring(urlIndex+kUrlString.length(), lastIndex);
                            if(isDebugEnabled)
                                TibcoBWUtils.getLogger().debug("Host Port String_1: " + hostPort);
                            
                            if(Pattern.matches(kRegex, hostPort)){
                                isHostPort=true;
                            }

                            if (hostPort != null && isHostPort) {
                                // Every colon is replaced, so "emshost:7222" becomes "emshost on
                                // port 7222".
                                hostPort=hostPort.replace(":", kOnPortString);
                                if(isDebugEnabled)
                                    TibcoBWUtils.getLogger().debug("Host Port String_2: " + hostPort);
                            }
                        }
                    }
                    
                }            


			
			// A name is built only when a message ID was read. If the ID contains "EMS-SERVER",
			// the TIBCO EMS label is used instead of the JMS one. Without a message ID, any host
			// and port found are discarded.
			if (objString != null) {
				if (objString.contains(kEMS_SERVER)) {
				    if(hostPort!=null && isHostPort)
				        servername=kTIBCO_EMS_SERVER+kAtString+hostPort;
				    else
				        servername=kTIBCO_EMS_SERVER;
				}
                else 
                {
                    if(hostPort!=null && isHostPort)
                        servername=kJMS_SERVER+kAtString+hostPort;
                    else
                        servername=kJMS_SERVER;
                }                               
			}

			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("EMS Server String: " + servername);
		}
		catch(Throwable bomb) {
			TibcoBWUtils.handleError(fAgent, "ERROR_IN_EMSBACKEND_FORMATTER", bomb);
		}
		// Null, blank and failed lookups all end up as the same unknown name.
		if(servername == null || servername.trim().length() == 0 || servername.equals("UnknownTibcoEMSServer"))
			servername="UnknownTibcoEMSServer";
		return servername;
	}

	/**
	 * Takes the tracer name and the invocation data as arguments
	 * Returns the formatted name back to the agent
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		
		String _serverName=null;
		
		// The name must not be null; it is dereferenced before any check.
		if(name.indexOf("{emsserver}",0) >= 0)
		{
			// A stored unknown value counts as not set, so the server is looked up again on each
			// call until a real name is stored.
			if (data.get("com.dorratra.soaextension.tibcobw.EMSServerKey") == null || data.get("com.dorratra.soaextension.tibcobw.EMSServerKey").equals("UnknownTibcoEMSServer")){
				_serverName = getEMSString(data);
				if (_serverName == null)
					return "UnknownTibcoEMSServer";
			}else{
				_serverName = (String) data.get("com.dorratra.soaextension.tibcobw.EMSServerKey");
			}				
			_serverName = TibcoBWUtils.formatToBeResourceSafe(_serverName);
			data.put("com.dorratra.soaextension.tibcobw.EMSServerKey", _serverName);
			name = StringUtils.replace(name, "{emsserver}", _serverName);
		}
	
		return name;
	}

	/**
	 * Returns the connection held by the given object
	 * 
	 * @param emsobj
	 * @return connection
	 */
	private Object getConnection(Object emsobj) 
		throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		Object connection=null;
		
		// Get reflection field for the connection from cache
		Field _connF = TibcoReflectionCache.getF_EMS_Connection(emsobj);
		// A null field from the cache leaves the connection null, and the name is then built
		// without host and port.
		if(_connF!=null)
			connection = _connF.get(emsobj);
		
		return connection;
	}

	/**
	 * Returns the message ID using reflection
	 * Requires the message object as an argument 
	 * 
	 * @param msg
	 * @return msgID
	 */
	private String getMessageID(Object msg) 
		throws IllegalArgumentException, SecurityException, IllegalAccessException, 
		InvocationTargetException, NoSuchMethodException{

		String msgID = null;
		// get method for JMS MessageID from cache
		msgID = (String) TibcoReflectionCache.getM_getJMSMessageID(msg).invoke(msg, EMPTY_OBJECT_ARRAY);
		return msgID;
	}
}
