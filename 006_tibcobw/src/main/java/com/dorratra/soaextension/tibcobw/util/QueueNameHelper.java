/*
 * Returns the destination of a message producer call: the supplied destination when present,
 * otherwise the result of calling getDestination on the producer by reflection. The Method is
 * looked up from the first producer seen, stored in a static field and reused for later producers.
 * Failures are logged, and the supplied value, null, is returned.
 */
package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.introscope.agent.IAgent;

import java.lang.reflect.Method;

public class QueueNameHelper {

	private QueueNameHelper() {
	}

	private static final Object[] EMPTYOBJECTARRAY = new Object[0];

	private static final String GET_DESTINATION = "getDestination";

	static private Method getDestinationMethod;

	/**
	 * Returns the given destination object or, if it is null, the destination
	 * obtained from the producer object.
	 */
	public static Object extractQueueName(IAgent agent, Object destinationObject, Object producerObject) {
		try {
			if (destinationObject == null) {
				// The lookup happens only while nothing is cached; its 0 or 1 status is not
				// checked.
				if (getDestinationMethod == null)
					get(producerObject, agent);
				destinationObject = getDesObj(agent, producerObject, destinationObject);
			}
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error(e);
		}
		return destinationObject;
	}

	private static Object getDesObj(IAgent agent, Object producerObject, Object destinationObject) {
		try {
			destinationObject = getDestinationMethod.invoke(producerObject, EMPTYOBJECTARRAY);
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error(e);
			agent.IAgent_getModuleFeedback().error("Tibco Monitoring: Remote Invocation Error");
		}
		return destinationObject;
	}

	/**
	 * Caches the producer's getDestination method.
	 * 
	 * @param producerObject
	 * @param agent
	 * @return 0 on success, 1 on failure
	 */
	private static int get(Object producerObject, IAgent agent) {
		int returnStatus = 0;
		try {
			// getMethod finds only public methods, including inherited ones, and here only one
			// taking no arguments.
			getDestinationMethod = producerObject.getClass().getMethod(GET_DESTINATION);
			getDestinationMethod.setAccessible(true);
		} catch (Exception e) {
			agent.IAgent_getModuleFeedback().error(e);
			agent.IAgent_getModuleFeedback().error("Tibco Monitoring: Instrumentation error - Code bas has probably changed!");
			returnStatus = 1;
		}
		return returnStatus;
	}
}
