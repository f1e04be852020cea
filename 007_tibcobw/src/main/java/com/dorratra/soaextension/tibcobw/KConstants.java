/*
 * Holds the shared names the instrumentation uses: metric path segments and metric names, fallback
 * names and placeholders, context and property keys, and the class, method and field names that
 * reflective code looks up. String, char and number literals here are compile-time constants, so
 * their values are copied into each class that reads them. Fields filled from the singleton
 * helper's map are computed when the interface is first initialized, one after another in source
 * order. Reading only literal constants never triggers that initialization, while reading any
 * computed field or either array does.
 */
package com.dorratra.soaextension.tibcobw;

/**
 * Interface to define constants
 *
 */
public interface KConstants
{
    /**
     * Zero-length Class and Object arrays, fit to pass as the parameter types or arguments of a
     * no-argument reflective lookup or call. An array field is not a compile-time constant, so
     * reading either of these initializes the interface and runs every map lookup further down.
     */
    Class[] EMPTY_CLASS_ARRAY = new Class[0];
    Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    /**
     * A single space rather than the empty string, so it never equals kEmptyString and its length
     * is 1.
     */
    String kDefaultURL = " ";
    String kEmptyString = "";

    /**
     * One string of 13 distinct characters, read as a set of characters rather than a substring.
     * kURLTokenReplacementString is a one-character string holding the same character as
     * kResourceReplacementChar.
     */
    String kURLTokens = ":@=&$-+!*'(),";
    String kURLTokenReplacementString = "_";
    /**
     * An array with one element, the colon, which is also the first character of kURLTokens.
     */
    char[] kIllegalResourceChars = {':'};
    char kResourceReplacementChar = '_';

    /**
     * The pipe that separates metric path segments; every path fragment below that ends in a pipe,
     * such as kRootQueueMetricPath, uses this same character.
     */
    String kMetricSeparatorString = "|";
    String kTibcoError = "Tibco-";
    /**
     * Fallback names, one per kind of name, each a distinct string. kUnkownEMSServer,
     * kUnkownFrontend and the later Unknown constants follow the same pattern.
     */
    String kUnknownWebService = "UnknownServiceName";
    String kUnknownOperation = "UnknownOperationName";
    String kUnknownNamespace = "UnknownNamespace";
    String kUnknownTransport = "UnknownTransport";
    String kUnknownQueueType = "UnknownQueueType";
    String kUnknownQueueName = "UnknownQueue";
    /**
     * Simple class names with no package part: one certified transport class here, one
     * distributed-queue class next, and four reliable classes in the array after it. The three
     * display names that follow give the matching labels Reliable, Certified and Distributed
     * Queue.
     */
    String kCertifiedTransportClass = "TibrvCmTransport";
    String kDistributedQueueTransportClass = "TibrvCmQueueTransport";
    String[] kReliableTransportClasses = {"TibrvRvaTransport", "RepoTibrvRvdTransport", "TibrvRvdTransport", "TibrvProcessTransport"};
    String kReliableTransportName = "Reliable";
    String kCertifiedTransportName = "Certified";
    String kDistributedQTransportName = "Distributed Queue";
    String kQueueType = "Queues";
    String kQueueGroupType = "Queue Groups";
    /**
     * Three simple queue class names; the first is the simple form of kQueuePackageClassName,
     * which names the same class with its package.
     */
    String[] kQueueClasses = {"TibrvQueue", "TibrvImplQueueC", "TibrvImplQueueJ"};
    /**
     * kQueueGroupClassName and kQueueGroupName hold the identical string, the simple form of
     * kQueueGroupPackageClassName. kQueueName differs from the queue class name only by its
     * lower-case first letter.
     */
    String kQueueGroupClassName = "TibrvQueueGroup";
    String kQueueGroupName = "TibrvQueueGroup";
    String kQueueName = "tibrvQueue";
    String kQueuePackageClassName = "com.tibco.tibrv.TibrvQueue";
    String kQueueGroupPackageClassName = "com.tibco.tibrv.TibrvQueueGroup";
    /**
     * Both root paths end with the separator, and their last segments equal kQueueType and
     * kQueueGroupType. Appending a queue name, say Q1, gives Tibco|Transports|RV|Queues|Q1.
     */
    String kRootQueueMetricPath = "Tibco|Transports|RV|Queues|";
    String kRootQueueGroupMetricPath = "Tibco|Transports|RV|Queue Groups|";
    /**
     * The first three names are for a single queue; the two group names are totals and have no
     * maximum counterpart here.
     */
    String kQCurrentEventMetricName = "Current Events";
    String kQDiscardedEventMetricName = "Discarded Events";
    String kQMaxEventMetricName = "Maximum Events";
    String kQGroupTotoalEventMetricName = "Total Current Events";
    String kQGroupDiscardedEventMetricName = "Total Discarded Events";
    String kSOAPFaultString = "SOAP Fault: ";
    String kUnkownEMSServer = "UnknownTibcoEMSServer";
    String kUnkownFrontend = "UnknownURL";

    String kContext_M = "Context_M";
    /**
     * Each placeholder is a lower-case name wrapped in braces. For the first three, the text
     * inside the braces is the same as kEPservicename, kEPoperationname and kEPnamespace further
     * down.
     */
    String kServiceNamePlaceholder = "{servicename}";
    String kOperationNamePlaceholder = "{operationname}";
    String kNamespacePlaceholder = "{namespace}";
    String kTransportPlaceholder = "{transport}";
    String kQueueTypePlaceholder = "{queuetype}";
    String kQueueNamePlaceholder = "{queuename}";
    String kEMSServerPlaceholder = "{emsserver}";
    String kFrontendURLPlaceholder = "{frontendurl}";

    /**
     * Keys that share the package name as their prefix and differ only in the last segment;
     * kEMSServerNameKey ends in EMSServerKey, not EMSServerNameKey.
     */
    String kServiceNameKey = "com.dorratra.soaextension.tibcobw.ServiceNameKey";
    String kOperationNameKey = "com.dorratra.soaextension.tibcobw.OperationNameKey";
    String kNamespaceKey = "com.dorratra.soaextension.tibcobw.NamespaceKey";
    String kEMSServerNameKey = "com.dorratra.soaextension.tibcobw.EMSServerKey";


    /**
     * Bare lower-case names. The first three equal the text inside kServiceNamePlaceholder,
     * kNamespacePlaceholder and kOperationNamePlaceholder; kBPName and kMessageServerName have no
     * braced placeholder in this interface.
     */
    String kEPservicename = "servicename";
    String kEPnamespace = "namespace";
    String kEPoperationname = "operationname";
    String kBPName = "businessprocess";
    String kMessageServerName = "messageserver";


    /**
     * Process names get the same trio as service names: a fallback, a braced placeholder and a
     * package-prefixed key. Tasks, subprocesses and group actions below repeat this pattern.
     */
    String kUnknownProcessName = "UnknownProcessName";
    String kProcessNamePlaceholder = "{processname}";
    String kProcessNameKey = "com.dorratra.soaextension.tibcobw.ProcessNameKey";

    String KBPstarttimeKey = "com.dorratra.soaextension.tibcobw.BPstarttimeKey";

    /**
     * Three of these four names start with the colon held by KMetricDivider, so a path P followed
     * by KBPlivecountMetricName reads P:Concurrent Invocations. KBPErrorMetricName has no leading
     * colon.
     */
    String KBPResponsetimeMetricName = ":Average Response Time (ms)";
    String KBPlivecountMetricName = ":Concurrent Invocations";
    String KBPcompletedMetricName = ":Responses Per Interval";
    String KBPErrorMetricName = "Errors Per Interval";
    String KMetricDivider = ":";

    // Task/subprocess monitoring
    String kUnknownTaskName = "UnKnownTaskName";
    /**
     * Placeholder and key for the task name, with kUnknownTaskName as its fallback.
     */
    String kTaskNamePlaceholder = "{taskname}";
    String kTaskNameKey = "com.dorratra.soaextension.tibcobw.TaskNameKey";
    String kUnknownTaskActivityName = "UnKnownActivityName";
    /**
     * Despite the TaskActivityName part of these constant names, the placeholder text is
     * {parentprocessname} and the key ends in ParentNameKey; go by the values, not the names.
     */
    String kTaskActivityNamePlaceholder = "{parentprocessname}";
    String kTaskActivityNameKey = "com.dorratra.soaextension.tibcobw.ParentNameKey";

    String kUnknownSubprocessName = "UnKnownSubprocessName";
    String kSubprocessNamePlaceholder = "{subprocessname}";
    String kSubprocessNameKey = "com.dorratra.soaextension.tibcobw.SubprocessNameKey";

    // Monitoring the start and end of each flow control activity
    String kProcessGroupActionNamePlaceholder = "{processgroupaction}";
    /**
     * The flow-control action has its own placeholder and key; its fallback is the string
     * UnknownFlowAction.
     */
    String kProcessGroupActionNameKey = "com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey";
    String kUnknownProcGroupAction = "UnknownFlowAction";

    // Monitoring the start and end of each group activity
    String kUnknownGroupAction = "UnknownGroupAction";
    String kGroupActionNamePlaceholder = "{groupaction}";
    String kGroupActionNameKey = "com.dorratra.soaextension.tibcobw.GroupActionNameKey";
    /**
     * Two-segment path fragments, each ending in the separator: one for a single critical section
     * group and one for multiple groups. kCriticLoopClass holds the simple class name
     * CriticalSectionGroup.
     */
    String kCriticGroupSimpleType = "Critical Section|Single Group|";
    String kCriticGroupMultipleType = "Critical Section|Multiple Group|";
    String kCriticLoopClass = "CriticalSectionGroup";
    String kCriticalGrplock = "lock";
    String kCriticalGrpunlock = "unlock";

    String kLoopGroupClass = "LoopGroup";
    /**
     * Each loop type is one path segment with a trailing pipe, so fragments join without adding
     * separators. For example kNone_TypeLoop followed by kGroup_start gives None|Start.
     */
    String kNone_TypeLoop = "None|";
    String kError_typeLoop = "Repeat_onError_until_True|";
    String kiterate_typeLoop = "iterate|";
    String kRepeat_typeLoop = "Repeat_until_True|";
    String kwhile_typeLoop = "While_true|";
    String kPick_First_typeLoop = "Pick_First|";
    String kIfElse_typeLoop = "IfElse|";


    /**
     * Start and End are plain words with no separator, so they sit last when joined after a
     * fragment ending in a pipe.
     */
    String kGroup_start = "Start";
    String kGroup_End = "End";

    String kTransGroupClass = "TransactionGroup";
    /**
     * Transaction fragments also end in a pipe. kTran_GrpType followed by kTrans_JDBC_grp gives
     * Transaction|JDBC Transaction|, and kTrans_GpUnknow covers any other kind.
     */
    String kTran_GrpType = "Transaction|";
    String kTrans_GpUnknow = "Unknown Transaction Group|";
    String kTrans_JTA_grp = "JTA User Transaction|";
    String kTrans_XA_grp = "XA Transaction|";
    String kTrans_JMS_grp = "JMS Transaction|";
    String kTrans_JDBC_grp = "JDBC Transaction|";

    String kProcessGroupClass = "ProcessGroup";

    // Monitoring active jobs by worker instance
    String KjobMetricpath = "Tibco|Jobs|";
    /**
     * The three process starter states, each a distinct word.
     */
    String k_active = "Active";
    String k_FlowControlled = "Flow-Controlled";
    String k_inactive = "Inactive";
    String k_Monitored = ":Monitored Process Starters";
    String k_appJobs = " Process Starters";
    String k_running = ":Running Jobs";
    String k_completed = ":Completed Jobs";
    String k_created = ":Created Jobs";
    String k_jobrate = ":Jobs Created Per Hour";
    String k_flowlimit = ":Flow Limit";
    String k_stateMetric = ":Process Starter State";

    /**
     * Fallback job pool name; the pool metric names after it begin with a colon like the job
     * metrics above.
     */
    String k_UnknownJobPool = "UnknownJobPool";
    String k_poolactive = ":Active Jobs in Jobpool";
    String k_poolerrCnt = ":Job Error Count in Jobpool";
    String k_thcnt = ":Thread Count";
    String k_poolrun = ":Running Jobs in Jobpool";

    //jobinstrumentation  job monitor property
    String KJobmonitor_IsEnabled = "com.dorratra.soaextension.tibcobw.jobmonitor.enabled";
    String KJobMonitorfreq_prop = "com.dorratra.soaextension.tibcobw.jobmointor.frequency";
    /**
     * A long literal, so it is a compile-time constant like the strings; it pairs by name with
     * KJobMonitorfreq_prop as its default.
     */
    long KjobMontrfreq_default = 30000;

    // corrid manager
    String CORRELATION_ID_NAME = "WSCorIDSOAPHeader";
    String CORRELATION_NAMESPACE = "http://www.wilytech.com/";
    String CORRELATION_ATTR_NAME = "CorID";
    String CORRELATION_ID_KEY = "CorIDForSOAPInvocation";

    // backend calls
    String kSequenceSeperator = ",";
    /**
     * Starts and ends with the separator, so it can sit between a name and a further segment with
     * no extra pipes.
     */
    String kCalledBackends = "|Called Backends|";
    String kFrontendKey = "com.dorratra.soaextension.frontend.name";
    /**
     * The same colon as KMetricDivider; kErrorsMetric holds the same text as KBPErrorMetricName.
     */
    String kMetricSeperator = ":";
    String kErrorsMetric = "Errors Per Interval";


    // Async Sub-Process tracing
    String KIS_SPAWN = "is_Spawned";
    String kWorkFlowNameKey = "WorkFlowName";


    // system property to enable the correlation serialization
    String kSerializationEnabled = "com.dorratra.soaextension.tibcobw.correlationserialization.enabled";

    /**
     * Property names, one for reading and one for inserting correlation data for each of HTTP,
     * SOAP and JMS; kMBBSEnabled and kSerializationEnabled are separate switches.
     */
    String kCorrelationHTTPReadEnabled = "com.dorratra.introscope.agent.httpheaderread.enabled";
    String kCorrelationSOAPReadEnabled = "com.dorratra.introscope.agent.soapheaderread.enabled";
    String kCorrelationSOAPInsertionEnabled = "com.dorratra.introscope.agent.soapheaderinsertion.enabled";
    String kCorrelationHTTPInsertionEnabled = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";
    String kCorrelationJMSReadEnabled = "com.dorratra.introscope.agent.jmsheaderread.enabled";
    String kCorrelationJMSInsertionEnabled = "com.dorratra.introscope.agent.jmsheaderinsertion.enabled";
    String kMBBSEnabled = "com.dorratra.soaextension.tibcobw.mbbs.enabled";

    /**
     * The first computed fields. Each reads the singleton helper's map with a key equal to its own
     * name minus the first letter, and casts the result to String. A non-String value throws
     * ClassCastException while the interface initializes.
     */
    String KF_hawkMicroAgentField = (String) BWObfuscationHelper.getInstance().getMap().get("F_hawkMicroAgentField");
    String KF_hawkMicroAgentMethodField = (String) BWObfuscationHelper.getInstance().getMap().get("F_hawkMicroAgentMethodField");

    // Hawk method invocation configurations agent properites
    String kHawkMonitorProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.enabled";
    String kHawkMonitorFrequencyProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.frequency";
    String kHawkMonitorExecInfoProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.execinfo";
    String kHawkMonitorProcessDefsProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.processdefs";
    String kHawkMonitorActivitiesProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.activities";
    String kHawkMonitorMemoryUsageProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.memoryusage";
    String kHawkMonitorStatusProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.status";
    String kHawkMonitorServiceInfosProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.serviceinfos";
    String kHawkMonitorProcessesProperty = "com.dorratra.soaextension.tibcobw.hawkmonitor.processes";
    String TIBCO_HAWK_PATH = "Tibco|Hawk Metrics";

    // Hawk Method Strings
    String C_GetExecInfoMethod = "GetExecInfoMethod";
    String C_GetProcessDefsMethod = "GetProcessDefsMethod";
    String C_GetActivitiesMethod = "GetActivitiesMethod";
    String C_GetMemoryUsageMethod = "GetMemoryUsageMethod";
    String C_GetProcessStartersMethod = "GetProcessStartersMethod";
    String C_GetServiceInfosHAWKMethod = "GetServiceInfosHAWKMethod";
    String C_GetStatusMethod = "GetStatusMethod";
    String C_GetProcessesMethod = "GetProcessesMethod";


    /**
     * Fully qualified class names, unlike the simple names used for queues and transports. The M_
     * constants are plain method names and A_ProcessDefName is a plain parameter name.
     */
    String C_AmiParameterList = "COM.TIBCO.hawk.ami.AmiParameterList";
    String C_AmiParameter = "COM.TIBCO.hawk.ami.AmiParameter";
    String M_onInvoke = "onInvoke";
    String M_getParameter = "getParameter";
    String M_getName = "getName";
    String M_getValue = "getValue";
    String M_add = "add";
    String A_ProcessDefName = "ProcessDefName";
    String M_size = "size";

    // used for context propagation
    String kM_addRequestHeader = "addRequestHeader";
    String kM_getHeader = "getHeader";

    /**
     * Further plain method names; unlike the fields below, these are literals and need no map
     * lookup.
     */
    String kM_getCurrentTrack = "getCurrentTrack";
    String kM_getFullTaskName = "getFullTaskName";
    /**
     * Despite Object in the constant names, these hold getStringProperty and setStringProperty, so
     * code using them calls the String variants.
     */
    String kM_getObjectProperty = "getStringProperty";
    String kM_setObjectProperty = "setStringProperty";
    String kM_getData = "getData";


    // Queues
    String kM_TibrvQueue_getName = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getName");
    String kM_TibrvQueue_getCount = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getCount");
    String kM_TibrvQueue_getMaxEvents = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getMaxEvents");
    String kM_TibrvQueue_getDiscardAmount = (String) BWObfuscationHelper.getInstance().getMap().get("M_TibrvQueue_getDiscardAmount");
    String kF_TibrvQueueGroup_queues = (String) BWObfuscationHelper.getInstance().getMap().get("F_TibrvQueueGroup_queues");

    // SOAPFaults
    String kF_DefaultXDataSoapletFinisher_ISoapServiceConfig = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultXDataSoapletFinisher_ISoapServiceConfig");
    String kF_DefaultXDataSoapletFinisher_SoapMessage = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultXDataSoapletFinisher_SoapMessage");
    String kF_DefaultXDataSoapletFinisher_OperationContext = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultXDataSoapletFinisher_OperationContext");
    String kM_OperationContext_getOperationName = (String) BWObfuscationHelper.getInstance().getMap().get("M_OperationContext_getOperationName");
    String kF_XDataAdapterSoaplet_ISoapServiceConfig = (String) BWObfuscationHelper.getInstance().getMap().get("F_XDataAdapterSoaplet_ISoapServiceConfig");
    String kM_SoapServiceConfig_getConcreteWsdlNamespace = (String) BWObfuscationHelper.getInstance().getMap().get("M_SoapServiceConfig_getConcreteWsdlNamespace");
    String kF_DefaultSoapApplication_headerSoaplet = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultSoapApplication_headerSoaplet");
    String kF_DefaultSoapApplication_bodySoaplet = (String) BWObfuscationHelper.getInstance().getMap().get("F_DefaultSoapApplication_bodySoaplet");
    String kM_SoapMessage_getTransportContext = (String) BWObfuscationHelper.getInstance().getMap().get("M_SoapMessage_getTransportContext");
    String kM_TransportContext_getTransportUri = (String) BWObfuscationHelper.getInstance().getMap().get("M_TransportContext_getTransportUri");
    String kM_TransportContext_getUrl = (String) BWObfuscationHelper.getInstance().getMap().get("M_TransportContext_getUrl");
    String kF_SoapServiceConfigAdapter_endpointName = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapServiceConfigAdapter_endpointName");
    String kM_ExpandedName_getNamespaceURI = (String) BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_getNamespaceURI");
    String kF_XDataAdapterSoaplet_operationName = (String) BWObfuscationHelper.getInstance().getMap().get("F_XDataAdapterSoaplet_operationName");


    // protocol span tech stack
    String kF_SoapSendReceiveActivity_requestor = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapSendReceiveActivity_requestor");
    String kF_SoapRequestor_ISoapServiceConfig = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapRequestor_ISoapServiceConfig");
    String kF_SoapRequestor_SoapEngineConfig = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapRequestor_SoapEngineConfig");
    String kF_SoapRequestor_operationName = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapRequestor_operationName");
    String kF_SoapHttpRequestor_SoapEndpointConfig = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapHttpRequestor_SoapEndpointConfig");
    String kF_SoapEngineConfig_urlToServiceConfigListMap = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapEngineConfig_urlToServiceConfigListMap");
    String kF_SoapEndpointConfiguration_kString = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapEndpointConfiguration_kString");
    String kF_SoapCommonConfig_wsdlNamespace = (String) BWObfuscationHelper.getInstance().getMap().get("F_SoapCommonConfig_wsdlNamespace");

    //jobs
    String kF_Job_M = (String) BWObfuscationHelper.getInstance().getMap().get("F_Job_M");
    /**
     * This constant starts with a capital K, yet its key still drops only that first letter,
     * giving F_JobData_processInstanceVars.
     */
    String KF_JobData_processInstanceVars = (String) BWObfuscationHelper.getInstance().getMap().get("F_JobData_processInstanceVars");
    String kM_Job_getWorkflow = (String) BWObfuscationHelper.getInstance().getMap().get("M_Job_getWorkflow");
    String kM_Task_getWorkflow = (String) BWObfuscationHelper.getInstance().getMap().get("M_Task_getWorkflow");
    String kM_Workflow_getName = (String) BWObfuscationHelper.getInstance().getMap().get("M_Workflow_getName");
    String kF_CallCustomProcessActivity_processName = (String) BWObfuscationHelper.getInstance().getMap().get("F_CallCustomProcessActivity_processName");
    String kF_CallProcessActivity_processName = (String) BWObfuscationHelper.getInstance().getMap().get("F_CallProcessActivity_processName");
    String kM_Task_getName = (String) BWObfuscationHelper.getInstance().getMap().get("M_Task_getName");

    // job creators and job pools
    String kM_JobCreator_getState = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getState");
    String kM_JobCreator_getJobsRunning = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getJobsRunning");
    String kM_JobCreator_getCompleted = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getCompleted");
    String kM_JobCreator_getCreated = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getCreated");
    String kM_JobCreator_getJobCreationRate = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getJobCreationRate");
    String kM_JobCreator_getFlowLimit = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobCreator_getFlowLimit");
    String kM_JobPool_getActiveJobCount = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getActiveJobCount");
    String kM_JobPool_getErrorCount = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getErrorCount");
    String kM_JobPool_getThreadCount = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getThreadCount");
    String kM_JobPool_getRunningJobCount = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getRunningJobCount");
    String kM_JobPool_getName = (String) BWObfuscationHelper.getInstance().getMap().get("M_JobPool_getName");


    /**
     * A field name for the critical section lock, read from the map like the others.
     */
    String kF_CriticalSectionGroup_criticalSectionLock = (String) BWObfuscationHelper.getInstance().getMap().get("F_CriticalSectionGroup_criticalSectionLock");
    // Monitoring the start and end of each flow control activity
    String kM_Activity_getConfigParms = (String) BWObfuscationHelper.getInstance().getMap().get("M_Activity_getConfigParms");
    /**
     * Field and method names for reading the transaction and group types from activity
     * configuration.
     */
    String kF_ProcessModelSchema_TRANSACTION_TYPE = (String) BWObfuscationHelper.getInstance().getMap().get("F_ProcessModelSchema_TRANSACTION_TYPE");
    String kM_XiChild_getString = (String) BWObfuscationHelper.getInstance().getMap().get("M_XiChild_getString");

    String kF_ProcessModelSchema_GROUP_TYPE = (String) BWObfuscationHelper.getInstance().getMap().get("F_ProcessModelSchema_GROUP_TYPE");
    String kF_ActivityGroup_startOfGroup = (String) BWObfuscationHelper.getInstance().getMap().get("F_ActivityGroup_startOfGroup");

    /**
     * One field name looked up for the process starter.
     */
    String kF_ProcessStarter_Long = (String) BWObfuscationHelper.getInstance().getMap().get("F_ProcessStarter_Long");

    /**
     * Names for reading and building SOAP header elements and attributes, each resolved from the
     * map by the same key rule.
     */
    String kM_ContextUtils_getSoapMessageAsString = (String) BWObfuscationHelper.getInstance().getMap().get("M_ContextUtils_getSoapMessageAsString");
    String kM_SoapMessage_getSoapHeaderBlocks = (String) BWObfuscationHelper.getInstance().getMap().get("M_SoapMessage_getSoapHeaderBlocks");
    String kM_XinXmlElement_getElement = (String) BWObfuscationHelper.getInstance().getMap().get("M_XinXmlElement_getElement");
    String kM_XiNode_getName = (String) BWObfuscationHelper.getInstance().getMap().get("M_XiNode_getName");
    String kM_XiNode_getAttribute = (String) BWObfuscationHelper.getInstance().getMap().get("M_XiNode_getAttribute");
    String kM_ExpandedName_getLocalName = (String) BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_getLocalName");
    String kM_ExpandedName_makeName = (String) BWObfuscationHelper.getInstance().getMap().get("M_ExpandedName_makeName");
    String kM_Attribute_getStringValue = (String) BWObfuscationHelper.getInstance().getMap().get("M_Attribute_getStringValue");
    String kM_MessageContext_getSoapMessage = (String) BWObfuscationHelper.getInstance().getMap().get("M_MessageContext_getSoapMessage");
    String kM_XmlElementHelper_createXmlElement = (String) BWObfuscationHelper.getInstance().getMap().get("M_XmlElementHelper_createXmlElement");
    String kM_XinXmlElement_getXmlCursor = (String) BWObfuscationHelper.getInstance().getMap().get("M_XinXmlElement_getXmlCursor");

    String kM_XmlCursor_createElement = (String) BWObfuscationHelper.getInstance().getMap().get("M_XmlCursor_createElement");
    String kM_XmlCursor_setAttributeStringValue = (String) BWObfuscationHelper.getInstance().getMap().get("M_XmlCursor_setAttributeStringValue");

    /**
     * The last two lookups. As with every computed field here, an exception from the helper while
     * these run fails interface initialization with ExceptionInInitializerError, and later uses of
     * the interface then get NoClassDefFoundError.
     */
    String kF_TibEMSSession_connection = (String) BWObfuscationHelper.getInstance().getMap().get("F_TibEMSSession_connection");
    String kF_RequestExecutor_JakartaTransportContext = (String) BWObfuscationHelper.getInstance().getMap().get("F_RequestExecutor_JakartaTransportContext");


}
