/* Plain stand-in of TIBCO BusinessWorks (not its code): an activity's failure, with its code, its data (an XiNode) and its cause. */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class ActivityException extends Exception {

    private final String code;
    private final XiNode data;

    public ActivityException(String message, String code, XiNode data, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public XiNode getData() {
        return data;
    }

    public Throwable getExceptionCause() {
        return getCause();
    }
}
