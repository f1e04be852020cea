/* Plain stand-in of TIBCO BusinessWorks (not its code): runs an activity's expression, "$name", on the process variables. */
package com.tibco.pe.plugin;

import java.util.Properties;

public class XPathRunner {

    private final String expression;

    public XPathRunner(String expression) {
        this.expression = expression;
    }

    private String runString(Properties attributes) {
        return attributes.getProperty(expression.substring(1));
    }
}
