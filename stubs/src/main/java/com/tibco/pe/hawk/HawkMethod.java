/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a method of the engine's Hawk microagent, one class
 * per kind, named after it. It is made with the engine's rows as names and values (name, value, name,
 * value, ...); onInvoke answers each as a parameter, in order. The execution-info method reaches the
 * engine's job pool through its microagent.
 */
package com.tibco.pe.hawk;

import COM.TIBCO.hawk.ami.AmiParameter;
import COM.TIBCO.hawk.ami.AmiParameterList;

import com.tibco.pe.core.JobPool;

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

    public static class GetExecInfoMethod extends HawkMethod {
        private final MicroAgent microAgent;

        public GetExecInfoMethod(JobPool jobPool, Object... namesAndValues) {
            super(namesAndValues);
            microAgent = new MicroAgent(jobPool);
        }
    }

    /** The engine's Hawk microagent, which serves the engine's job pool. */
    static class MicroAgent {
        private final JobPool jobPool;

        MicroAgent(JobPool jobPool) {
            this.jobPool = jobPool;
        }
    }

    public static class GetMemoryUsageMethod extends HawkMethod {
        public GetMemoryUsageMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }

    public static class GetProcessDefsMethod extends HawkMethod {
        public GetProcessDefsMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }

    public static class GetActivitiesMethod extends HawkMethod {
        public GetActivitiesMethod(Object... namesAndValues) {
            super(namesAndValues);
        }
    }
}
