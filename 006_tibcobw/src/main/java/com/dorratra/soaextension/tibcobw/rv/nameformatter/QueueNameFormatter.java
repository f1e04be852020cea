/*
 * Fills the {queuename} and {queuetype} placeholders of a metric name from the object a traced
 * call was made on. The object's simple class name picks the branch. The three queue classes yield
 * a name fetched by reflection, directly for TibrvQueue and otherwise through the object's
 * "_parent" field. TibrvQueueGroup yields fixed text, and any other class or a null object falls
 * back to "Unknown" labels. The reflected "_parent" field is cached in a static shared by all
 * instances.
 */
package com.dorratra.soaextension.tibcobw.rv.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;

public class QueueNameFormatter implements INameFormatter {
	
	private static final String[] KQUEUECLASSES = {"TibrvQueue", "TibrvImplQueueC","TibrvImplQueueJ"};
	/**
	 * Cached "_parent" field for the last queue class seen; it is replaced whenever a queue of
	 * another class arrives, so alternating classes redo the lookup each time.
	 */
	private static Field fParentQueue = null;
	
	private static Field getfParentQueue() {
		return fParentQueue;
	}

	private static void setfParentQueue(Field fParentQueue) {
		QueueNameFormatter.fParentQueue = fParentQueue;
	}

	/** The extended classes tibrvimplqueue has this "parent" variable, which could be used redirect the queue detail
	 */
	private Object getParentQueue(Object queueObj) {
		Object parentQueue = null;

		try {
			Field parentField = getfParentQueue();
			// The cache is reused only when the field was declared by exactly the object's class,
			// because getDeclaredField does not search superclasses.
			if((parentField == null) || (parentField.getDeclaringClass() != queueObj.getClass())) { 
				parentField = queueObj.getClass().getDeclaredField("_parent");
				parentField.setAccessible(true);
				setfParentQueue(parentField);
			}

			parentQueue = parentField.get(queueObj);
		}
		catch (Exception e) {

			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());			
			}
		}
		// Any failure, such as a missing field or an access error, is logged at debug level and
		// null is returned.
		return parentQueue;
	}

	private boolean isQueue(String type) {
		for (int i=0;i<KQUEUECLASSES.length;i++){
			// The match ignores case, so "tibrvqueue" also counts as a queue class.
			if (type.equalsIgnoreCase(KQUEUECLASSES[i])) return true;
		}
		return false;
	}

	public String getQueueName(InvocationData data) {
		Object invocationObject = data.getInvocationObject();
		if (invocationObject != null) {
			String queueClass = invocationObject.getClass().getSimpleName();
			if (isQueue(queueClass)) {
				return isQueueOfQueueClass(queueClass, invocationObject);
			} else if(queueClass.equalsIgnoreCase("TibrvQueueGroup")) {
				// Groups have no name lookup, so every group gets this same literal.
				return "TibrvQueueGroup";
			}			
		}
		return "UnknownQueue";

	}

	private String isQueueOfQueueClass(String queueClass, Object invocationObject) {
		String queueName = "UnknownQueue";
		try {
			if (queueClass.equalsIgnoreCase("TibrvQueue")) {
				// If the lookup throws, queueName keeps "UnknownQueue".
				queueName  = (String) TibcoBWUtils.invokeMethodOnObject(invocationObject,KConstants.KM_TIBRVQUEUE_GETNAME);
			} else {
				queueName  = (String) TibcoBWUtils.invokeMethodOnObject(getParentQueue(invocationObject),KConstants.KM_TIBRVQUEUE_GETNAME);
			}
		}
		catch (Exception e) {

			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());			
			}
		}
		return queueName;
	}

	public String getQueueType(InvocationData data) {
		Object invocationObject = data.getInvocationObject();
		if (invocationObject != null) {
			String queueClass = invocationObject.getClass().getSimpleName();
			if (isQueue(queueClass)) {
				return "Queues";
			} else if(queueClass.equalsIgnoreCase("TibrvQueueGroup")) {
				return "Queue Groups";
			} 
		} 
		
		return "UnknownQueueType";
		
	}

	/**
	 * The agent argument is not kept.
	 */
	public QueueNameFormatter(IAgent agent) {
		super();
	}	
	/*
	 * Some metrics need certain aspects of the running application to
	 * be part of the name.  This class replaces those placeholders with
	 * specifics from the current invocation.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		// Each placeholder is replaced through its own lookup; for example,
		// "RV|{queuetype}|{queuename}" on a TibrvQueue named "inbox" becomes "RV|Queues|inbox".
		if (name.indexOf("{queuename}", 0) >= 0) {
			name = StringUtils.replace(name, "{queuename}", getQueueName(data));
		}
		if (name.indexOf("{queuetype}", 0) >= 0) {
			name = StringUtils.replace(name, "{queuetype}", getQueueType(data));
		}
		return name;
	}

}
