/*
 * Shared constants for the webMethods extension: agent property keys, default service filter
 * lists, metric names and separators, reflective class and method names, and the "{...}"
 * placeholders that the name formatters replace in configured format strings. It also holds one
 * helper, formatToBeResourceSafe, and the MODULE handle. Reading a static final String literal
 * here does not load the class, because Java inlines such constants. Only the arrays, the
 * non-final Strings, MODULE or the helper trigger class initialization, which runs
 * WMUtils.getModule().
 */
package com.dorratra.soaextension.webmethods;

import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.Module;

/**
 * Static constants for use in the rest of the extension.
 */
public class KConstants
  {
   /* Set of constants to be used for storing corid from WS-Endpoint container*/
   public static final String kCorIDWebMethodsTracing ="CorID";

    /* internal constants: */
    
    //used by Property to determine if a service request is directly for a webservice endpoint hosted in webMethods 
    public static final String IS_VALID_WSENDPOINT="com.dorratra.soa.webmethod.wsendpoint.isvalid";

    public static final String IS_TN_Invocation ="com.dorratra.tn.invocation.flag"; 
    
    // used by Property Calculator to determine if invocation is for webservice client
    public final static String IS_WS_CLIENT= "com.dorratra.soa.webmethods.wsclient";
    
    /**
     * This key and FILTERS_PROPERTY_NAME share the prefix com.dorratra.wm.service.filter. The
     * include and exclude-always keys below lack the ".filter" segment, so each of the four keys
     * is distinct and setting one does not set another.
     */
    public static final String FILTER_FILE_LOC_PROPERTY ="com.dorratra.wm.service.filter.fileloc";
    public static final String FILTERS_PROPERTY_NAME = "com.dorratra.wm.service.filter.exclude";
    
    public static final String FILTERS_INCLUDE_PROPERTY_NAME      = "com.dorratra.wm.service.include";
    /**
     * This key differs from FILTERS_PROPERTY_NAME only by the missing ".filter" segment, so the
     * two exclude settings are separate keys.
     */
    public static final String FILTERS_EXLCUDE_ALWAYS_PROPERTY_NAME = "com.dorratra.wm.service.exclude";
    
    /**
     * Each default is a comma-separated list with no spaces, and each entry has the form
     * folder:service. This list has three entries and the exclude default below has six.
     */
    public static final String DEFAULT_INCLUDE_SERVICES = "wm.tn:receive,wm.tn.route:routeBizdoc,pub.prt.tn:handleBizDoc";
    public static final String DEFAULT_EXCLUDE_SERVICES = "wm.tn.polling:localCheck,wm.tn.polling:remoteCheck,wm.server:connect,wm.server:disconnect,wm.server:ping,pub.event.stats:logToFile";

    public static final String CONFIGURATION_FILE_NAME="wmExtension.config";
    public static final String SERVICE_FILTER = "ServiceFilter";
  
    public static final String kSERVICE_NAME = "ServiceName";
  
    public static final String kOPERATION    = "Operation";
  
    public static final String kFAULT_TEXT   = "SOAP Fault occured";
  
    public static final String kConInvocationMetric = "Concurrent Invocations";
  
    public static final String kResPerIntervalMetric = "Responses Per Interval";
  
    public static final String kAvgResTimeMetric = "Average Response Time (ms)";
  
    /**
     * ":" is also the only char in kIllegalResourceChars, so formatToBeResourceSafe is applied to
     * names that must not contain this separator.
     */
    public static final String kMetricSeparator = ":";
    /**
     * Each separator is declared with its replacement: "|" is paired with "_" here, and "/" is
     * paired with "." below.
     */
    public static final String kResourceSeparator = "|",
                               kResourceReplacementString = "_";
    public static final String kModelSeparator = "/",
                               kModelReplacementStr = ".";
  
    /**
     * kMetric_Fail has the same text, "Errors Per Interval", so a metric named with either
     * constant reports under one name.
     */
    public static final String kERRORS_METRIC = "Errors Per Interval";
    public static final String kFAULT_METRIC  = "SOAP Faults Per Interval";
    public static final String kMetric_Fail   = "Errors Per Interval";
    public static final String kMetric_Cancel = "Cancels Per Interval";
    public static final String kMetric_Suspend= "Suspends Per Interval";
    public static final String kMetric_Resume = "Resumes Per Interval";
    public static final String kMetric_Restart= "Restarts Per Interval";
    public static final String kMetric_Quiet  = "Quiets Per Interval";
  
    /**
     * The path ends with kResourceSeparator, so appending a name puts it one level under "Business
     * Processes".
     */
    public static final String kBP_MetricPath = "Business Processes|";
    /*
     * used to get IData
     */
    public static String kIDATA = "com.wm.data.IData";
      
    /*
     * used to get Value Emulator
     */  
    public static String kVALUESEMULATOR = "com.wm.data.ValuesEmulator";
    /*
     * These are for ValueEmulator Methods
     */
    public static final String kVEMthd_get = "get"; 
    public static final String kVEMthd_put = "put";
    public static final String kVEMthd_remove = "remove";
    public static final String kVEMthd_getString = "getString";
    
    /*
     * Used when creating something new ...
     */
    public static final String kMthd_create = "create";
    /*
     * For the Namespace, WSD stuff
     */
    public static final String kMthd_getWSDesc = "getWebServiceDescriptor";
    public static final String kMthd_getTargetNS = "getTargetNamespace";
    /*
     * For Interface search w/ wsd and name of wsd data.
     */
    public static final String kMthd_findBinder = "findBinder";
    public static final String kFldModelIdfr = "modelIdentifier";
    public static final String kFldSID = "sid";
    /*
     * Model id and version accessors
     */
    public static final String kGetModelIDMth ="getModelId";
    public static final String kGetModelVersion ="getModelVersion";
    /**
     * Unlike most constants here, this field and kNAME and kSoapAction are not final, so any code
     * can reassign them and later readers see the new value.
     */
    public static String kNAMESPACE = "com.wm.app.b2b.server.ns.Namespace";
    public static String kNAME = "com.wm.lang.ns.NSName";
    
    public static String kSoapAction = "soapaction";
    /*
     * Transaction Tracing
     */
    public static final String kInvokeStateClassName = "com.wm.app.b2b.server.InvokeState";
    public static final String kIDataClassImplName="com.wm.data.ISMemDataImpl";
    public static final String kCurrentStateMethodName="getCurrentState";
    public static final String kGetCallStackMethodName="getCallStack";
    public static final String kCallStackSizeMethodName="size";
    public static final String kGetPArentWsdMethodName="getParentWSD";
    public static final String kSOAPHTTP = "pub.client:soapHTTP";
    public static final String kNAMESPACE_KEY="com.dorratra.soaextension.webmethods.webservices.NamespaceKey";    
    public static final String kOPERATION_KEY="com.dorratra.soaextension.webmethods.webservices.OperationNameKey";

  
   
    
    /*
     * ** Name formatting constants *
     */ 
    public static final String kFormatSubstitutionPrefix=  "{" ;
    /**
     * The service name token here is "{servicename}", which is not the "{svcname}" token that
     * kServiceNameRegex matches further down.
     */
    public static final String kServiceNamePlaceHolder =  "{servicename}" ;
    /**
     * The value equals String.valueOf((Object) null), so it matches a null reference that has been
     * turned into text.
     */
    public static final String nullObjectToString = "null";

    // for WS
    public static final String kWSNamespacePlaceHolder ="{namespace}";
    public static final String kWSOperationPlaceHolder ="{operationname}";

    // for adapters
    public static final String kAdapterTypePlaceHolder="{adaptertype}" ;
    public static final String kAdapterSvcPlaceHolder="{adapterservice}" ;
    /**
     * Both adapter formatters replace this token with a connection name, and use
     * kUnknownConnection when the name is null or empty.
     */
    public static final String kAdapterNamePlaceHolder="{adaptername}" ;
    public static final String kAdapterNotificationPlaceHolder="{adapternotification}" ;
    public static final String kTriggerPlaceHolder = "{triggername}";


    // Defaults for adapter names
    public static final String kUnknownType = "UnknownType",
                               kUnknownConnection = "UnknownConnection",
                               kUnknownTrigger = "UnknownTrigger",
                               kUnknownPool = "UnknownPool",
                               kUnknownNotification = "UnknownNotification",
                               kUnknownService = "UnknownService",
                               kUnknownOperation = "UnknownOperation";

    // illegal chars in resource
    public static final char[] kIllegalResourceChars = { ':' } ;
    /**
     * The replacement is the same character as kResourceReplacementString, so both resource-safe
     * paths write "_".
     */
    public static final char   kResourceReplacementChar = '_';

    /**
     * Passes the string, kIllegalResourceChars (only ':') and '_' to
     * StringUtils.replaceIllegalChars and returns that helper's result. Null and empty input are
     * handled as the helper handles them.
     */
    public static final String formatToBeResourceSafe(String aInString)
      {
      aInString= StringUtils.replaceIllegalChars(aInString,kIllegalResourceChars,
          kResourceReplacementChar);
      return aInString;
      }



    /**
     * The array reference is final but its element is not, so a write to index 0 would affect
     * every user of the array.
     */
    public static final Class[] kSingleStringClassArray ={String.class};

    /**
     * Zero-length arrays have no elements to change, so these two can be shared by all callers
     * without copying.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * This is filled once, during class initialization. If WMUtils.getModule() throws, KConstants
     * fails to initialize and every later use of its non-inlined members fails too.
     */
    public static final Module MODULE = WMUtils.getModule();

    /*
     * ** Process name formatting constants *
     */ 
    public static final String kUnKnownProcessName = "UnknownProcess",
                                                kUnKnownStepName = "UnknownStep",
                                                kUnKnownStatusName = "UnknownStatus",
                                                kProcessName = "{processName}",
                                                kProcessNameRegex = "\\{processName\\}",
                                                kStepIdRegex = "\\{sid\\}",
                                                kServiceNameRegex = "\\{svcname\\}";
  
    /*
     * ** Transaction Tracing for Web Services Start
     * ** WebServicesProcessImpl class: 
     * ** Methods & Params
     */ 
    public static final String kWebServiceImplClassName= "com.wm.app.b2b.server.WebServicesProcessImpl",
                                                kWebServicesHandlerClassName="com.wm.app.b2b.server.HTTPWebServicesHandler";
  
    /**
     * These parameter names are the placeholder tokens "{namespace}" and "{operationname}" without
     * their braces.
     */
    public static final String kNamespaceParameter="namespace",
                                                kOperationNameParameter = "operationname";
  
   /*
    * ** Classes & Methods for result parsing **
    */
    public static final String kGetSoapBodyMethodName="getSOAPBody";
    public static final String kGetBodyMethodName="getBody";
    public static final String kGetFaultMethodName="getFault";
    public static final String kGetFaultStringMethodName="getFaultString";
    public static final String kGetDetailMethodName="getDetail";
    public static final String kGetTextMethodName="getText";
    public static final String kHasFaultMethodName="hasFault";
  
  
    public static final String kWsdOperationName="wsdOperationName";
    public static final String kWsdName = "wsdName";
    /*
     * ** Tasks supported by timingvalues stat component
     */
    public static final String kTaskStartPreTde="PRETDE_";
    /**
     * Each task prefix ends with "_", and kTaskStart and kTaskEnd begin with "_".
     */
    public static final String kTaskStartPostTde="POSTTDE_";
    public static final String kTaskStartPreSub="PRESUB_";
    public static final String kTaskStart="_Start";
    public static final String kTaskEnd="_End";


  }
