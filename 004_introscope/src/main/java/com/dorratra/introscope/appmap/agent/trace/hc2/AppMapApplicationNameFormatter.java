/*
 * Derives the AppMap application name for a traced invocation, acting both as a name formatter and
 * as a static helper that the tracers call directly. If the invocation already has servlet
 * support, the name is read from its servlet parameter map. Otherwise the first invocation
 * parameter is treated as the request and the invocation object as the servlet, and a servlet
 * request helper asks them for the context name. A failure is reported on the feedback channel and
 * becomes the fallback name UnknownApp, while ThreadDeath is rethrown.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class AppMapApplicationNameFormatter implements INameFormatter, IOSGiClassPlugin
{
	private static final String kName = "hc2.AppMapApplicationNameFormatter";
	private static final Module kModule = new Module(kName);
	
	/**
	 * The agent this formatter belongs to.
	 */
	private IAgent fAgent;
	/**
	 * Only the agent constructor sets this field, and format does not use it: it fetches the
	 * feedback channel again through getModuleFeedback.
	 */
	IModuleFeedbackChannel fFeedback;
	
	// default constructor for OSGI
	public AppMapApplicationNameFormatter()
	{
	}
	
	public AppMapApplicationNameFormatter(IAgent theAgent)
	{
		// fAgent must be assigned before the next line, because getModuleFeedback dereferences it.
		this.fAgent = theAgent;
		fFeedback=getModuleFeedback();
	}
	
	/**
	 * a_name is ignored. This needs fAgent from the agent constructor, because getModuleFeedback
	 * dereferences it before the static lookup runs.
	 */
	public String INameFormatter_format(String a_name, InvocationData a_invocationData) {
		return quickGetComponentName(fAgent, getModuleFeedback(), a_invocationData);
	}
	
	/**
	 * get the application name from HC2 servlet request/servlet
	 * @param agent
	 * @param feedback
	 * @param a_invocationData
	 * @return application name or UnknownApp
	 */
	public final static String quickGetComponentName(IAgent agent, IModuleFeedbackChannel feedback, InvocationData a_invocationData) 
	{
		try {
			
			// The value stored under "Application Name" is returned as it is, possibly null. A
			// value that is not a String throws ClassCastException, which the catch below turns
			// into UnknownApp.
			if (a_invocationData.hasServletSupport()) 
				return (String)a_invocationData.getServletSupport().servletParametersMap.get("Application Name"); //$NON-NLS-1$
			
			// Both checks guard the read of parameter 0 below.
			if (a_invocationData.hasInvocationParametersAvailable() && a_invocationData.getInvocationParameterCount() > 0) {
				Object request = a_invocationData.getInvocationParameterAsObject(0);
				Object servlet = a_invocationData.getInvocationObject();
				// A null first parameter makes request.getClass() throw, which ends in the catch
				// block and returns UnknownApp.
				IServletRequestHelper helper = ServletHelperFactory.getServletHelper(request, request.getClass().getClassLoader(), agent.IAgent_getModuleFeedback());
				return getServletContextName(helper, request, servlet);
			}
			// Reached when there is neither servlet support nor any invocation parameter.
			return "UnknownApp";
		} 
		catch(ThreadDeath td) { throw td; } 
		catch(Throwable t) { 
			// The nested try makes sure a failure while logging still produces a name and does not
			// propagate into the calling tracer.
			try {
				feedback.verbose(t);		
				feedback.error(kModule, "An error occurred getting the application name: "+t);  //$NON-NLS-1$
				return "UnknownApp";				
			} catch(ThreadDeath td) {
				throw td;
			} catch(Throwable t2) { return "UnknownApp"; }			
		}
	}
	
	/**
	 * @param req
	 * @param servlet
	 * @return Application name or null
	 */
	private static String getServletContextName(IServletRequestHelper helper, Object req, Object servlet) {
		String applicationName = helper.getApplicationName(req, servlet);
		// An empty context name maps to rootContext, and null passes through so callers can fall
		// back. For example, "" becomes rootContext and "shop" stays "shop".
		if((applicationName != null) && (applicationName.equals("")))
		{
			applicationName = "rootContext" ;
		}
		return applicationName;
	}
	
	private IModuleFeedbackChannel getModuleFeedback()
	{
		return fAgent.IAgent_getModuleFeedback();
	}
	
	@Override
	public Class getPluginClass() {
		return AppMapApplicationNameFormatter.class;
	}
	
	/**
	 * The plugin name is the fully qualified class name.
	 */
	@Override
	public String getName() {
		return getPluginClass().getName();
	}

	
}
