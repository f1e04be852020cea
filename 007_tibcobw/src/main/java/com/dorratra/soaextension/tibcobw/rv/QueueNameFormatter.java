/*
 * Fills the {queuename} and {queuetype} placeholders in a metric name with values taken from the
 * traced call's target object. The object is sorted by its simple class name: names listed in
 * kQueueClasses count as queues, and TibrvQueueGroup counts as a group. A TibrvQueue reports its
 * own name through reflection. Other queue classes report the name of the object in their private
 * _parent field. If a lookup fails, the default "UnknownQueue" is kept.
 */
package com.dorratra.soaextension.tibcobw.rv;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;

public class QueueNameFormatter implements INameFormatter, KConstants
{
	private static Field fParentQueue = null;
	
	private Object getParentQueue(Object queueObj)
	{
		Object parentQueue = null;
		try
		{
			Field parentField = fParentQueue;
			// getDeclaredField only sees fields declared on that exact class, so the cached Field
			// is fetched again whenever the object's class changes. For example, alternating
			// between two queue classes fetches it on every call.
			if (parentField == null || parentField.getDeclaringClass() != queueObj.getClass())
			{
				parentField = queueObj.getClass().getDeclaredField("_parent");
				parentField.setAccessible(true);
				fParentQueue = parentField;
			}
			// Any exception here is swallowed, and the method returns null.
			parentQueue = parentField.get(queueObj);
		}
		catch (Exception e)
		{ 
		}
		return parentQueue;
	}
	
	/**
	 * The match ignores case and uses the simple class name, so the package is not checked.
	 */
	private boolean isQueue(String type) {
		for (int i = 0; i < kQueueClasses.length; i++) {
			if (type.equalsIgnoreCase(kQueueClasses[i])) {
				return true;
			}
		}
		return false;
	}

	public String getQueueName(InvocationData data)
	{
		Object invocationObject = data.getInvocationObject();
		String queueName = "UnknownQueue";

		if (invocationObject != null)
		{
			String queueClass = invocationObject.getClass().getSimpleName();
			// A TibrvQueueGroup is checked only after the kQueueClasses test fails, and it gets a
			// fixed name instead of a reflective lookup.
			if (isQueue(queueClass)) {
				try
				{
					if (queueClass.equalsIgnoreCase("TibrvQueue")) {
						queueName = (String) TibcoBWUtils.invokeMethodOnObject(invocationObject , kM_TibrvQueue_getName);
					} else {
							// Any Throwable from either call is caught, so the name falls back to
							// "UnknownQueue".
							queueName = (String) TibcoBWUtils.invokeMethodOnObject(getParentQueue(invocationObject) , kM_TibrvQueue_getName);
					}
				}
				catch (Throwable e)
				{
				}
			} else if (queueClass.equalsIgnoreCase("TibrvQueueGroup")) {
				return "TibrvQueueGroup";
			}
		}
		return queueName;
	}
	
	public String getQueueType(InvocationData data)
	{
		Object invocationObject = data.getInvocationObject();

		if (invocationObject != null)
		{
			String queueClass = invocationObject.getClass().getSimpleName();
			if (isQueue(queueClass)) {
				return "Queues";
			} else if (queueClass.equalsIgnoreCase("TibrvQueueGroup")) {
				return "Queue Groups";
			}
		}
		return "UnknownQueueType";
	}

	public QueueNameFormatter(IAgent agent)
	{
	}

	/**
	 * Each placeholder is resolved only when it appears in the name, so names without it skip the
	 * reflective lookups.
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{
		if (name.indexOf("{queuename}", 0) >= 0)
		{
			name = StringUtils.replace(name, "{queuename}", getQueueName(data));
		}
		if (name.indexOf("{queuetype}", 0) >= 0)
		{
			name = StringUtils.replace(name, "{queuetype}", getQueueType(data));
		}
		return name;
	}

}
