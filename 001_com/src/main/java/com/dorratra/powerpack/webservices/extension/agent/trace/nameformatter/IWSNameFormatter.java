package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * A web-services name formatter: it finds the namespace and the operation name of the monitored call.
 */
public interface IWSNameFormatter extends INameFormatter {

    String getNamespace(InvocationData data);

    String getOperationName(InvocationData data);
}
