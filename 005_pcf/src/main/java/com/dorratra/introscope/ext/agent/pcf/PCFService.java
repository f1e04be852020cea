/*
 * Detects a Cloud Foundry container at agent start and, when found, publishes its instance index
 * as a metric and tags transaction traces with a container ID. doStartService stores the agent,
 * registers three hot configuration properties and calls startPCFWorker. startPCFWorker reads
 * CF_INSTANCE_INDEX and VCAP_APPLICATION, schedules a daemon worker that rewrites the index metric
 * every period, extracts the application id and name from the VCAP text, and registers a trace
 * post-processor. State shared across these pieces lives in static fields (fEnabled,
 * fWorkerPeriod, fMaxTCDSearchCount, sDaf) that the property setters write and the worker and
 * listener read.
 */
package com.dorratra.introscope.ext.agent.pcf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Agent service that reports the Cloud Foundry container index and tags
 * transaction traces with the container ID.
 */
public class PCFService extends ASimpleService implements  PCFConstants
{
    /**
     * Set in doStartService; startPCFWorker and getCFEnvironmentVariable dereference it, so they
     * only work after that assignment.
     */
    IAgent fAgent = null;
    /**
     * Static because the static nested property classes pass it to their superclass constructors.
     */
    private static Module kModule = new Module("PCFService");

	private  Runnable fWorker;
    private  ScheduledExecutorService fExecutor;
	
    private Module fModule = new Module("PCFService");
        
    private CloudFoundryTraceEventListerner fTraceEventListener;
    
    /**
     * Each constructor overwrites this, so getService returns the most recently constructed
     * instance.
     */
    private static PCFService fService = null;
	    
    /**
     * Checked on every worker run; when false, runs do nothing but the schedule keeps firing.
     */
    public static boolean fEnabled = true;
	/**
	 * Read once, when the worker is scheduled, so a later value from PCFWorkerPeriod leaves the
	 * running schedule unchanged.
	 */
	public static long fWorkerPeriod = 60; // seconds
	
	/**
	 * Assigned by the first worker constructed with a non-null agent; run() then uses it for every
	 * later update.
	 */
	private static DataAccumulatorFactory sDaf  ;
	
	public static boolean fIsJavaAgentExtension = true;
	/**
	 * This field hides the interface constant of the same name, which is implicitly final. This
	 * mutable copy is the one the property writes and the listener reads.
	 */
	public static Integer fMaxTCDSearchCount = 5000;

    private static final String KPCFExtensionEnabled = "com.dorratra.introscope.agent.pcf.enabled";
    private static final Boolean KPCFExtensionEnabledDefaultValue = true;
    
    private static final String KPCFWorkerPeriod = "com.dorratra.introscope.agent.pcf.worker.interval";
    private static final Integer KPCFWorkerPeriodDefaultValue = 60;
    
    private static final String KPCFIsJavaAgentExtension = "com.dorratra.introscope.agent.pcf.isjavaagent";
    private static final Boolean KPCFIsJavaAgentExtensionDefaultValue = true;
    
    private static final String KPCFMaxTCDSearchCount = "com.dorratra.introscope.agent.pcf.max.tcdsearch.count";
    private static final Integer KPCFMaxTCDSearchCountDefaultValue = 5000;
    
    private static DataAccumulatorFactory sContainerMemoryUsageMetric;
    public final static String kRootCloudFoundryMetrics     = "Cloud Foundry";
    public final static String kContainerCPUMetricName = ":CPU";

    public PCFService()
    {
        this("PCFService");
    }

    public PCFService(String name)
    {
        super(name);
        fService = this;
    }
   
    protected void doStartService(IAgent agent, Map parameters) throws Exception
    {
    	this.fAgent = agent;
    	fAgent.IAgent_getModuleFeedback().debug("Starting PCFService...");
        		
        // Each property's set method writes one of the static fields that the worker and listener
        // read.
        fAgent.IAgent_getConfigurationManager().add(new PCFExtensionEnabledProperty(fAgent), true);    	
        fAgent.IAgent_getConfigurationManager().add(new PCFWorkerPeriod(fAgent), true);
        fAgent.IAgent_getConfigurationManager().add(new PCFMaxTCDSearchCount(fAgent), true);
    	        
        // False covers two cases: environment variables missing (nothing scheduled) and failure to
        // read the application id or name after the worker has already been scheduled.
        if(startPCFWorker())
        {
            fAgent.IAgent_getModuleFeedback().debug("Done Starting PCFService");
        }
        else
        {
        	fAgent.IAgent_getModuleFeedback().debug("Shutting down PCFService as this process is not running within a cloudfoundry container");	
        }
    }

    private boolean startPCFWorker()
    {
    	 // Daemon threads keep the worker from holding the JVM open at shutdown.
    	 fExecutor = Executors.newSingleThreadScheduledExecutor(
    		      new ThreadFactory()
    		      {
    		        public Thread newThread(Runnable r)
    		        {
    		          Thread thread = java.util.concurrent.Executors.defaultThreadFactory().newThread(r);
    		          thread.setDaemon(true);
    		          return thread;
    		        }
    		      });
		Map<String, String> env = System.getenv(); 
		          
		// Stays -1 if parsing fails; the catch only logs, so the worker is still scheduled and
		// reports -1. For example, CF_INSTANCE_INDEX="abc" makes the metric read -1.
		int instanceIndex =-1;
		String applicationID = "DefaultAppID";
		String applicationName = "DefaultApp";
		
		String indexStr = env.get(CF_INSTANCE_INDEX) ;
		String vcap = env.get(CF_VCAP);
		
		try
		{
			// Both variables are required; this return is inside the try, so it skips the worker
			// entirely.
			if(indexStr == null || vcap == null)
			{
				return false;
			}
			
			instanceIndex = Integer.parseInt(indexStr);
		}
		catch(Exception e)
		{
			fAgent.IAgent_getModuleFeedback().error("Unable to get  " +  CF_INSTANCE_INDEX + " property for container!!");			
			fAgent.IAgent_getModuleFeedback().error("Cloud Foundry Application Container Daemon did not start !!");
		}
		fWorker = new PCFApplicationContainerAgent(fAgent, fModule, instanceIndex);
		// An initial delay of 0 makes the first run immediate, then it repeats every fWorkerPeriod
		// seconds.
		fExecutor.scheduleAtFixedRate(fWorker, 0, fWorkerPeriod, TimeUnit.SECONDS);
		
		fAgent.IAgent_getModuleFeedback().info("Cloud Foundry Application Container Daemon started");
				    	 
		try
		{
			applicationID = getCFEnvironmentVariable(vcap,CF_APPLICATION_ID);
			applicationName =  getCFEnvironmentVariable(vcap,CF_APPLICATION_NAME);

			// Either value missing (its key not found or no comma after it) ends setup without a
			// trace listener.
			if(applicationID == null || applicationName == null)
			{
				return false;
			}
			
			// The global application name is set before the listener is registered.
			ApplicationNameInfo.globalApplicationName.set(applicationName);
			
			fTraceEventListener = new CloudFoundryTraceEventListerner(fAgent,applicationID, applicationName, instanceIndex);

			fAgent.addTransactionTraceEventPostProcessor(fTraceEventListener);
			
			fAgent.IAgent_getModuleFeedback().info("Cloud Foundry Application Container trace event listener registered successfully");
			
			return true;
		} 
		catch (Exception e) 
		{
			fAgent.IAgent_getModuleFeedback().error("Could not get Application ID and name");
			return false;
		}
    }
    
    /**
     * Extracts a string value by text search, not JSON parsing. For vcap
     * {"application_id":"abc-123","application_name":"shop",...} and key application_id:
     * beginIndex is the key's start, begin+14 lands on the key's closing quote, +3 skips "\":\""
     * to reach 'a', endIndex is the next comma, and endIndex-1 drops the closing quote, giving
     * "abc-123". It assumes no spaces around the colon and a quoted value followed by a comma.
     */
    private String getCFEnvironmentVariable(String vcap, String CF_VAR)
    {
    	String cfValue=null;
    	int beginIndex =-1;
    	int endIndex =-1;
    	
    	if(vcap != null)
    	{
    			beginIndex = vcap.indexOf(CF_VAR);    				
    			
    			if(beginIndex > -1)
    			{
    				fAgent.IAgent_getModuleFeedback().info("VCAP Begin index:" + beginIndex + " of -" + vcap);    			
    				// The search starts after the key, so a found comma is always beyond
    				// beginIndex. The check below therefore only rejects -1, which happens when
    				// the key is the last member.
    				endIndex =  vcap.indexOf(',',beginIndex + CF_VAR.length());
    				
    				fAgent.IAgent_getModuleFeedback().info("VCAP AppID End index:" + endIndex);
    				
    				if(endIndex > beginIndex)
    				{
    					// value between the quotes after "<CF_VAR>":
    					cfValue = vcap.substring(beginIndex + CF_VAR.length()+3, endIndex-1);
    					fAgent.IAgent_getModuleFeedback().info("Retreived application ID, prefixing " + cfValue);    					
    				}
    				else
    				{	
    					fAgent.IAgent_getModuleFeedback().info("Failed to get application ID, prefixing " + cfValue);
    				}				
    			}   	
    	}
    	
		return  cfValue;
    }
    
    /**
     * The constructor publishes the index once, and run() republishes the same fixed value each
     * period.
     */
    public static class PCFApplicationContainerAgent implements Runnable
    {
    	IAgent fAgent;
    	Module fModule;
    	
    	int fInstanceIndex; 
    	
    	public PCFApplicationContainerAgent(IAgent agent, Module module, int instanceIndex) 
    	{						
    		this.fAgent = agent;
    		this.fModule = module;
    		
    		this.fInstanceIndex = instanceIndex;
    				    		
    		// The static sDaf is fetched only once across all instances, so the initial metric
    		// write happens only for the first worker built.
    		if(fAgent!=null && sDaf == null)
    		{
    			sDaf = fAgent.IAgent_getDataAccumulatorFactory();
    			
    			sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kContainerIndexMetricName).IIntegerCounterDataAccumulator_setValue(fInstanceIndex);
    		}  
    	}   
    	
    	public void run()
    	{
    		if (fEnabled)
    		{
	    		fAgent.IAgent_getModuleFeedback().debug("Cloud Foundry Application Container Daemon - started");  
	    		
	    		sDaf.safeGetIntegerFluctuatingCounterDataAccumulator(kContainerIndexMetricName).IIntegerCounterDataAccumulator_setValue(fInstanceIndex);
    		}   
    	}    	 
    }	
    
    /**
     * The set method casts to Boolean, so a non-Boolean value would throw ClassCastException.
     */
    private static class PCFExtensionEnabledProperty extends BooleanConfigurationProperty
    {
        public PCFExtensionEnabledProperty(IAgent agent) 
        {
            super(KPCFExtensionEnabled, 
            		KPCFExtensionEnabledDefaultValue,  
                  "PCF Worker period", 
                  true,false, 
                  agent.IAgent_getModuleFeedback(), 
                  kModule, agent.IAgent_getStringLocalizer());            
        }

        public void set(Object newValue)
        {
        	PCFService.fEnabled = ((Boolean)newValue).booleanValue();       
        }
    }
    
    private static class PCFWorkerPeriod extends IntegerConfigurationProperty
    {
        public PCFWorkerPeriod(IAgent agent) 
        {
            super(KPCFWorkerPeriod, 
            		KPCFWorkerPeriodDefaultValue,  
                  "Summary Trace Delivery period", 
                  null, 
                  true, false, 
                  agent.IAgent_getModuleFeedback(), 
                  kModule, agent.IAgent_getStringLocalizer());            
        }

        public void set(Object newValue)
        {
        	// The int is widened to long; it only affects a schedule created after this
        	// assignment.
        	PCFService.fWorkerPeriod = ((Integer)newValue).intValue();
        }
    }
    
    private static class PCFMaxTCDSearchCount extends IntegerConfigurationProperty
    {
        public PCFMaxTCDSearchCount(IAgent agent) 
        {
            super(KPCFMaxTCDSearchCount, 
            		KPCFMaxTCDSearchCountDefaultValue,  
                  "PCF Max TCD Search Count", 
                  null, 
                  true, false, 
                  agent.IAgent_getModuleFeedback(), 
                  kModule, agent.IAgent_getStringLocalizer());            
        }

        public void set(Object newValue)
        {
        	// The listener calls intValue() on this on every trace event.
        	PCFService.fMaxTCDSearchCount = (Integer)newValue;
        }
    }
    
    /**
     * Returns null if no PCFService has been constructed.
     */
    public static PCFService getService()
    {
        return fService;
    }
    
    public static class CloudFoundryTraceEventListerner implements IEventListener
    {
    	/**
    	 * This is the container ID represented as application_id:application_name:instace_index
    	 */
    	private String fContainerID = null;  	
    	
		private String fApplicationID ;

		private String fApplicationName;
		
		IAgent fAgent;
		
		public CloudFoundryTraceEventListerner(IAgent agent, String applicationID,String applicationName, int containerIndex)
		{
			this.fAgent = agent;
			
			this.fApplicationID = applicationID;
			this.fApplicationName = applicationName;
			
			// For id "abc-123", name "shop" and index 2, this gives "abc-123:shop:2".
			this.fContainerID = this.fApplicationID + ATTR_SEPARATOR + applicationName + ATTR_SEPARATOR + String.valueOf(containerIndex);
		}
		/**
		 * Attach the containerID when a Transaction is spawned.
		 */
		public void noticeEvent(TransactionComponentData root) 
		{
			fAgent.IAgent_getModuleFeedback().debug("CF Container trace event:");
			// The root gets the ID twice: under "ATTR_CloudFoundry_Container_Index" and under
			// "TTPlugin.globalAttribute.CloudFoundry_Container_Index".
			root.setParameterValue(TCD_ATTRIBUTE_CF_CONTAINER_INDEX, fContainerID);
	        root.setParameterValue(ATTRIBUTE_TT_PLUGIN + ATTRIBUTE_NAME_PART_SEP + ATTRIBUTE_CF_CONTAINER_INDEX, fContainerID);
	        
	        fAgent.IAgent_getModuleFeedback().debug("CF Container trace event: root - " + fContainerID);
	        
	        
	        //Get to the URL node
		    TransactionComponentData urlTcd =  root;

		    // The root's own URL is checked first; the descent below runs only when it is null or
		    // empty.
		    String url = urlTcd.getParameterValue("URL");
		    
		    int tcdCount=0;
		    
		    // Follows only the first child at each level, for at most fMaxTCDSearchCount steps. It
		    // stops at the first non-empty URL, at a null node, or at the limit. A URL three
		    // levels down takes three iterations.
		    while ((tcdCount < PCFService.fMaxTCDSearchCount.intValue()) && (urlTcd != null ) && (url == null || url.length() < 1))
		    {
			    urlTcd =  (TransactionComponentData)urlTcd.getSubNode(0);
		    	url = urlTcd == null ? null : urlTcd.getParameterValue("URL");
			    
			    fAgent.IAgent_getModuleFeedback().debug("CF Container trace event: tcdCount - " + tcdCount + url);
			    tcdCount++;
		    }
	        
	        // If the limit is hit without finding a URL, urlTcd is the last node visited and is
	        // still tagged. If the root itself had a URL, the root is tagged again and also
	        // receives the correlated key.
	        if(urlTcd != null)//only when a node was reached
	        {
		        String paramName = ATTRIBUTE_TT_PLUGIN + ATTRIBUTE_NAME_PART_SEP + PCFConstants.ATTRIBUTE_NAME_PART_COR + ATTRIBUTE_NAME_PART_SEP  + ATTRIBUTE_CF_CONTAINER_INDEX + ATTRIBUTE_NAME_PART_SEP + ATTRIBUTE_NAME_PART_SEMANTIC_CONTAINS + ATTRIBUTE_NAME_PART_SEP  + ATTRIBUTE_NAME_PART_TO; // eg. TTPlugin.globalAttribute.cor.CloudFoundry_Container_Index.contains.to
		        urlTcd.setParameterValue(TCD_ATTRIBUTE_CF_CONTAINER_INDEX, fContainerID);
		        urlTcd.setParameterValue(paramName, fContainerID);
	        }
		        
		}	
    }
}
