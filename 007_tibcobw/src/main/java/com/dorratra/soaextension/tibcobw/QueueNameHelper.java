/*
 * Returns the caller's destination when it is non-null; otherwise it calls the producer object's
 * public no-argument getDestination method reflectively. Errors go to the agent's module feedback,
 * and the incoming value is returned unchanged.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;

import java.lang.reflect.Method;

/**
 * Used to extract the destination name of the TibcoJmsMessageProducer. The
 * destination can be null when the object's destination name is not set.
 */
public class QueueNameHelper
{
    private final static String GET_DESTINATION = "getDestination";
    private final static Object[] EMPTYOBJECTARRAY = new Object[0];
    /**
     * Looked up once from the class of the first producer seen, then reused for every later call
     * whatever the producer's class.
     */
    private static Method getDestinationMethod;

    public static Object extractQueueName(IAgent agent, Object destinationObject, Object producerObject)
    {
        try
        {
            if (destinationObject == null)
            {
                if (getDestinationMethod == null)
                {
                    try
                    {
                        getDestinationMethod = producerObject.getClass().getMethod(GET_DESTINATION);
                        getDestinationMethod.setAccessible(true);
                    }
                    catch (Exception e)
                    {
                        agent.IAgent_getModuleFeedback().error(e);
                        agent.IAgent_getModuleFeedback().error("Tibco Monitoring: Instrumentation error - Code bas has probably changed!");
                    }
                }
                try
                {
                    // If the lookup failed, the method is still null, this call throws, and the
                    // catch below leaves destinationObject null.
                    destinationObject = getDestinationMethod.invoke(producerObject, EMPTYOBJECTARRAY);
                }
                catch (Exception e)
                {
                    agent.IAgent_getModuleFeedback().error(e);
                    agent.IAgent_getModuleFeedback().error("Tibco Monitoring: Remote Invocation Error");
                }
            }

        }
        catch (Throwable throwable)
        {
            agent.IAgent_getModuleFeedback().error(throwable);
        }
        // The given destination when non-null, otherwise the reflected one, or null if any step
        // failed.
        return destinationObject;
    }
}
