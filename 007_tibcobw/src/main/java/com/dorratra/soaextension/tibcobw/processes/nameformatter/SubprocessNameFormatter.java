/*
 * Extends the process-name formatter so metric names and cache keys can also carry the name of a
 * called subprocess. getSubProcessName reads that name in one of two ways. For "callProcess"
 * probes it comes straight from the first argument; for other probes it is read from the probed
 * call-activity object, chosen by its class name. dosubProcessNaming caches the result under
 * SubprocessNameKey, mirroring the parent's handling of ProcessNameKey. INameFormatter_format
 * first substitutes "{subprocessname}" and then hands the name to the parent for "{processname}".
 * getKey replaces the parent's key with one built from the subprocess name.
 */
package com.dorratra.soaextension.tibcobw.processes.nameformatter;

import java.lang.reflect.Field;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoPPException;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;



public class SubprocessNameFormatter extends ProcessNameFormatterHC {

    /**
     * Ends in ": " so it can be prefixed directly to exception and log messages.
     */
    private static final String NameformatterName = "SubprocessNameFormatter: ";

    /**
     * Delegates to the parent constructor, which ignores the agent.
     */
    public SubprocessNameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Every exception, including a TibcoPPException from getName or a failed cast, is caught here,
     * logged at error level and turned into a null result.
     */
    public String getSubProcessName(InvocationData data) {
        try {
            Object objCallActivity = null;
            Object processContext = null;
            String name = null;
            String invokedMethodname =
                data.getProbeInformation().getProbeIdentification().getProbeMethodName();
            if (invokedMethodname.equalsIgnoreCase("callProcess")) {
                // callProcess receives the subprocess name as its first argument
                Object _name = data.getInvocationParameterAsObject(0);
                // A null first argument yields null; an argument that is not a String fails the
                // cast and ends in the catch below.
                if (_name != null)
                    return (String)_name;
                else
                    return null;
            } else {
                // For other probes the probed object is the call activity and argument 0 is the
                // process context passed on to the lookup.
                objCallActivity = data.getInvocationObject();
                processContext = data.getInvocationParameterAsObject(0);
                name = getName(objCallActivity, processContext);
                // Guarded so the long message is built only when debug logging is on.
                if (TibcoBWUtils.getLogger().isDebugEnabled())
                    TibcoBWUtils.getLogger().debug("ThreadName: " +
                                                   Thread.currentThread().getName() + ": " + NameformatterName + "getSubProcessName(): " +
                                                   "name: " + name + ", " + "objCallActivity: " +
                                                   objCallActivity + ", " + "processContext: " +
                                                   processContext);
                return name;
            }
        } catch (Exception e) {
            // Logged at error level, unlike the parent's debug-level logging of lookup failures.
            TibcoBWUtils.getLogger().error(e.getMessage());
        }
        return null;
    }

    /**
     * Dispatches on a substring of the runtime class name. Any class whose name contains
     * "CallCustomProcessActivity" reads a field on the activity; every other activity is resolved
     * with the process context. A null activity throws NullPointerException here, which
     * getSubProcessName catches.
     */
    private String getName(Object objCallActivity,
                           Object processContext) throws TibcoPPException {
        String className = objCallActivity.getClass().getName();
        if (className.contains("CallCustomProcessActivity")) {
            if (TibcoBWUtils.getLogger().isDebugEnabled())
                TibcoBWUtils.getLogger().debug("ThreadName: " +
                                               Thread.currentThread().getName() + ": " + "calling getcustomprocessname");
            return getcustomprocessname(objCallActivity);
        } else {
            if (TibcoBWUtils.getLogger().isDebugEnabled())
                TibcoBWUtils.getLogger().debug("ThreadName: " +
                                               Thread.currentThread().getName() + ": " + "calling getTWprocessname");
            return getTWprocessname(objCallActivity, processContext);
        }

    }

    /**
     * Reads the process-name field that TibcoReflectionCache supplies for custom call activities.
     * Access or cast failures are rethrown as TibcoPPException under this class's label.
     */
    private String getcustomprocessname(Object objCallActivity) throws TibcoPPException {
        String processName = null;
        try {
            Field callActivity_processname =
                TibcoReflectionCache.getF_CallCustomProcessActivity_processName(objCallActivity);
            processName = (String)callActivity_processname.get(objCallActivity);

        } catch (Exception e) {
            throw new TibcoPPException(NameformatterName, e.getMessage());
        }
        return processName;
    }

    /**
     * The whole lookup, including any use of the process context, is done by TibcoReflectionCache.
     * This method only wraps its exceptions.
     */
    private String getTWprocessname(Object objCallActivity,
                                    Object processContext) throws TibcoPPException {
        String processName = null;
        try {
            processName =
                TibcoReflectionCache.getF_CallProcessActivity_processName(objCallActivity, processContext);
        } catch (Exception e) {
            throw new TibcoPPException(NameformatterName, e.getMessage());
        }
        return processName;
    }


    /**
     * The sentinel compared here and the fallback returned below use the same spelling,
     * "UnKnownSubprocessName", so a stored failure is retried. The fallback itself is never
     * stored.
     */
    private String dosubProcessNaming(InvocationData data) {
        String _subprocessName = null;
                
        _subprocessName = (String)data.get("com.dorratra.soaextension.tibcobw.SubprocessNameKey");
        if (_subprocessName == null || _subprocessName.equals("UnKnownSubprocessName")) {
            _subprocessName = getSubProcessName(data);
            if (_subprocessName == null){
                return "UnKnownSubprocessName";
            }
        }

        // Cached values are formatted again on each call, including raw values stored by getKey.
        _subprocessName = TibcoBWUtils.formatToBeResourceSafe(_subprocessName);
        TibcoBWUtils.getLogger().debug("Found Subprocess Name: " + _subprocessName);
        data.put("com.dorratra.soaextension.tibcobw.SubprocessNameKey", _subprocessName);
        return _subprocessName;
    }

    /**
     * Substitution order matters: the subprocess placeholder is replaced first, then the parent
     * handles "{processname}". For example, "Calls|{processname}|{subprocessname}" gets both parts
     * filled. A name with neither placeholder comes back unchanged.
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        String _processName = null;

        if (name.indexOf("{subprocessname}", 0) >= 0) {
            _processName = dosubProcessNaming(data);
            name = StringUtils.replace(name, "{subprocessname}", _processName);
        }

        return super.INameFormatter_format(name, data);
    }

    /**
     * Does not call the parent's getKey, so ProcessNameKey is not seeded here and "{processname}"
     * is resolved later by reflection. The stored subprocess name is raw and may be null; the key
     * wraps {name, subprocessName}.
     */
    @Override
    public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String name,
                                  InvocationData invocationdata) {
        String _subprocessName = getSubProcessName(invocationdata);
        invocationdata.put("com.dorratra.soaextension.tibcobw.SubprocessNameKey", _subprocessName);
        return ABlameComponent.getArrayInstance(new Object[] { name, _subprocessName });
    }


}
