/*
 * Keeps a pool of RV queue and queue group objects, and on each heartbeat tick records their event
 * counts as integer average metrics. The tracers add objects through registerItem and remove them
 * through deRegisterItem, and the heartbeat calls ITimestampedRunnable_execute. All three
 * synchronize on one static lock, so the pool is never changed while it is being iterated. A queue
 * reports current, maximum and discarded events. A group reports current and discarded events
 * summed over its member queues. The TIBCO classes are looked up by reflection in init, and pooled
 * objects are matched to them by exact class equality.
 */
package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RVQAndQueueGroupMonitor implements ITimestampedRunnable, KConstants
{
	private final IAgent fAgent;
	/**
	 * The constructor overwrites this field, so the most recently built monitor is the one that
	 * getInstance hands to the tracers.
	 */
	private static RVQAndQueueGroupMonitor sInstance = null;
	private DataAccumulatorFactory fDataAccumulatorFactory = null;
	/**
	 * Duplicates are allowed. An object registered twice is reported twice per tick, and each
	 * deRegisterItem call removes only one occurrence.
	 */
	private List fMonitorPool = new ArrayList();
	private Class fQueueType = null;
	private Class fQueueGroupType = null;
	private Field queueGroupField = null;
	/**
	 * This lock is static, so it is shared by every monitor instance.
	 */
	private static final Object lock = new Object();

	private void init()
	{
		try
		{
			// The class is loaded through the system class loader without being initialized. If it
			// is not found, the field stays null, no pooled object's class equals it, and no
			// queues are reported.
			fQueueType = Class.forName("com.tibco.tibrv.TibrvQueue", false, ClassLoader.getSystemClassLoader());
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
		try
		{
			fQueueGroupType = Class.forName("com.tibco.tibrv.TibrvQueueGroup", false, ClassLoader.getSystemClassLoader());
			try
			{
				// The member list is read straight from the group's private field named by
				// kF_TibrvQueueGroup_queues.
				queueGroupField = fQueueGroupType.getDeclaredField(kF_TibrvQueueGroup_queues);
				queueGroupField.setAccessible(true);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}

	public RVQAndQueueGroupMonitor(IAgent agent)
	{
		sInstance = this;
		this.fAgent = agent;
		this.fDataAccumulatorFactory = this.fAgent.IAgent_getDataAccumulatorFactory();
		init();
	}

	public static RVQAndQueueGroupMonitor getInstance(IAgent agent)
	{
		// A monitor is created lazily only when none has been built yet.
		if (sInstance == null)
		{
			sInstance = new RVQAndQueueGroupMonitor(agent);
		}
		return sInstance;
	}

	public void ITimestampedRunnable_execute(long timestamp)
	{
		// The lock is held for the whole pass, so registration and deregistration wait until
		// reporting finishes.
		synchronized (lock)
		{
			try 
			{
				Iterator itr = fMonitorPool.iterator();
				while (itr.hasNext()) {
					// check the current class
					// invoke accordingly
					Object obj = itr.next();
					// Exact equality means subclasses of the loaded classes never match.
					if (obj.getClass().equals(fQueueType)) {
						// Queue
						reportQueueMetric(obj, "Tibco|Transports|RV|Queues|");
					}
					if (obj.getClass().equals(fQueueGroupType)) {
						// Queue Groups
						reportQueueGroupMetric(obj, "Tibco|Transports|RV|Queue Groups|");
					}
				}
			} 
			catch (Throwable bomb) 
			{
				TibcoBWUtils.handleError(fAgent, "Error while monitoring Queue", bomb);
			}
		}
	}
		
	/**
	 * On failure this returns 0, so an unreadable queue adds nothing to a group total.
	 */
	private int getCurrentEventFromQueue(Object queueObject)
	{
		int currentEvents = 0;
		try {
			currentEvents = ((Integer)TibcoBWUtils.invokeMethodOnObject(queueObject, kM_TibrvQueue_getCount)).intValue();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
		return currentEvents;
	}
	private int getDiscardedEventFromQueue(Object queueObject) 
	{
		int discardedEvents = 0;
		try {
			discardedEvents = ((Integer)TibcoBWUtils.invokeMethodOnObject(queueObject, kM_TibrvQueue_getDiscardAmount)).intValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return discardedEvents;
	}
	private int getMaxEventFromQueue(Object queueObject)
	{
		int maxEvents = 0;
		try {
			maxEvents = ((Integer)TibcoBWUtils.invokeMethodOnObject(queueObject, kM_TibrvQueue_getMaxEvents)).intValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return maxEvents;
	}
	
	private void reportQueueMetric(Object queueObject, String metricPath) {
		String queueName = "UnknownQueue";
		try {					
			queueName = (String)TibcoBWUtils.invokeMethodOnObject(queueObject, kM_TibrvQueue_getName);
			// For a queue named "orders", the metrics become
			// "Tibco|Transports|RV|Queues|orders:Current Events" and so on.
			StringBuilder queueMetricPath = new StringBuilder(metricPath);				
			queueMetricPath.append(queueName);
			queueMetricPath.append(":");
			fDataAccumulatorFactory
					.safeGetIntegerAverageDataAccumulator(queueMetricPath + "Current Events")
					.IIntegerAggregatingDataAccumulator_recordDataPoint(getCurrentEventFromQueue(queueObject));
			fDataAccumulatorFactory
					.safeGetIntegerAverageDataAccumulator(queueMetricPath + "Maximum Events")
					.IIntegerAggregatingDataAccumulator_recordDataPoint(getMaxEventFromQueue(queueObject));
			fDataAccumulatorFactory
					.safeGetIntegerAverageDataAccumulator(queueMetricPath + "Discarded Events")
					.IIntegerAggregatingDataAccumulator_recordDataPoint(getDiscardedEventFromQueue(queueObject));			
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}	
	}
	
	private void reportQueueGroupMetric(Object queueGroupObject, String metricPath) {
		int totalCurrentEvents = 0;
		int totalDiscardedEvents = 0;
		
		try {
			StringBuilder queueGroupMetricPath = new StringBuilder(metricPath);
			queueGroupMetricPath.append("TibrvQueueGroup");
			queueGroupMetricPath.append(":");
			// If the members hold 3 and 5 current events, a total of 8 is recorded.
			Vector queueGroup = (Vector)queueGroupField.get(queueGroupObject);
			Iterator queueGroupIterator = queueGroup.iterator();
			
			while (queueGroupIterator.hasNext()){
				Object queueObject = queueGroupIterator.next();
				totalCurrentEvents += getCurrentEventFromQueue(queueObject);
				totalDiscardedEvents += getDiscardedEventFromQueue(queueObject);
			}		
			// Every group uses the same fixed path segment, so all groups feed the same two metric
			// names.
			fDataAccumulatorFactory
					.safeGetIntegerAverageDataAccumulator(queueGroupMetricPath + "Total Current Events")
					.IIntegerAggregatingDataAccumulator_recordDataPoint(totalCurrentEvents);
			fDataAccumulatorFactory
					.safeGetIntegerAverageDataAccumulator(queueGroupMetricPath + "Total Discarded Events")
					.IIntegerAggregatingDataAccumulator_recordDataPoint(totalDiscardedEvents);
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The lock keeps this add from running during a reporting pass.
	 */
	public void registerItem(final Object queueObj)
	{
		synchronized (lock)
		{
			TibcoBWUtils.getLogger().debug("Registering Object");
			fMonitorPool.add(queueObj);
		}
	}

	public void deRegisterItem(final Object queueObj)
	{
		synchronized (lock)
		{
			TibcoBWUtils.getLogger().debug("Deregistering Object");
			fMonitorPool.remove(queueObj);
		}
	}
	

}
