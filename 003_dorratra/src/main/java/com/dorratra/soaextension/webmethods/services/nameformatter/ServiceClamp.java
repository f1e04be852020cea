/*
 * Limits how many distinct flow and Java service names are passed through for metric naming. Once
 * a per-kind limit is reached, any further new name is replaced by "default|default". init must
 * run first: it takes one counter per kind from the agent and registers two hot configuration
 * properties, default 20, whose callbacks set the limits. Each clamp method checks its name set,
 * asks its counter whether the limit is exceeded, and records names it admits, so names admitted
 * earlier keep their own name.
 */
package com.dorratra.soaextension.webmethods.services.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ServiceClamp 
{
	/**
	 * Used as a set of admitted flow names; only the keys matter, and the values are always empty
	 * strings.
	 */
	private static final ConcurrentMap<String,String> flowServiceNames = new ConcurrentHashMap<String,String>();

	private static final ConcurrentMap<String,String> javaServiceNames = new ConcurrentHashMap<String,String>();

	private static IAgent fAgent;

	private static volatile boolean initialized = false;

	/**
	 * A value of 0 or below disables clamping. The field stays 0 until a setter or property
	 * callback assigns it.
	 */
	private static int flowServiceNameClampValue;
	
	private static int javaServiceNameClampValue;
	
	private static IGuaranteedCounter flowServiceCounter;

	private static IGuaranteedCounter javaServiceCounter;

	private ServiceClamp() { }

	public static void setFlowServiceNameClampValue(int flowServiceNameClampValue) 
	{
		ServiceClamp.flowServiceNameClampValue =  flowServiceNameClampValue;
	}
	
	public static void setJavaServiceNameClampValue(int javaServiceNameClampValue)
	{
		ServiceClamp.javaServiceNameClampValue =   javaServiceNameClampValue;
	}
	
	/**
	 * fAgent is replaced on every call, but the counters and properties are created only on the
	 * first call.
	 */
	public static void init(IAgent agent) {
		fAgent = agent;
		if(!initialized)
		{
			flowServiceCounter = agent.IAgent_getGuaranteedCounter();
			javaServiceCounter = agent.IAgent_getGuaranteedCounter();
			initialize();
			initialized = true;
		}
	}

	private static void initialize() 
	{
		ConfigurationManager configManager = fAgent.IAgent_getConfigurationManager();

		IntegerConfigurationProperty serviceClampProperty  	=
			new IntegerConfigurationProperty( "introscope.agent.webmethods.flow.service.clamp" , 20 , "Metric clamp for Service" , "" , true , true , fAgent.IAgent_getModuleFeedback() , KConstants.MODULE , fAgent.IAgent_getStringLocalizer() ) 
			{
				// The configuration manager calls this with each value it applies, and the value
				// is copied into the static limit.
				public void set( Object value ) 
				{
					setFlowServiceNameClampValue( (Integer) value );
				}
			};

		configManager.add( serviceClampProperty , true );

		IntegerConfigurationProperty javaServiceClampProperty  	=
			new IntegerConfigurationProperty( "introscope.agent.webmethods.java.service.clamp" , 20 , "Metric clamp for java service" , "" , true , true , fAgent.IAgent_getModuleFeedback() , KConstants.MODULE , fAgent.IAgent_getStringLocalizer() ) 
			{
				public void set( Object value ) 
				{
					setJavaServiceNameClampValue( (Integer) value );
				}
			};

		configManager.add( javaServiceClampProperty , true );
	}

	/**
	 * Synchronized on the class, so the lookup, count and insert act as one step; the Java clamp
	 * method shares this lock.
	 */
	public static synchronized String clampFlowService(String svcname)
	{
		if( flowServiceNames.containsKey( svcname ) )
		{
			return svcname;
		}
		// Only names not yet seen reach the counter, so repeat calls for an admitted name never
		// use up the limit.
		if ( flowServiceClampRequired() ) return "default|default";

		flowServiceNames.putIfAbsent( svcname, "" );
		return svcname;
	}

	public static synchronized String clampJavaService(String svcname)
	{
		if( javaServiceNames.containsKey( svcname ) )
		{
			return svcname;
		}
		
		if ( javaServiceClampRequired() ) return "default|default";

		javaServiceNames.putIfAbsent( svcname, "" );
		return svcname;
	}


	private static boolean flowServiceClampRequired() 
	{
		if (flowServiceNameClampValue > 0) 
		{
			int flowServiceNameCount = flowServiceCounter.next();
			// With a limit of 20, a count of 20 still admits the name and logs the notice. A count
			// of 21 is stepped back to 20 and clamped, so every later new name also gets 21 and
			// the notice is logged once.
			if(flowServiceNameCount >= flowServiceNameClampValue) 
			{
				if(flowServiceNameCount == flowServiceNameClampValue) 
				{
					WMUtils.getLogger().info( new StringBuilder()
						.append("Service name clamp of " ).append( flowServiceNameClampValue ).append( " reached now the metrics would be reported under Default|default. If needed update the " )
						.append("introscope.agent.webmethods.flow.service.clamp")
						.append(" if you wish to increase the clamp value;" )
						.toString() );
					return false;
				}
				// Undoes the step just taken, so clamped names do not keep raising the counter.
				flowServiceCounter.prev();
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Same counting rule as the flow version, using the Java counter and limit.
	 */
	private static boolean javaServiceClampRequired() 
	{
		if (javaServiceNameClampValue > 0) 
		{
			int javaServiceNameCount = javaServiceCounter.next();
			if(javaServiceNameCount >= javaServiceNameClampValue) 
			{
				if(javaServiceNameCount == javaServiceNameClampValue) 
				{
					WMUtils.getLogger().info( new StringBuilder()
						.append("Java service name clamp of " ).append( javaServiceNameClampValue ).append( " reached now the metrics would be reported under Default|default. If needed update the " )
						.append("introscope.agent.webmethods.java.service.clamp")
						.append(" if you wish to increase the clamp value;" )
						.toString() );
					return false;
				}
				javaServiceCounter.prev();
				return true;
			}
		}
		return false;
	}
}
