/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a method of the engine's Hawk microagent, one class
 * per kind, named after it. It is made with the engine's rows as names and values (name, value, name,
 * value, ...); onInvoke answers each as a parameter, in order.
 */
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

public class HawkMethod {

    private final Object[] fNamesAndValues;
    private final AmiParameterList fArguments = new AmiParameterList();

    public HawkMethod(Object... namesAndValues) {
        fNamesAndValues = namesAndValues;
    }

    /** The arguments the method is invoked with (none set). */
    public AmiParameterList getArguments() {
        return fArguments;
    }

    public AmiParameterList onInvoke(AmiParameterList arguments) {
        AmiParameterList answer = new AmiParameterList();
        for (int i = 0; i + 1 < fNamesAndValues.length; i += 2) {
            answer.add(new AmiParameter((String) fNamesAndValues[i], "", fNamesAndValues[i + 1]));
        }
        return answer;
    }

    public static class GetStatusMethod extends HawkMethod {
        public GetStatusMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }

    public static class GetServiceInfosHAWKMethod extends HawkMethod {
        public GetServiceInfosHAWKMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }

    public static class GetProcessesMethod extends HawkMethod {
        public GetProcessesMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }

    public static class GetProcessStartersMethod extends HawkMethod {
        public GetProcessStartersMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }
}
