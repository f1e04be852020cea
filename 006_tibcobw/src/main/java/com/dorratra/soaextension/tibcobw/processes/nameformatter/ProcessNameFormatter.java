/*
 * Resolves the name of the running process for an instrumented call and substitutes it for the
 * {processname} token in a metric name. INameFormatter_format checks for the token,
 * doProcessNaming reuses or computes the name, and getProcessName picks the job or task from the
 * probed method, reaches its workflow by reflection and reads the workflow's name. The formatted
 * name is written back into the InvocationData under a shared key, so later formatting of the same
 * invocation can reuse it.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoPPException;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;

public class ProcessNameFormatter implements INameFormatter {
	private static final String FORMATTER_NAME = "ProcessNameFormatter";

	/**
	 * Calls the job's workflow accessor, found through TibcoReflectionCache, with no arguments.
	 * Any reflective failure is rethrown as TibcoPPException, carrying only the formatter name and
	 * the original message, so callers handle a single exception type.
	 */
	private Object getWorkFlow(Object job) throws TibcoPPException {
		Object workflow = null;
		try {
			workflow = TibcoReflectionCache.getKMJobGetWorkflow(job).invoke(
					job, KConstants.EMPTY_OBJECT_ARRAY);
		} catch (Exception e) {
			throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
		}
		return workflow;
	}

	private Object getTaskWorkFlow(Object task) throws TibcoPPException {
		Object workflow = null;
		try {
			workflow = TibcoReflectionCache.getMTaskGetWorkflow(task).invoke(
					task, KConstants.EMPTY_OBJECT_ARRAY);

		} catch (Exception e) {
			throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
		}
		return workflow;
	}

	/**
	 * The String cast sits inside the try, so a non-String result is also reported as
	 * TibcoPPException rather than escaping.
	 */
	private String getWorkFlowName(Object workflow) throws TibcoPPException {
		String name = null;
		try {
			name = (String) TibcoReflectionCache.getMworkflowGetName(workflow)
					.invoke(workflow, KConstants.EMPTY_OBJECT_ARRAY);

		} catch (Exception e) {
			throw new TibcoPPException(FORMATTER_NAME, e.getMessage());
		}
		return name;
	}

	public ProcessNameFormatter(IAgent agent) {
	}

	/**
	 * For an addException probe the instrumented object is the job; otherwise the job is argument
	 * 0. For eval and handleError the workflow comes from the instrumented object taken as a task,
	 * not from the job. A TibcoPPException is only logged at debug level, so the method returns
	 * null instead of throwing.
	 */
	public String getProcessName(InvocationData invocationObject) {

		String name = null;
		Object job = null;
		Object task = null;
		Object workflow = null;
		String probedMethodName = null;

		if (invocationObject != null) {
			probedMethodName = invocationObject.getProbeInformation()
					.getProbeIdentification().getProbeMethodName();
			try {
				if (probedMethodName.equalsIgnoreCase("addException"))
					job = invocationObject.getInvocationObject();
				else
					job = invocationObject.getInvocationParameterAsObject(0);

				if (probedMethodName.equalsIgnoreCase("eval")
						|| probedMethodName.equalsIgnoreCase("handleError")) {
					task = invocationObject.getInvocationObject();
					workflow = getTaskWorkFlow(task);
				} else {
					workflow = getWorkFlow(job);
				}
				name = getWorkFlowName(workflow);
			} catch (TibcoPPException e) {
				if (TibcoBWUtils.getLogger().isDebugEnabled()) {
					TibcoBWUtils.getLogger().debug(e.getMessage());
				}

			}
		}
		return name;
	}

	/**
	 * A stored name other than the placeholder is reused; otherwise getProcessName is tried, and a
	 * null there yields "UnknownProcessName" without storing anything. Any name found, stored or
	 * new, is passed through formatToBeResourceSafe and stored again.
	 */
	private String doProcessNaming(InvocationData data) {
		String processName = null;
		processName = (String) data
				.get("com.dorratra.soaextension.tibcobw.ProcessNameKey");
		if ((processName == null
				|| processName.equals("UnknownProcessName"))
				&& (processName = getProcessName(data)) == null) {
			return "UnknownProcessName";
		}
		processName = TibcoBWUtils.formatToBeResourceSafe(processName);
		TibcoBWUtils.getLogger().debug(
				"Found ProcessName: " + processName);
		data.put("com.dorratra.soaextension.tibcobw.ProcessNameKey",
				processName);
		return processName;
	}

	/**
	 * Only names containing the token are changed: "Processes|{processname}" becomes "Processes|"
	 * followed by the resolved name. A name without it is returned as given and the invocation is
	 * not inspected.
	 */
	public String INameFormatter_format(String name, InvocationData data) {
		String processName = null;
		if (name.indexOf("{processname}", 0) >= 0) {
			processName = doProcessNaming(data);
			name = StringUtils.replace(name, "{processname}", processName);
			return name;
		}
		return name;
	}
}
