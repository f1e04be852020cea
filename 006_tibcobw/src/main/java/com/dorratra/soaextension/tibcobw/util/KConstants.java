/*
 * Holds the shared constants of this agent extension: metric path segments and metric names,
 * fallback names for values that cannot be found, brace-delimited placeholders, context and
 * configuration property keys, and class, field and method names for reflective access. Most
 * values are string literals, which Java treats as compile-time constants and copies into every
 * class that reads them, so changing one needs those readers recompiled. The remaining fields are
 * looked up once, during class initialization and in declaration order, in the map returned by the
 * helper's getInstance().getMap(). Those are not compile-time constants, so reading any of them
 * triggers that initialization.
 */
package com.dorratra.soaextension.tibcobw.util;

/**
 * Collection of constants this agent extension uses.
 */
public final class KConstants {

    /**
     * Private, and the class is final, so no instance or subclass can exist; every member is
     * reached statically.
     */
    private KConstants() {
        super();
    }

    /**
     * Shared zero-length arrays. Having no elements, they hold nothing a caller could change, so
     * one instance serves every caller. Their types fit the parameter-type array of
     * Class.getMethod and the argument array of Method.invoke for a member that takes no
     * arguments.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[] {};
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[] {};

    /**
     * A single space rather than empty text: isEmpty() is false and equals(KEMPTYSTRING) is false
     * for it, while trim() reduces it to empty, so any check against it must pick the test that
     * matches.
     */
    public static final String KDEFAULTURL = " "; //$NON-NLS-1$
    public static final String KEMPTYSTRING = ""; //$NON-NLS-1$
    /**
     * Thirteen distinct characters, to be read one by one rather than as a sequence. If each is
     * replaced with KURLTOKENREPLACEMENTSTRING, a:b@c becomes a_b_c. Used as a regular expression
     * the text would not stand for these characters literally, since $, (, ), * and + are
     * metacharacters there.
     */
    public static final String KURLTOKENS =  ":@=&$-+!*'(),";//$NON-NLS-1$
    public static final String KURLTOKENREPLACEMENTSTRING = "_"; //$NON-NLS-1$
    /**
     * Protected on a final class that cannot be subclassed, so in effect readable only inside this
     * package. Swapping its single ':' for KRESOURCEREPLACEMENTCHAR is one char for one char, so a
     * name keeps its length: a:b becomes a_b.
     */
    protected static final char[] KILLEGALRESOURCECHARS = { ':' };//$NON-NLS-1$
    public static final char KRESOURCEREPLACEMENTCHAR = '_';  //$NON-NLS-1$
    /**
     * Separator between metric path segments. Several values below end in it, so a name appended
     * to them directly becomes the next segment; values that begin with ':' instead use the
     * divider defined further down.
     */
    public static final String KMETRICSEPARATORSTRING = "|";  //$NON-NLS-1$

    public static final String KTIBCOERROR = "Tibco-"; //$NON-NLS-1$
    /**
     * The KUNKNOWN and KUNKOWN values from here on contain neither '|' nor ':', so each fits into
     * a single path segment unchanged.
     */
    public static final String KUNKNOWNWEBSERVICE = "UnknownServiceName"; //$NON-NLS-1$
    public static final String KUNKNOWNOPERATION = "UnknownOperationName"; //$NON-NLS-1$
    public static final String KUNKNOWNNAMESPACE = "UnknownNamespace"; //$NON-NLS-1$
    public static final String KUNKNOWNTRANSPORT = "UnknownTransport"; //$NON-NLS-1$
    public static final String KUNKNOWNQUEUETYPE = "UnknownQueueType"; //$NON-NLS-1$
    public static final String KUNKNOWNQUEUENAME = "UnknownQueue"; //$NON-NLS-1$
    /**
     * Simple class names without a package, unlike KQUEUEPACKAGECLASSNAME; Class.getName() returns
     * the package-qualified form, so comparing against these needs the package part removed first.
     */
    public static final String KCERTIFIEDTRANSPORTCLASS = "TibrvCmTransport"; //$NON-NLS-1$
    public static final String KDISTRIBUTEDQUEUETRANSPORTCLASS = "TibrvCmQueueTransport"; //$NON-NLS-1$
    public static final String KRELIABLETRANSPORTNAME = "Reliable"; //$NON-NLS-1$
    public static final String KCERTIFIEDTRANSPORTNAME = "Certified"; //$NON-NLS-1$
    /**
     * Unlike the other two transport names, this one contains a space.
     */
    public static final String KDISTRIBUTEDQTRANSPORTNAME = "Distributed Queue"; //$NON-NLS-1$
    /**
     * KQUEUETYPE equals the fourth segment of KROOTQUEUEMETRICPATH and KQUEUEGROUPTYPE the fourth
     * segment of KROOTQUEUEGROUPMETRICPATH, so the type word and the root path agree.
     */
    public static final String KQUEUETYPE = "Queues"; //$NON-NLS-1$
    public static final String KQUEUEGROUPTYPE = "Queue Groups"; //$NON-NLS-1$
    /**
     * Both this field and KQUEUEGROUPNAME hold the same text.
     */
    public static final String KQUEUEGROUPCLASSNAME = "TibrvQueueGroup"; //$NON-NLS-1$
    public static final String KQUEUEGROUPNAME = "TibrvQueueGroup"; //$NON-NLS-1$
    /**
     * Begins with a lower-case letter, so a case-sensitive comparison with the group names never
     * matches it.
     */
    public static final String KQUEUENAME = "tibrvQueue";
    /**
     * Package-qualified names in the form Class.forName expects; the simple name at the end of the
     * group entry equals KQUEUEGROUPCLASSNAME.
     */
    public static final String KQUEUEPACKAGECLASSNAME = "com.tibco.tibrv.TibrvQueue";//$NON-NLS-1$
    public static final String KQUEUEGROUPPACKAGECLASSNAME = "com.tibco.tibrv.TibrvQueueGroup";//$NON-NLS-1$
    /**
     * Both root paths end in KMETRICSEPARATORSTRING, so no joining character is needed:
     * KROOTQUEUEMETRICPATH followed by a queue named Q has five segments, with Q last.
     */
    public static final String KROOTQUEUEMETRICPATH = "Tibco|Transports|RV|Queues|";  //$NON-NLS-1$
    public static final String KROOTQUEUEGROUPMETRICPATH = "Tibco|Transports|RV|Queue Groups|";//$NON-NLS-1$

    /**
     * Queue metric names carry no leading ':', unlike the business process and job metric names
     * below.
     */
    public static final String KQCURRENTEVENTMETRICNAME = "Current Events";//$NON-NLS-1$
    public static final String KQDISCARDEDEVENTMETRICNAME = "Discarded Events";//$NON-NLS-1$
    public static final String KQMAXEVENTMETRICNAME = "Maximum Events";//$NON-NLS-1$
    public static final String KQGROUPTOTOALEVENTMETRICNAME = "Total Current Events";//$NON-NLS-1$
    public static final String KQGROUPDISCARDEDEVENTMETRICNAME = "Total Discarded Events";//$NON-NLS-1$
    /**
     * Ends in a colon and a space, so appended text reads as the message: adding x gives SOAP
     * Fault: x.
     */
    public static final String KSOAPFAULTSTRING = "SOAP Fault: ";
    public static final String KUNKOWNEMSSERVER = "UnknownTibcoEMSServer";
    public static final String KUNKOWNFRONTEND = "UnknownURL";
    
    public static final String KCONTEXT_M = "Context_M";
    /**
     * Each placeholder is a lower-case word in braces. String.replace substitutes it as literal
     * text, whereas replaceAll would read the braces as repetition syntax and reject the pattern.
     */
    public static final String KSERVICENAMEPLACEHOLDER = "{servicename}";  //$NON-NLS-1$
    public static final String KOPERATIONNAMEPLACEHOLDER = "{operationname}"; //$NON-NLS-1$
    public static final String KNAMESPACEPLACEHOLDER = "{namespace}"; //$NON-NLS-1$
    public static final String KTRANSPORTPLACEHOLDER = "{transport}"; //$NON-NLS-1$
    public static final String KQUEUETYPEPLACEHOLDER = "{queuetype}"; //$NON-NLS-1$
    public static final String KQUEUENAMEPLACEHOLDER = "{queuename}"; //$NON-NLS-1$
    public static final String KEMSSERVERPLACEHOLDER = "{emsserver}"; //$NON-NLS-1$
    public static final String KFRONTENDURLPLACEHOLDER = "{frontendurl}"; //$NON-NLS-1$
    
    /**
     * All four keys share one dotted prefix and differ only in their last segment, so each must be
     * copied exactly wherever a value is stored or read under it.
     */
    public static final String KSERVICENAMEKEY = "com.dorratra.soaextension.tibcobw.ServiceNameKey"; //$NON-NLS-1$
    public static final String KOPERATIONNAMEKEY = "com.dorratra.soaextension.tibcobw.OperationNameKey";  //$NON-NLS-1$
    public static final String KNAMESPACEKEY = "com.dorratra.soaextension.tibcobw.NamespaceKey";  //$NON-NLS-1$
    public static final String KEMSSERVERNAMEKEY = "com.dorratra.soaextension.tibcobw.EMSServerKey"; //$NON-NLS-1$
    
    /**
     * Each of the three endpoint names equals the text of its placeholder without the braces: '{'
     * + KEPSERVICENAME + '}' equals KSERVICENAMEPLACEHOLDER, and likewise for namespace and
     * operation name.
     */
    public static final String KEPSERVICENAME = "servicename";  //$NON-NLS-1$ 
    public static final String KEPNAMESPACE = "namespace";  //$NON-NLS-1$
    public static final String KEPOPERATIONNAME = "operationname";  //$NON-NLS-1$
    public static final String KBPNAME = "businessprocess"; //$NON-NLS-1$ 
    public static final String KMESSAGESERVERNAME = "messageserver"; //$NON-NLS-1$ 

    // Business process
    public static final String KUNKNOWNPROCESSNAME = "UnknownProcessName"; //$NON-NLS-1$
    /**
     * Process name entries follow the same trio as the service entries: fallback text, placeholder
     * and dotted key.
     */
    public static final String KPROCESSNAMEPLACEHOLDER = "{processname}"; //$NON-NLS-1$
    public static final String KPROCESSNAMEKEY = "com.dorratra.soaextension.tibcobw.ProcessNameKey";  //$NON-NLS-1$
    /**
     * Key under which a start time is held, sharing the dotted prefix of the name keys.
     */
    public static final String KBPSTARTTIMEKEY = "com.dorratra.soaextension.tibcobw.BPstarttimeKey"; //$NON-NLS-1$
    /**
     * These three begin with the divider character, so appending one to a path P gives P:Average
     * Response Time (ms) with no separate join.
     */
    public static final String KBPRESPONSETIMEMETRICNAME = ":Average Response Time (ms)";//$NON-NLS-1$
    public static final String KBPLIVECOUNTMETRICNAME = ":Concurrent Invocations";//$NON-NLS-1$
    public static final String KBPCOMPLETEDMETRICNAME = ":Responses Per Interval";//$NON-NLS-1$
    /**
     * Has no leading ':', unlike the three above, so a divider must be supplied when it follows a
     * path; KERRORSMETRIC holds the same text.
     */
    public static final String KBPERRORMETRICNAME = "Errors Per Interval";//$NON-NLS-1$
    /**
     * Same value as KMETRICSEPERATOR.
     */
    public static final String KMETRICDIVIDER = ":";//$NON-NLS-1$
    /**
     * Spelled with a capital K, as are the activity and subprocess fallbacks; exact-text
     * comparisons are case sensitive.
     */
    public static final String KUNKNOWNTASKNAME = "UnKnownTaskName";//$NON-NLS-1$
    public static final String KTASKNAMEPLACEHOLDER = "{taskname}";//$NON-NLS-1$
    public static final String KTASKNAMEKEY = "com.dorratra.soaextension.tibcobw.TaskNameKey";//$NON-NLS-1$
    public static final String KUNKNOWNTASKACTIVITYNAME = "UnKnownActivityName";//$NON-NLS-1$
    /**
     * The placeholder text is {parentprocessname}, and the key below ends in ParentNameKey; a
     * template must contain this exact text for the placeholder to match.
     */
    public static final String KTASKACTIVITYNAMEPLACEHOLDER = "{parentprocessname}";//$NON-NLS-1$
    public static final String KTASKACTIVITYNAMEKEY = "com.dorratra.soaextension.tibcobw.ParentNameKey";//$NON-NLS-1$
    public static final String KUNKNOWNSUBPROCESSNAME = "UnKnownSubprocessName";//$NON-NLS-1$
    public static final String KSUBPROCESSNAMEPLACEHOLDER = "{subprocessname}";//$NON-NLS-1$
    public static final String KSUBPROCESSNAMEKEY = "com.dorratra.soaextension.tibcobw.SubprocessNameKey";//$NON-NLS-1$
    /**
     * Process group action entries: placeholder, key and, two lines down, fallback text
     * UnknownFlowAction.
     */
    public static final String KPROCESSGROUPACTIONNAMEPLACEHOLDER = "{processgroupaction}";//$NON-NLS-1$
    public static final String KPROCESSGROUPACTIONNAMEKEY = "com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey";//$NON-NLS-1$
    public static final String KUNKNOWNPROCGROUPACTION = "UnknownFlowAction";//$NON-NLS-1$
    
    /**
     * Fallback for group actions, distinct from the process group fallback UnknownFlowAction just
     * above.
     */
    public static final String KUNKNOWNGROUPACTION = "UnknownGroupAction";//$NON-NLS-1$
    public static final String KGROUPACTIONNAMEPLACEHOLDER = "{groupaction}";//$NON-NLS-1$
    public static final String KGROUPACTIONNAMEKEY = "com.dorratra.soaextension.tibcobw.GroupActionNameKey";//$NON-NLS-1$
    /**
     * Two-segment type prefixes ending in the separator, so a word appended directly lands in the
     * third segment: KCRITICGROUPSIMPLETYPE + KCRITICALGRPLOCK gives Critical Section|Single
     * Group|lock.
     */
    public static final String KCRITICGROUPSIMPLETYPE  = "Critical Section|Single Group|";//$NON-NLS-1$
    public static final String KCRITICGROUPMULTIPLETYPE = "Critical Section|Multiple Group|";//$NON-NLS-1$
    /**
     * Simple class name, compared without a package like the other group class names.
     */
    public static final String KCRITICLOOPCLASS = "CriticalSectionGroup";//$NON-NLS-1$
    public static final String KCRITICALGRPLOCK = "lock";//$NON-NLS-1$
    public static final String KCRITICALGRPUNLOCK = "unlock";//$NON-NLS-1$
    public static final String KLOOPGROUPCLASS  = "LoopGroup";//$NON-NLS-1$
    /**
     * Loop type prefixes are one segment each, end in the separator and use underscores instead of
     * spaces; KITERATE_TYPELOOP + KGROUP_START gives iterate|Start.
     */
    public static final String KNONE_TYPELOOP  = "None|";//$NON-NLS-1$
    public static final String KERROR_TYPELOOP = "Repeat_onError_until_True|";//$NON-NLS-1$
    public static final String KITERATE_TYPELOOP = "iterate|";//$NON-NLS-1$
    public static final String KREPEAT_TYPELOOP = "Repeat_until_True|";//$NON-NLS-1$
    public static final String KWHILE_TYPELOOP= "While_true|";//$NON-NLS-1$
    public static final String KPICK_FIRST_TYPELOOP= "Pick_First|";//$NON-NLS-1$
    public static final String KIFELSE_TYPELOOP= "IfElse|";//$NON-NLS-1$
    
    /**
     * Start and End words with no separator, so either can close a path built from a prefix that
     * ends in '|'.
     */
    public static final String KGROUP_START = "Start";//$NON-NLS-1$
    public static final String KGROUP_END = "End";//$NON-NLS-1$
    
    
    public static final String KTRANSGROUPCLASS  = "TransactionGroup";//$NON-NLS-1$
    /**
     * KTRAN_GRPTYPE + KTRANS_JDBC_GRP gives Transaction|JDBC Transaction|, two segments ending in
     * the separator and ready for a following word.
     */
    public static final String KTRAN_GRPTYPE  = "Transaction|";//$NON-NLS-1$
    /**
     * The only transaction type whose text begins with Unknown, yet it ends in '|' like the others
     * around it.
     */
    public static final String KTRANS_GPUNKNOW = "Unknown Transaction Group|"; //$NON-NLS-1$
    public static final String KTRANS_JTA_GRP = "JTA User Transaction|";//$NON-NLS-1$
    public static final String KTRANS_XA_GRP  = "XA Transaction|";//$NON-NLS-1$
    public static final String KTRANS_JMS_GRP = "JMS Transaction|";//$NON-NLS-1$
    public static final String KTRANS_JDBC_GRP = "JDBC Transaction|";//$NON-NLS-1$
    public static final String KPROCESSGROUPCLASS  = "ProcessGroup";//$NON-NLS-1$
    

    /**
     * Ends in the separator; the three state words below contain no separator or divider, so
     * KJOBMETRICPATH + K_ACTIVE ends in Jobs|Active.
     */
    public static final String KJOBMETRICPATH = "Tibco|Jobs|";//$NON-NLS-1$
    public static final String K_ACTIVE = "Active"; //$NON-NLS-1$
    public static final String K_FLOWCONTROLLED = "Flow-Controlled"; //$NON-NLS-1$
    public static final String K_INACTIVE = "Inactive"; //$NON-NLS-1$
    /**
     * Begins with ':' like the job metric names that follow.
     */
    public static final String K_MONITORED = ":Monitored Process Starters"; //$NON-NLS-1$
    /**
     * Begins with a space rather than ':', so it reads as a suffix to a preceding word: 3 +
     * K_APPJOBS gives 3 Process Starters.
     */
    public static final String K_APPJOBS = " Process Starters"; //$NON-NLS-1$
    public static final String K_RUNNING = ":Running Jobs"; //$NON-NLS-1$
    public static final String K_COMPLETED = ":Completed Jobs"; //$NON-NLS-1$
    public static final String K_CREATED = ":Created Jobs"; //$NON-NLS-1$
    public static final String K_JOBRATE = ":Jobs Created Per Hour"; //$NON-NLS-1$
    public static final String K_FLOWLIMIT = ":Flow Limit"; //$NON-NLS-1$
    public static final String K_STATEMETRIC = ":Process Starter State";//$NON-NLS-1$
    public static final String K_UNKNOWNJOBPOOL = "UnknownJobPool";//$NON-NLS-1$
    /**
     * The job pool metric names also begin with ':', so each appends directly after a pool path.
     */
    public static final String K_POOLACTIVE = ":Active Jobs in Jobpool";//$NON-NLS-1$
    public static final String K_POOLERRCNT = ":Job Error Count in Jobpool";//$NON-NLS-1$
    public static final String K_THCNT = ":Thread Count";//$NON-NLS-1$
    public static final String K_POOLRUN = ":Running Jobs in Jobpool";//$NON-NLS-1$
    
    
    /**
     * Configuration keys must be written exactly as in this text.
     */
    public static final String KJOBMONITOR_ISENABLED = "com.dorratra.soaextension.tibcobw.jobmonitor.enabled";//$NON-NLS-1$
    /**
     * Its key text spells the middle segment as written here, not as in KJOBMONITOR_ISENABLED, so
     * configuration must use this exact spelling to be matched.
     */
    public static final String KJOBMONITORFREQ_PROP = "com.dorratra.soaextension.tibcobw.jobmointor.frequency";//$NON-NLS-1$
    /**
     * Declared long, so it can sit beside a parsed long value without a conversion.
     */
    public static final long KJOBMONTRFREQ_DEFAULT = 30000;
    
    /**
     * Element name, namespace and attribute name together identify one header element and its
     * attribute; CORRELATION_ID_KEY is a plain word, not a dotted key like the property names.
     */
    public static final String CORRELATION_ID_NAME = "WSCorIDSOAPHeader";
    public static final String CORRELATION_NAMESPACE = "http://www.wilytech.com/";
    public static final String CORRELATION_ATTR_NAME = "CorID";
    public static final String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";
    /**
     * Comma separator, distinct from both the path separator and the metric divider.
     */
    public static final String KSEQUENCESEPERATOR=",";
    /**
     * Begins and ends with the separator, so it joins two segments: X + KCALLEDBACKENDS + Y gives
     * X|Called Backends|Y.
     */
    public static final String KCALLEDBACKENDS="|Called Backends|";
    /**
     * Its dotted prefix stops at soaextension, without the tibcobw segment that the other context
     * keys carry.
     */
    public static final String KFRONTENDKEY="com.dorratra.soaextension.frontend.name";
    /**
     * Same value as KMETRICDIVIDER.
     */
    public static final String KMETRICSEPERATOR=":";
    /**
     * Same text as KBPERRORMETRICNAME, likewise without a leading divider.
     */
    public static final String KERRORSMETRIC="Errors Per Interval";//$NON-NLS-1$
    public static final String KIS_SPAWN="is_Spawned";
    
    /**
     * A plain word rather than a dotted key, like CORRELATION_ID_KEY.
     */
    public static final String KWORKFLOWNAMEKEY="WorkFlowName";
    
    
    //property keys
    public static final String KSERIALIZATIONENABLED = "com.dorratra.soaextension.tibcobw.correlationserialization.enabled";//$NON-NLS-1$
    /**
     * The six correlation read and insertion keys share a dotted prefix that differs from the one
     * KSERIALIZATIONENABLED and KMBBSENABLED use.
     */
    public static final String KCORRELATIONHTTPREADENABLED = "com.dorratra.introscope.agent.httpheaderread.enabled";//$NON-NLS-1$
    public static final String KCORRELATIONSOAPREADENABLED = "com.dorratra.introscope.agent.soapheaderread.enabled";//$NON-NLS-1$
    public static final String KCORRELATIONSOAPINSERTIONENABLED = "com.dorratra.introscope.agent.soapheaderinsertion.enabled";//$NON-NLS-1$
    public static final String KCORRELATIONHTTPINSERTIONENABLED = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";//$NON-NLS-1$
    public static final String KCORRELATIONJMSREADENABLED = "com.dorratra.introscope.agent.jmsheaderread.enabled";//$NON-NLS-1$
    public static final String KCORRELATIONJMSINSERTIONENABLED = "com.dorratra.introscope.agent.jmsheaderinsertion.enabled";//$NON-NLS-1$
    public static final String KMBBSENABLED = "com.dorratra.soaextension.tibcobw.mbbs.enabled";//$NON-NLS-1$
    
    /**
     * Resolved at class initialization by a key lookup in the helper's map and a cast to String.
     * The cast passes a null result through but throws ClassCastException for any other type; an
     * exception here fails initialization with ExceptionInInitializerError, and later reads of
     * non-constant fields then fail with NoClassDefFoundError, while literal constants already
     * copied into readers keep working.
     */
    public static final String KF_HAWKMICROAGENTFIELD = (String) BWObfuscationHelper.getInstance().getMap().get("F_hawkMicroAgentField");//$NON-NLS-1$
    public static final String KF_HAWKMICROAGENTMETHODFIELD = (String) BWObfuscationHelper.getInstance().getMap().get("F_hawkMicroAgentMethodField"); //$NON-NLS-1$
    /**
     * Monitor switch and frequency keys; the per-method keys below share this prefix and differ in
     * their last segment.
     */
    public static final String KHAWKMONITORPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.enabled"; //$NON-NLS-1$
    public static final String KHAWKMONITORFREQUENCYPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.frequency"; //$NON-NLS-1$
    
    /**
     * Seven per-method keys; their last segments echo seven of the eight C_GET names below,
     * GetProcessStartersMethod being the one without a matching key.
     */
    public static final String KHAWKMONITOREXECINFOPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.execinfo"; //$NON-NLS-1$
    public static final String KHAWKMONITORPROCESSDEFSPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.processdefs"; //$NON-NLS-1$
    public static final String KHAWKMONITORACTIVITIESPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.activities"; //$NON-NLS-1$
    public static final String KHAWKMONITORMEMORYUSAGEPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.memoryusage"; //$NON-NLS-1$
    public static final String KHAWKMONITORSTATUSPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.status"; //$NON-NLS-1$
    public static final String KHAWKMONITORSERVICEINFOSPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.serviceinfos"; //$NON-NLS-1$
    public static final String KHAWKMONITORPROCESSESPROPERTY = "com.dorratra.soaextension.tibcobw.hawkmonitor.processes"; //$NON-NLS-1$

    //Strings for construction the HAWK metrics
    public static final String TIBCO_HAWK_PATH = "Tibco|Hawk Metrics"; //$NON-NLS-1$
    public static final String C_GETEXECINFOMETHOD = "GetExecInfoMethod"; //$NON-NLS-1$
    public static final String C_GETPROCESSDEFSMETHOD = "GetProcessDefsMethod"; //$NON-NLS-1$
    public static final String C_GETACTIVITIESMETHOD = "GetActivitiesMethod"; //$NON-NLS-1$
    public static final String C_GETMEMORYUSAGEMETHOD = "GetMemoryUsageMethod"; //$NON-NLS-1$
    public static final String C_GETPROCESSSTARTERSMETHOD = "GetProcessStartersMethod"; //$NON-NLS-1$
    public static final String C_GETSERVICEINFOSHAWKMETHOD = "GetServiceInfosHAWKMethod"; //$NON-NLS-1$
    public static final String C_GETSTATUSMETHOD = "GetStatusMethod"; //$NON-NLS-1$
    public static final String C_GETPROCESSESMETHOD = "GetProcessesMethod"; //$NON-NLS-1$
    /**
     * Package-qualified class names for Class.forName; the match is exact, including the
     * upper-case first package segment.
     */
    public static final String C_AMIPARAMETERLIST = "COM.TIBCO.hawk.ami.AmiParameterList"; //$NON-NLS-1$
    public static final String C_AMIPARAMETER = "COM.TIBCO.hawk.ami.AmiParameter"; //$NON-NLS-1$
    /**
     * Method names for reflective lookup by name, which is exact and case sensitive.
     */
    public static final String M_ONINVOKE = "onInvoke"; //$NON-NLS-1$
    public static final String M_GETPARAMETER = "getParameter"; //$NON-NLS-1$
    public static final String M_GETNAME = "getName"; //$NON-NLS-1$
    public static final String M_GETVALUE = "getValue"; //$NON-NLS-1$
    public static final String M_ADD = "add"; //$NON-NLS-1$
    /**
     * A parameter name rather than a method name, despite sitting among the method names.
     */
    public static final String A_PROCESSDEFNAME = "ProcessDefName"; //$NON-NLS-1$
    public static final String M_SIZE = "size"; //$NON-NLS-1$
    
    //all known constants
    public static final String KM_ADDREQUESTHEADER = "addRequestHeader";//$NON-NLS-1$
    public static final String KM_GETHEADER = "getHeader";//$NON-NLS-1$
    public static final String KM_GETCURRENTTRACK = "getCurrentTrack";//$NON-NLS-1$
    public static final String KM_GETFULLTASKNAME = "getFullTaskName";//$NON-NLS-1$
    /**
     * Holds getStringProperty, and the setter below holds setStringProperty, so both lookups
     * target String-typed accessors.
     */
    public static final String KM_GETOBJECTPROPERTY = "getStringProperty";//$NON-NLS-1$
    public static final String KM_SETOBJECTPROPERTY = "setStringProperty";//$NON-NLS-1$
    public static final String KM_GETDATA = "getData";//$NON-NLS-1$
    
    // Names of obfuscated TIBCO members, resolved through the obfuscation map
    public static final String KM_TIBRVQUEUE_GETNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getName"); //$NON-NLS-1$
    /**
     * Resolved the same way as the line above; fields initialize in declaration order, one map
     * lookup per field.
     */
    public static final String KM_TIBRVQUEUE_GETCOUNT = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getCount"); //$NON-NLS-1$
    public static final String KM_TIBRVQUEUE_GETMAXEVENTS = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getMaxEvents"); //$NON-NLS-1$
    public static final String KM_TIBRVQUEUE_GETDISCARDAMOUNT = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getDiscardAmount"); //$NON-NLS-1$
    public static final String KF_TIBRVQUEUEGROUP_QUEUES = (String) BWObfuscationHelper.getInstance().getMap().get("F_TibrvQueueGroup_queues"); //$NON-NLS-1$
    public static final String KF_DEFAULTXDATASOAPLETFINISHER_ISOAPSERVICECONFIG = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultXDataSoapletFinisher_ISoapServiceConfig"); //$NON-NLS-1$
    public static final String KF_DEFAULTXDATASOAPLETFINISHER_SOAPMESSAGE = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultXDataSoapletFinisher_SoapMessage"); //$NON-NLS-1$
    public static final String KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultXDataSoapletFinisher_OperationContext"); //$NON-NLS-1$
    public static final String KM_OPERATIONCONTEXT_GETOPERATIONNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_OperationContext_getOperationName"); //$NON-NLS-1$
    public static final String KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG = (String) BWObfuscationHelper.getInstance().getMap().get("F_XDataAdapterSoaplet_ISoapServiceConfig"); //$NON-NLS-1$
    public static final String KM_SOAPSERVICECONFIG_GETCONCRETEWSDLNAMESPACE = (String) BWObfuscationHelper.getInstance().getMap().get("M_SoapServiceConfig_getConcreteWsdlNamespace"); //$NON-NLS-1$
    public static final String KF_DEFAULTSOAPAPPLICATION_HEADERSOAPLET = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultSoapApplication_headerSoaplet"); //$NON-NLS-1$
    public static final String KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultSoapApplication_bodySoaplet"); //$NON-NLS-1$
    public static final String KM_SOAPMESSAGE_GETTRANSPORTCONTEXT = (String) BWObfuscationHelper.getInstance().getMap().get("M_SoapMessage_getTransportContext"); //$NON-NLS-1$
    public static final String KM_TRANSPORTCONTEXT_GETTRANSPORTURI = (String) BWObfuscationHelper.getInstance().getMap().get("M_TransportContext_getTransportUri"); //$NON-NLS-1$
    public static final String KM_TRANSPORTCONTEXT_GETURL = (String) BWObfuscationHelper.getInstance().getMap().get("M_TransportContext_getUrl"); //$NON-NLS-1$
    public static final String KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapServiceConfigAdapter_endpointName"); //$NON-NLS-1$
    public static final String KM_EXPANDEDNAME_GETNAMESPACEURI = (String) BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_getNamespaceURI"); //$NON-NLS-1$
    public static final String KF_XDATAADAPTERSOAPLET_OPERATIONNAME = (String) BWObfuscationHelper.getInstance().getMap().get("F_XDataAdapterSoaplet_operationName"); //$NON-NLS-1$
    public static final String KF_SOAPSENDRECEIVEACTIVITY_REQUESTOR = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapSendReceiveActivity_requestor"); //$NON-NLS-1$
    public static final String KF_SOAPREQUESTOR_ISOAPSERVICECONFIG = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapRequestor_ISoapServiceConfig"); //$NON-NLS-1$
    public static final String KF_SOAPREQUESTOR_SOAPENGINECONFIG = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapRequestor_SoapEngineConfig"); //$NON-NLS-1$
    public static final String KF_SOAPREQUESTOR_OPERATIONNAME = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapRequestor_operationName"); //$NON-NLS-1$
    public static final String KF_SOAPHTTPREQUESTOR_SOAPENDPOINTCONFIG = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapHttpRequestor_SoapEndpointConfig"); //$NON-NLS-1$
    public static final String KF_SOAPENGINECONFIG_URLTOSERVICECONFIGLISTMAP = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapEngineConfig_urlToServiceConfigListMap"); //$NON-NLS-1$
    /**
     * Same lookup and cast as the surrounding fields; the key text must match an entry in the map
     * exactly.
     */
    public static final String KF_SOAPENDPOINTCONFIGURATION_KSTRING = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapEndpointConfiguration_kString"); //$NON-NLS-1$
    public static final String KF_SOAPCOMMONCONFIG_WSDLNAMESPACE = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapCommonConfig_wsdlNamespace"); //$NON-NLS-1$
    public static final String KF_JOB_M = (String) BWObfuscationHelper.getInstance().getMap().get("F_Job_M"); //$NON-NLS-1$
    public static final String KF_JOBDATA_PROCESSINSTANCEVARS = (String) BWObfuscationHelper.getInstance().getMap().get("F_JobData_processInstanceVars"); //$NON-NLS-1$
    public static final String KM_JOB_GETWORKFLOW = (String) BWObfuscationHelper.getInstance().getMap().get("M_Job_getWorkflow"); //$NON-NLS-1$
    public static final String KM_TASK_GETWORKFLOW = (String) BWObfuscationHelper.getInstance().getMap().get("M_Task_getWorkflow"); //$NON-NLS-1$
    public static final String KM_WORKFLOW_GETNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_Workflow_getName"); //$NON-NLS-1$
    public static final String KF_CALLCUSTOMPROCESSACTIVITY_PROCESSNAME = (String) BWObfuscationHelper.getInstance().getMap().get("F_CallCustomProcessActivity_processName"); //$NON-NLS-1$
    public static final String KF_CALLPROCESSACTIVITY_PROCESSNAME = (String) BWObfuscationHelper.getInstance().getMap().get("F_CallProcessActivity_processName"); //$NON-NLS-1$
    public static final String KM_TASK_GETNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_Task_getName"); //$NON-NLS-1$
    public static final String KM_JOBCREATOR_GETSTATE = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getState"); //$NON-NLS-1$
    public static final String KM_JOBCREATOR_GETJOBSRUNNING = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getJobsRunning"); //$NON-NLS-1$
    public static final String KM_JOBCREATOR_GETCOMPLETED = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getCompleted"); //$NON-NLS-1$
    public static final String KM_JOBCREATOR_GETCREATED = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getCreated"); //$NON-NLS-1$
    public static final String KM_JOBCREATOR_GETJOBCREATIONRATE = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getJobCreationRate"); //$NON-NLS-1$
    public static final String KM_JOBCREATOR_GETFLOWLIMIT = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getFlowLimit"); //$NON-NLS-1$
    public static final String KM_JOBPOOL_GETACTIVEJOBCOUNT = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getActiveJobCount"); //$NON-NLS-1$
    public static final String KM_JOBPOOL_GETERRORCOUNT = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getErrorCount"); //$NON-NLS-1$
    public static final String KM_JOBPOOL_GETTHREADCOUNT = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getThreadCount"); //$NON-NLS-1$
    public static final String KM_JOBPOOL_GETRUNNINGJOBCOUNT = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getRunningJobCount"); //$NON-NLS-1$
    public static final String KM_JOBPOOL_GETNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getName"); //$NON-NLS-1$
    public static final String KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK = (String) BWObfuscationHelper.getInstance().getMap().get("F_CriticalSectionGroup_criticalSectionLock"); //$NON-NLS-1$
    public static final String KM_ACTIVITY_GETCONFIGPARMS = (String) BWObfuscationHelper.getInstance().getMap().get("M_Activity_getConfigParms"); //$NON-NLS-1$
    public static final String KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE = (String) BWObfuscationHelper.getInstance().getMap().get("F_ProcessModelSchema_TRANSACTION_TYPE"); //$NON-NLS-1$
    public static final String KM_XICHILD_GETSTRING = (String) BWObfuscationHelper.getInstance().getMap().get("M_XiChild_getString"); //$NON-NLS-1$
    public static final String KF_PROCESSMODELSCHEMA_GROUP_TYPE = (String) BWObfuscationHelper.getInstance().getMap().get("F_ProcessModelSchema_GROUP_TYPE"); //$NON-NLS-1$
    public static final String KF_ACTIVITYGROUP_STARTOFGROUP = (String) BWObfuscationHelper.getInstance().getMap().get("F_ActivityGroup_startOfGroup"); //$NON-NLS-1$
    /**
     * Last of this block; whatever get returns for a missing key is stored as is, so a missing
     * entry surfaces only when the name is used.
     */
    public static final String KF_PROCESSSTARTER_LONG = (String) BWObfuscationHelper.getInstance().getMap().get("F_ProcessStarter_Long"); //$NON-NLS-1$
    
 
    
    /**
     * The header-reading and header-writing names below are resolved with the same per-key lookup,
     * each once during class initialization.
     */
    public static final String KM_CONTEXTUTILS_GETSOAPMESSAGEASSTRING = (String) BWObfuscationHelper.getInstance().getMap().get("M_ContextUtils_getSoapMessageAsString"); //$NON-NLS-1$
    public static final String KM_SOAPMESSAGE_GETSOAPHEADERBLOCKS = (String) BWObfuscationHelper.getInstance().getMap().get("M_SoapMessage_getSoapHeaderBlocks"); //$NON-NLS-1$
    public static final String KM_XINXMLELEMENT_GETELEMENT = (String) BWObfuscationHelper.getInstance().getMap().get("M_XinXmlElement_getElement"); //$NON-NLS-1$
    public static final String KM_XINODE_GETNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_XiNode_getName"); //$NON-NLS-1$
    public static final String KM_XINODE_GETATTRIBUTE = (String) BWObfuscationHelper.getInstance().getMap().get("M_XiNode_getAttribute"); //$NON-NLS-1$
    /**
     * These names drop the K prefix but are resolved exactly like the KM and KF fields.
     */
    public static final String M_EXPANDEDNAME_GETLOCALNAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_getLocalName"); //$NON-NLS-1$
    public static final String M_EXPANDEDNAME_MAKENAME = (String) BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_makeName"); //$NON-NLS-1$
    public static final String M_ATTRIBUTE_GETSTRINGTVALUE = (String) BWObfuscationHelper.getInstance().getMap().get("M_Attribute_getStringValue"); //$NON-NLS-1$
    public static final String M_MESSAGECONTEXT_GETSOAPMESSAGE = (String) BWObfuscationHelper.getInstance().getMap().get("M_MessageContext_getSoapMessage"); //$NON-NLS-1$
    public static final String M_XMLELEMENTHELPER_CREATEXMLELEMENT = (String) BWObfuscationHelper.getInstance().getMap().get("M_XmlElementHelper_createXmlElement"); //$NON-NLS-1$
    public static final String M_XINXMLELEMENT_GETXMLCURSOR = (String) BWObfuscationHelper.getInstance().getMap().get("M_XinXmlElement_getXmlCursor"); //$NON-NLS-1$
    public static final String M_XMLCURSOR_CREATEELEMENT = (String) BWObfuscationHelper.getInstance().getMap().get("M_XmlCursor_createElement"); //$NON-NLS-1$
    public static final String M_XMLCURSOR_SETATTRIBUTESTRINGVALUE = (String) BWObfuscationHelper.getInstance().getMap().get("M_XmlCursor_setAttributeStringValue"); //$NON-NLS-1$
    

    
    
    
    /**
     * Like every map-resolved field, read once into a final field, so the stored name stays fixed
     * even if the map changes afterwards.
     */
    public static final String F_TIBEMSSESSION_CONNECTION = (String) BWObfuscationHelper.getInstance().getMap().get("F_TibEMSSession_connection");//$NON-NLS-1$
    public static final String F_REQUESTEXECUTOR_JAKARTATRANSPORT_CONTEXT = (String) BWObfuscationHelper.getInstance().getMap().get("F_RequestExecutor_JakartaTransportContext");//$NON-NLS-1$
}
