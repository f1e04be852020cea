/*
 * Periodically records event counts for registered Rendezvous queues and queue groups as agent
 * metrics. Callers add and remove queue objects through registerItem and deRegisterItem. On each
 * heartbeat, ITimestampedRunnable_execute walks that pool and matches each object by its exact
 * runtime class. It reports current, maximum and discarded events for each queue, or totals for
 * each group. The classes and the group's member field are looked up once by reflection when the
 * single instance is built, and one static lock guards the pool against changes during a pass.
 * Counts that cannot be read are reported as 0.
 */
package com.dorratra.soaextension.tibcobw.rv.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RVQAndQueueGroupMonitor implements ITimestampedRunnable {

	private final IAgent fAgent;
	/**
	 * Created on the first getInstance call; the agent given then is the one used for all later
	 * calls.
	 */
	private static RVQAndQueueGroupMonitor sInstance = null;
	private DataAccumulatorFactory fDataAccumulatorFactory = null;
	/**
	 * Raw list of registered queue and group objects; it may hold duplicates, and each entry is
	 * reported once per pass.
	 */
	private List fMonitorPool = new ArrayList();
	private Class fQueueType  = null;
	private Class fQueueGroupType  = null;
	private Field queueGroupField = null;
	private static final Object lock = new Object();
	
	private void init() {
		try { 
			// Loaded through the system class loader without initialising the class; if it is
			// absent, the field stays null and no pool entry matches it.
			fQueueType = Class.forName("com.tibco.tibrv.TibrvQueue",false,ClassLoader.getSystemClassLoader());
		}
		catch (ClassNotFoundException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}
		try { 
			fQueueGroupType = Class.forName("com.tibco.tibrv.TibrvQueueGroup",false,ClassLoader.getSystemClassLoader());
			// Reached only when the group class loaded, so fQueueGroupType is non-null here.
			assignQueueGroupField();
		}
		catch (ClassNotFoundException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}

		}
	}
	
	private void assignQueueGroupField() {
		
		try {
			// If this fails, queueGroupField stays null, and reportQueueGroupMetric then records
			// nothing because the resulting exception is caught there.
			queueGroupField  = fQueueGroupType.getDeclaredField(KConstants.KF_TIBRVQUEUEGROUP_QUEUES);
			queueGroupField.setAccessible(true);
		} catch (SecurityException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug("SecurityException " + e.getMessage());
			}
		} catch (NoSuchFieldException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}
	}
	

	private RVQAndQueueGroupMonitor(IAgent agent) {
		fAgent = agent;
		fDataAccumulatorFactory = fAgent.IAgent_getDataAccumulatorFactory();
		init();
	}

	/**
	 * creates and returns an instance of this static monitor object
	 * @param agent an instance of the IAgent interface
	 * @return an instance of this static monitor object
	 */
	public static RVQAndQueueGroupMonitor getInstance(IAgent agent) {
		if (sInstance == null) {
			sInstance = new RVQAndQueueGroupMonitor(agent);
		}
		return sInstance;
	}

	/**
	 * Reports the metrics of every registered queue and queue group.
	 */		
	public void ITimestampedRunnable_execute(long timestamp) {
		
		// Holding the lock while iterating keeps registerItem and deRegisterItem from changing the
		// list mid-pass.
		synchronized(lock) {
		try {
			Iterator itr = fMonitorPool.iterator();			
			while(itr.hasNext()) {
				Object obj = itr.next();				
				// Exact class equality means a subclass of TibrvQueue, or an object whose class
				// failed to load, is skipped.
				if (obj.getClass().equals(fQueueType)) {
					reportQueueMetric(obj,"Tibco|Transports|RV|Queues|");
				} 
				if (obj.getClass().equals(fQueueGroupType)) {
					reportQueueGroupMetric(obj,"Tibco|Transports|RV|Queue Groups|");
				} 				
			}					
		} catch(Exception bomb) {
			// An exception escaping the loop ends the rest of this pass and is passed to
			// handleError; the next heartbeat starts over.
			TibcoBWUtils.handleError(fAgent,"Error while monitoring Queue",bomb);			
		}
		}
	}	

	private int getCurrentEventFromQueue(Object queueObject) {

		int currentEvents = 0;
		try {
			// Each getter unboxes the reflected result; any failure, including a null or
			// non-Integer result, is logged and yields 0.
			currentEvents = ((Integer)TibcoBWUtils.invokeMethodOnObject(queueObject,KConstants.KM_TIBRVQUEUE_GETCOUNT)).intValue();
		}
		catch (Exception e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}
		return currentEvents;
	}
	
	private int getDiscardedEventFromQueue(Object queueObject) {

		int discardedEvents = 0;
		try {
			discardedEvents = ((Integer)TibcoBWUtils.invokeMethodOnObject(queueObject,KConstants.KM_TIBRVQUEUE_GETDISCARDAMOUNT)).intValue();
		}
		catch (Exception e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}
		return discardedEvents;		
	}
	
	
	private int getMaxEventFromQueue(Object queueObject) {
		int maxEvents = 0;
		try {
			maxEvents = ((Integer)TibcoBWUtils.invokeMethodOnObject(queueObject,KConstants.KM_TIBRVQUEUE_GETMAXEVENTS)).intValue();			
		}
		catch (Exception e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}
		return maxEvents;
		
	}
	
	private void reportQueueMetric(Object queueObject, String metricPath) {
		String queueName = "UnknownQueue";
		try {
			queueName  = (String) TibcoBWUtils.invokeMethodOnObject(queueObject,KConstants.KM_TIBRVQUEUE_GETNAME);
			// For example, a queue named "inbox" gives paths like
			// "Tibco|Transports|RV|Queues|inbox:Current Events".
			StringBuilder queueMetricPath = new StringBuilder(metricPath);
			queueMetricPath.append(queueName);
			queueMetricPath.append(":");

			// Concatenating the builder uses its toString, so the three metrics share one prefix.
			fDataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(queueMetricPath + "Current Events").IIntegerAggregatingDataAccumulator_recordDataPoint(getCurrentEventFromQueue(queueObject));
			fDataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(queueMetricPath + "Maximum Events").IIntegerAggregatingDataAccumulator_recordDataPoint(getMaxEventFromQueue(queueObject));
			fDataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(queueMetricPath + "Discarded Events").IIntegerAggregatingDataAccumulator_recordDataPoint(getDiscardedEventFromQueue(queueObject));			
		
		}
		catch (Exception e) {

			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());			
			}
		}		
	}	
	
    private void reportQueueGroupMetric(Object queueGroupObject, String metricPath) {
    	int totalCurrentEvents =0;
    	int totalDiscardedEvents =0;
    	try {
    		// Every group reports under the same literal "TibrvQueueGroup" prefix, so several
    		// groups feed the same two metrics.
    		StringBuilder queueGroupMetricPath = new StringBuilder(metricPath);
    		queueGroupMetricPath.append("TibrvQueueGroup");
			queueGroupMetricPath.append(":");

			// Reads the group's private member Vector; maximum events are not totalled.
			Vector queueGroup = (Vector) queueGroupField.get(queueGroupObject);
			Iterator queueGroupIterator = queueGroup.iterator();
			while(queueGroupIterator.hasNext()) {
					Object queueObject = queueGroupIterator.next();
					// For example, members with 3 and 5 pending events record a total of 8.
					totalCurrentEvents += getCurrentEventFromQueue(queueObject);
					totalDiscardedEvents += getDiscardedEventFromQueue(queueObject);
			} 
			fDataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(queueGroupMetricPath + "Total Current Events").IIntegerAggregatingDataAccumulator_recordDataPoint(totalCurrentEvents);	
			fDataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(queueGroupMetricPath + "Total Discarded Events").IIntegerAggregatingDataAccumulator_recordDataPoint(totalDiscardedEvents);	

		
		} catch (Exception e) {

			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());				
			}
		}

	}

	public void registerItem(Object queueObj) {

		synchronized(lock) {
			TibcoBWUtils.getLogger().debug("Registering Object");		
			// add keeps duplicates, while remove below drops only the first equal entry.
			fMonitorPool.add(queueObj);
		}		
	}

	public void deRegisterItem(Object queueObj) {
		synchronized(lock) {
			TibcoBWUtils.getLogger().debug("Deregistering Object");    
			fMonitorPool.remove(queueObj);
		}		
	}	
}
