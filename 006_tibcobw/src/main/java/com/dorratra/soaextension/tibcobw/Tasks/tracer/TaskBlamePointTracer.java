/*
 * A blame point tracer for tasks that uses the optional "showMetric" parameter, read once at
 * construction, to choose how each transaction element is built. When it is true, the standard
 * element from BlamePointTracer is used. Otherwise a bare WilyTransactionElement is made that
 * keeps the key, component name, parent, previous element and probe information but leaves the
 * other fields null or empty.
 */
package com.dorratra.soaextension.tibcobw.Tasks.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;

public class TaskBlamePointTracer extends BlamePointTracer {

	private boolean showMetric = false;

	public TaskBlamePointTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {

		super(agent, parameters, probe, sampleTracedObject);

		String param = getParameter("showMetric");

		// If the parameter is missing, the value stays false; parseBoolean yields true only for
		// "true" in any case, so "yes" gives false.
		if (param != null) // it may not be included in PBL
			showMetric = Boolean.parseBoolean(param);
	}

	@Override
	protected WilyTransactionElement
	constructTransactionElement(Object key,
			String componentName, int blameStatus, boolean isStartTrace,
			ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, ProbeInformation info) {

		if (showMetric) {

			return super.constructTransactionElement(key, componentName,
					blameStatus, isStartTrace, parent, previous, start, info);
		}
		else {
			// Don't show the metric on the TransactionTrace Screen but show task name with associated Transaction.						

			WilyTransactionElement element = new WilyTransactionElement(key,
					componentName,
					getBlameStatus(),
					true,
					parent,
					previous,
					null,
					Collections.emptyMap(),
					null,
					null,
					null,
					null,
					null,
					info,
					false,
					false);

			return element;
		}
	}
}
