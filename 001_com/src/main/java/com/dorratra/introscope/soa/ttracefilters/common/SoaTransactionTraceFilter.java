package com.dorratra.introscope.soa.ttracefilters.common;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.ACustomTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Locale;
import java.util.Map;

/**
 * This is a primitive to represent SOA Parameter base Filter. It contains a field name,
 * an operator, such a equals, a value and a case sensitivity flag.
 * <p>
 * The operator and value are used for comparing against the field's value.
 * The filter represents operation: [field name] [operator] [value] 
 * e.g., Sender MyApps_Seoul equals
 * </p>
 */
public class SoaTransactionTraceFilter extends ACustomTransactionTraceFilter{

	/**
	 * Keep this constant fixed so that filters serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 4361409756802126787L;
	
	/**
	 * If the inputted value is equal to a named parameter  value (String equals), then passes 
	 */
	public static final int kEqualsMatchType       = 0;
	/**
	 * If the named parameter value starts with the inputted value, then passes
	 */
    public static final int kStartsWithMatchType   = 1;
    /**
     * If the named parameter value ends with the inputted value, then passes
     */
    public static final int kEndsWithMatchType     = 2;
    /**
     * If the named parameter value contains the inputted value
     */
    public static final int kContainsMatchType     = 3;
    /**
     * The named parameter is contained in one of the transaction components
     */
    public static final int kExistsMatchType       = 4;
    /**
     * Analogous to kEqualsMatchType
     */
    public static final int kDoesNotEqualMatchType   = 5;
    /**
     * Analogous to kContainsMatchType, if the named parameter value does not contain the inputted value
     */
    public static final int kDoesNotContainMatchType = 6;
    /**
     * Analogous to kExistsMachType
     */
    public static final int kDoesNotExistMatchType	 = 7;
    
    /**
     * Named parameter value is greater than the inputted value
     * NOTE: both named parameter value and inputted value must be numbers, 
     * otherwise the comparison will fail
     */
    public static final int kGreaterThanMatchType    = 8;
    /**
     * Named parameter value is smaller than the inputted value
     * NOTE: both named parameter value and inputted value must be numbers, 
     * otherwise the comparison will fail
     */
    public static final int kLessThanMatchType		= 9;
    
    
  //case insensitive versions for multiple case
    public static final int kEqualsIgnoreCaseMatchType = 10;
    /**
     * Codes 10 to 15 are the ignore-case forms that computeActualOperation produces when the case
     * flag is 0. getLocalizedOperationName has no branch for them and returns "".
     */
    public static final int kStartsWithIgnoreCaseMatchType = 11; 
    public static final int kEndsWithIgnoreCaseMatchType = 12;
    public static final int kContainsIgnoreCaseMatchType = 13;
    public static final int kDoesNotEqualIgnoreCaseMatchType = 14;
    public static final int kDoesNotContainIgnoreCaseMatchType = 15;
    
    
    /**
     * These are localizer keys, not display text. They are looked up through IStringLocalizer in
     * getLocalizedOperationName.
     */
    public static final String kSipOperatorExistsText = "Transaction_Trace_Parameter_Operator_Exists_Text";
    public static final String kSipOperatorDoesNotExistText = "Transaction_Trace_Parameter_Operator_Does_Not_Exist_Text";
    public static final String kSipOperatorEqualsText = "Transaction_Trace_Parameter_Operator_Equals_Text";
    public static final String kSipOperatorDoesNotEqualText = "Transaction_Trace_Parameter_Operator_Does_Not_Equal_Text";
    public static final String kSipOperatorContainsText = "Transaction_Trace_Parameter_Operator_Contains_Text";
    public static final String kSipOperatorDoesNotContainText = "Transaction_Trace_Parameter_Operator_Does_Not_Contain_Text";
    public static final String kSipOperatorStartsWithText = "Transaction_Trace_Parameter_Operator_Starts_With_Text";
    public static final String kSipOperatorEndsWithText = "Transaction_Trace_Parameter_Operator_Ends_With_Text";
    
    //for multiple case matching
    public static final String kSipOperatorIgnoreCaseText = "Transaction_Trace_Parameter_Operator_Ignore_Case";

    public static final String kTransactionTraceGenericFilterDescriptionMessage = "Transaction_Trace_Generic_Filter_Description_Message";
    
    public static final String kTransactionTraceStatusBarSipFilterMessage = "Transaction_Trace_Status_Bar_Parameter_Filter_Message";
    
    /**
     * Name of the field to be filtered over
     */
    public static final String kSipFieldName = "fieldname";
    /**
     * Named parameter operation (see kEqualsMatchType, etc.)
     */
    public static final String kSipOperation = "operation";
    /**
     * Named parameter value to be used in comparison
     */
    public static final String kSipValue = "value";
      //for multiple case matching 
    public static final String kSipCaseSensitive = "casesensitivity";
    public static final String  kSipHashCode = "hashcode";
    
    public SoaTransactionTraceFilter() {
	}

   /**
    * All values in parameters are read back as Strings. The operation and case flag are parsed as
    * int when used.
    */
   public SoaTransactionTraceFilter(Map parameters) {
		super(parameters);	
	}
 
   /**
    * Name of the field to be filtered over
    */
	public String getFieldName(){
		// Returns null when no field name was stored. That null makes equals and hashCode fail or
		// use the text "null".
		return (String) getParameters().get(kSipFieldName);
	}
	
	/**
	 * Takes the stored operation code, not the one from computeActualOperation. So codes 14 and 15
	 * count as negated only when they are stored directly.
	 */
	private static boolean isNotOperation(int operation){
		 if(operation == kDoesNotEqualMatchType || operation == kDoesNotContainMatchType || operation == kDoesNotExistMatchType
				    //case insensitive variants
			 		|| operation == kDoesNotEqualIgnoreCaseMatchType || operation == kDoesNotContainIgnoreCaseMatchType){
			return true;
		}
		return false;
	}
	
	/**
    * Named parameter operation (see kEqualsMatchType, etc.)
    */
	public int getOperationType(){
		 // The stored value must be a decimal String. A missing or non-numeric value throws
		 // NumberFormatException, and every matching and display method calls this.
		 return new Integer((String)getParameters().get(kSipOperation)).intValue();
	}
	
	 /**
     * Named parameter value to be used in comparison
     */
	public String getValue(){
		int type = getOperationType();
		// Exists and does-not-exist ignore the stored value. Returning "" keeps equals, hashCode
		// and the display from depending on it.
		if(type == kExistsMatchType || type == kDoesNotExistMatchType) return "";//value not used
		else return (String) getParameters().get(kSipValue);		
	}
	
	public int getCaseSensitive(){
			// 0 means ignore case. Any other number keeps the comparison case-sensitive. A missing
			// value throws NumberFormatException.
			return new Integer((String)getParameters().get(kSipCaseSensitive)).intValue();
	}
	
	  //for multiple case matching
	public String getCaseSensitiveValue(IStringLocalizer stringLocalizer){
		return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorIgnoreCaseText);
	}
	
	/**
	 *Two named parameter filters are equal if:
	 *fieldName.equals and value.equals() and operation == operation and caseSensitive == caseSensitive
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SoaTransactionTraceFilter){
			SoaTransactionTraceFilter f2 = (SoaTransactionTraceFilter)obj;
			// Compares the same four parts that hashCode concatenates, so equal filters always
			// give equal hash codes.
			if(getOperationType() == f2.getOperationType() && getFieldName().equals(f2.getFieldName())
					&& getValue().equals(f2.getValue())
					//for multiple case matching
					&& getCaseSensitive() == f2.getCaseSensitive()){
					
					return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// For example, field "Sender", operation 0, value "abc" and case flag 1 give the key
		// "Sender0abc1". Different filters can share a key, which is allowed for hashCode.
		String filterRep = getFieldName()+""+getOperationType()+getValue()+getCaseSensitive();
		return filterRep.hashCode();
	}

	public static int getFilterType() {
		return 50;
	}
	
    public int ITransactionTraceFilter_getFilterType(){
    	return 60;
    }
    
    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer stringLocalizer){
    	return stringLocalizer.IStringLocalizer_getFormattedLocalizedString(kTransactionTraceGenericFilterDescriptionMessage, ITransactionTraceFilter_getLocalizedStatusMessage(stringLocalizer));
    }
    
    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer stringLocalizer){
    	String fieldName = getFieldName();
    	String operationName = getLocalizedOperationName(stringLocalizer, getOperationType());
    	String value = getValue();
    	//treat a missing value as empty
    	if (value == null) value = "";
    		
    	String caseStatus = "";
    	// The ignore-case tag is added only for case-insensitive filters with a non-empty value.
    	// Exists filters therefore never show it.
    	if (getCaseSensitive() == 0){
    		if (value.length()>0) {
    			caseStatus = "[" + getCaseSensitiveValue(stringLocalizer) + "]";
    		} else {
    			caseStatus = "";
    		}

    	}
    	
    	
    	// For example, "Sender", an operation name "equals", value "abc" and case flag 1 give
    	// "Sender that equals abc " with a trailing space.
    	return fieldName + " that " + operationName + " " + value+ " " + caseStatus;

    }

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer stringLocalizer, Locale locale){
    	String fieldName = getFieldName();
    	String operationName = getLocalizedOperationName(stringLocalizer, getOperationType(), locale);
    	String value = getValue();
    	//treat a missing value as empty
    	if (value == null) value = "";
    		
    	String caseStatus = "";
    	// Same rule as the other overload: the tag only appears for a case-insensitive filter with
    	// a non-empty value.
    	if (getCaseSensitive() == 0){
    		if (value.length()>0) {
    			caseStatus = "[" + stringLocalizer.IStringLocalizer_getLocalizedString(locale, kSipOperatorIgnoreCaseText) + "]";
    		} else {
    			caseStatus = "";
    		}

    	}
    	return fieldName + " that " + operationName + " " + value + " " + caseStatus;

		
	}

	public boolean isHeadFilter(){
			return true;

	}
	

	
	/**
	 * Not expected to be called; asserts and then falls back to the recursive check
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData txComponentData) {

		// Always trips the assertion. If assertions are off, the call still falls through to the
		// tree search.
		Assertion.wilyAssert(false);

		return ITransactionTraceFilter_passesFilterInternalRecursive(
			txComponentData);

	}
	
	/**
	 * Recursively search the TransactionComponentData tree for subnodes that pass the filter
	 */
	private boolean ITransactionTraceFilter_passesFilterInternalRecursive(IEventDataNode eventNode) {
		
		//First, check to see whether or not the current parameter matches the rule
		@SuppressWarnings("unchecked")
		Map txComponentParams = eventNode.getParameters();
		
		// The node's own parameters are checked before its children, so the search is depth-first
		// in pre-order. The first node in the tree that passes ends it with true.
		boolean passesFilter = shouldCollect(txComponentParams);
		if (!passesFilter) {
			//If the rule isn't violated, then check through all existing subnodes
			//to see whether any of them violate the rule
			int numSubNodes = eventNode.getSubNodeCount();
			for (int i=0; i<numSubNodes; i++) {
				IEventDataNode childEventNode = eventNode.getSubNode(i);
				passesFilter = ITransactionTraceFilter_passesFilterInternalRecursive(childEventNode);
				if (passesFilter) {
					//If this node violates the rule, we can short circuit
					//the test.
					return passesFilter;
				}
			}
			return passesFilter;
		} else {
			//If violates the rule bail out now
			return passesFilter;
		}
	}
    
    

	public boolean shouldCollect(Map txComponentParams){
	    // The field is looked up by name in this node's parameters only. Null means the node does
	    // not carry the field.
	    String fieldContents = (String) txComponentParams.get(getFieldName());
	    
	    String valueToMatch = getValue();
	    // Folds the case flag into the operation code so that each branch below handles exactly
	    // one comparison.
	    int operation = computeActualOperation(getOperationType(), getCaseSensitive()); 
	    
	    if (operation == kEqualsMatchType) {
	    	if ( fieldContents == null) return false;
	    	return valueToMatch.equals(fieldContents);

	    } else	if (operation == kEqualsIgnoreCaseMatchType) {
	    	if (fieldContents == null) return false;
	    	return valueToMatch.toLowerCase().equals(fieldContents.toLowerCase());
	    } else if (operation == kDoesNotEqualMatchType) {
	    	// The negated operations pass when the field is absent, because an absent value cannot
	    	// equal or contain anything.
	    	if (fieldContents == null) return true; 
	    	return !valueToMatch.equals(fieldContents);
	    } else if (operation == kDoesNotEqualIgnoreCaseMatchType) {
	    	if (fieldContents == null) return true;
	    	return !valueToMatch.toLowerCase().equals(fieldContents.toLowerCase());
	    } else if (operation == kContainsMatchType) {
	    	if(fieldContents == null) return false;
	        if(fieldContents.indexOf(valueToMatch) > -1) return true;
	        return false;
	    }   else if (operation == kContainsIgnoreCaseMatchType) {
	    	if(fieldContents == null) return false;
	        if(fieldContents.toLowerCase().indexOf(valueToMatch.toLowerCase()) > -1) return true;
	        return false;
	    } else if (operation == kDoesNotContainMatchType) {
	    	if(fieldContents == null) return true;
	        return fieldContents.indexOf(valueToMatch) <= -1;
	    } else if (operation == kDoesNotContainIgnoreCaseMatchType) {
	    	if(fieldContents == null) return true;
	        return fieldContents.toLowerCase().indexOf(valueToMatch.toLowerCase()) <= -1;
	    }else if (operation == kStartsWithMatchType) {
	    	if(fieldContents == null) return false;
	    	return fieldContents.startsWith(valueToMatch);
	    }else if (operation == kStartsWithIgnoreCaseMatchType) {
	    	if(fieldContents == null) return false;
	    	return fieldContents.toLowerCase().startsWith(valueToMatch.toLowerCase());
	    	
	    } else if (operation == kEndsWithMatchType){
	    	if(fieldContents == null) return false;
	        return fieldContents.endsWith(valueToMatch);
	    } else if (operation == kEndsWithIgnoreCaseMatchType){
	    	if(fieldContents == null) return false;
	        return fieldContents.toLowerCase().endsWith(valueToMatch.toLowerCase());
	    } else if (operation == kExistsMatchType) {
	    	if(fieldContents != null) return true;
	        return false;
	    }
	    else if (getOperationType() == kDoesNotExistMatchType){
	    	return fieldContents == null;
	    } else if(operation == kGreaterThanMatchType){
	    	//check here to see if numeric
	    	if (fieldContents == null || fieldContents.length() == 0) return false;
	    	// Only digits are allowed. A sign, space or decimal point makes the comparison false
	    	// instead of parsing.
	    	for (int i = 0; i<fieldContents.length(); i++){
	    		if (!Character.isDigit(fieldContents.charAt(i))) return false;
	    	}  
	    	// A digit string beyond int range passes the digit loop and throws
	    	// NumberFormatException here.
	    	int left = new Integer(fieldContents);
	    	// The stored value is parsed without a check. A non-numeric value throws
	    	// NumberFormatException.
	    	int right = new Integer(valueToMatch);
	        if(left > right) return true;
	        return false;
	    } else if(operation == kLessThanMatchType) {
	    	if (fieldContents == null || fieldContents.length() == 0) return false;
	    	for (int i = 0; i<fieldContents.length(); i++){
	    		if (!Character.isDigit(fieldContents.charAt(i))) return false;
	    	} 
	    	int left = new Integer(fieldContents);
	    	int right = new Integer(valueToMatch);
	        if(left < right) return true;
	        return false;
	    }
	    
		return false;
	}
	
	private void printTxComponentData(String prefix, IEventDataNode eventNode) {
		System.out.println(prefix + "Resource: "
			+ eventNode.getResource() + ", parameters: "
			+ eventNode.getParameters());
		int numSuNodes = eventNode.getSubNodeCount();
		prefix += "  ";
		for (int i=0;i<numSuNodes; i++){
			IEventDataNode childEventNode = eventNode.getSubNode(i);
			printTxComponentData(prefix, childEventNode);
		}
	}
	
	private int computeActualOperation(int operation, int caseSensitive){
			int actualOperation = operation;
			
			// Exists, does-not-exist, greater-than and less-than have no case variant. They pass
			// through unchanged.
			if (caseSensitive == 0){ //don't care about case
				if (operation == kEqualsMatchType){
					actualOperation = kEqualsIgnoreCaseMatchType;
				} else if (operation == kStartsWithMatchType){
					actualOperation = kStartsWithIgnoreCaseMatchType;
				} else if (operation == kEndsWithMatchType){
					actualOperation = kEndsWithIgnoreCaseMatchType;
				} else if (operation == kContainsMatchType){
					actualOperation = kContainsIgnoreCaseMatchType;
				} else if (operation == kDoesNotEqualMatchType){
					actualOperation = kDoesNotEqualIgnoreCaseMatchType;
				} else if (operation == kDoesNotContainMatchType){
					actualOperation = kDoesNotContainIgnoreCaseMatchType;
				}
			}
			
			return actualOperation;
	}

	public String toString(){

		StringBuilder sb = new StringBuilder("[SOA Field = ");
		sb.append(getFieldName());
		sb.append(", Operator=");
		sb.append(getOperationType());
		sb.append(", Search String=");
		sb.append(getValue());
		sb.append(", Case Sensitivity=");
		sb.append(getCaseSensitive());
		sb.append("]");
		return sb.toString();
	}
	
    public String toDisplayString(IStringLocalizer stringLocalizer){
        String str = getFieldName() + " " + getLocalizedOperationName(stringLocalizer, getOperationType()) + " " + getValue();
        // This tag is fixed English text, unlike the localized tag in the status messages. A
        // missing value appears as "null".
        if (getCaseSensitive() == 0){
            //not localized
            str += " [ignore case]";
        }
        return str;
    }
    
	/**
	 * Greater-than and less-than return fixed English text. Any other unlisted code, including 10
	 * to 15, returns "".
	 */
	public static String getLocalizedOperationName(IStringLocalizer stringLocalizer, int operationType,Locale locale){
		if(kEndsWithMatchType == operationType){ 
			return stringLocalizer.IStringLocalizer_getLocalizedString(
			locale,kSipOperatorEndsWithText);
		}
		else if (kStartsWithMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(
					locale,kSipOperatorStartsWithText);
		}
		else if (kEqualsMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(locale,kSipOperatorEqualsText);
		}
		else if (kDoesNotEqualMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(
					locale,kSipOperatorDoesNotEqualText);
		}
		else if (kContainsMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(locale,kSipOperatorContainsText);
		}
		else if (kDoesNotContainMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(
					locale,kSipOperatorDoesNotContainText);
		}
		else if (kExistsMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(locale,kSipOperatorExistsText);
		}
		else if (kDoesNotExistMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(
					locale,kSipOperatorDoesNotExistText);
		}
		else if (kGreaterThanMatchType == operationType){
			return "greater than";
		}
		else if (kLessThanMatchType == operationType){
			return "less than";
		}
		else{
			return "";
		}
	}
	public static String getLocalizedOperationName(IStringLocalizer stringLocalizer, int operationType){
		if(kEndsWithMatchType == operationType){ 
			return stringLocalizer.IStringLocalizer_getLocalizedString(
			kSipOperatorEndsWithText);
		}
		else if (kStartsWithMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorStartsWithText);
		}
		else if (kEqualsMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorEqualsText);
		}
		else if (kDoesNotEqualMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorDoesNotEqualText);
		}
		else if (kContainsMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorContainsText);
		}
		else if (kDoesNotContainMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorDoesNotContainText);
		}
		else if (kExistsMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorExistsText);
		}
		else if (kDoesNotExistMatchType == operationType){
			return stringLocalizer.IStringLocalizer_getLocalizedString(kSipOperatorDoesNotExistText);
		}
		else if (kGreaterThanMatchType == operationType){
			return "greater than";
		}
		else if (kLessThanMatchType == operationType){
			return "less than";
		}
		else{
			return "";
		}
	}
/**
 * This is a three-way result for one node. TRUE decides a pass, FALSE decides a fail, and null
 * leaves the decision open. Positive operations only ever give TRUE or null, and negated ones only
 * FALSE or null.
 */
private Boolean evaluateParameterNameValueOperationPartial(Map txComponentParams){
	 String fieldContents = (String) txComponentParams.get(getFieldName());
	 String valueToMatch = getValue();
	 boolean exists = !(fieldContents == null);
	 
	 int operation = computeActualOperation(getOperationType(), getCaseSensitive());
	  
	 // A missing field decides nothing, except for exists and does-not-exist. This check is also
	 // what keeps the branches below from seeing a null fieldContents.
	 if(!exists && operation != kExistsMatchType && operation != kDoesNotExistMatchType){
		 return null;
	 }

	 if(operation == kEqualsMatchType){
		if(valueToMatch.equals(fieldContents)) return Boolean.TRUE;
		 return null;
	 }
	 else if (operation == kEqualsIgnoreCaseMatchType){
		 if(valueToMatch.toLowerCase().equals(fieldContents.toLowerCase())) return Boolean.TRUE;
		 return null;
	 }
	 else if (operation == kDoesNotEqualMatchType){
    	// A matching node is enough to reject a negated filter. A non-matching node decides
    	// nothing, because another node may still match.
    	if(valueToMatch.equals(fieldContents)) return Boolean.FALSE;
		return null;
     } else if (operation == kDoesNotEqualIgnoreCaseMatchType){
    	 if(valueToMatch.toLowerCase().equals(fieldContents.toLowerCase())) return Boolean.FALSE;
		 return null;
     } else if (operation == kContainsMatchType){
        if(fieldContents.indexOf(valueToMatch) > -1) return Boolean.TRUE;
        return null;
     } else if (operation == kContainsIgnoreCaseMatchType){
        if(fieldContents.toLowerCase().indexOf(valueToMatch.toLowerCase()) > -1) return Boolean.TRUE;
        return null;
     }else if (operation == kDoesNotContainMatchType){
        if(fieldContents.indexOf(valueToMatch) > -1) return Boolean.FALSE;
        return null;
     }else if (operation == kDoesNotContainIgnoreCaseMatchType){
    	 if(fieldContents.toLowerCase().indexOf(valueToMatch.toLowerCase()) > -1) return Boolean.FALSE;
         return null;

     } else if (operation == kStartsWithMatchType) {
    	if(fieldContents.startsWith(valueToMatch)) return Boolean.TRUE;
 		return null;
     }else if (operation == kStartsWithIgnoreCaseMatchType) {
    	 if(fieldContents.toLowerCase().startsWith(valueToMatch.toLowerCase())) return Boolean.TRUE;
  		 return null;
  		 
     }
     else if (operation == kEndsWithMatchType){
        if(fieldContents.endsWith(valueToMatch)) return Boolean.TRUE;
        return null;
     } else if (operation == kEndsWithIgnoreCaseMatchType){
    	 if(fieldContents.toLowerCase().endsWith(valueToMatch.toLowerCase())) return Boolean.TRUE;
         return null;

     }
     else if (operation == kExistsMatchType){
        if(exists) return Boolean.TRUE;
        return null;
     }
     else if (getOperationType() == kDoesNotExistMatchType){
    	 // Reaching here with exists true means the field is present, which decides against
    	 // does-not-exist. An absent field stays undecided.
    	 if (exists) return Boolean.FALSE;
         return null;
     }
     else if(operation == kGreaterThanMatchType){  
    	   	 //check here to see if numeric
	    	for (int i = 0; i<fieldContents.length(); i++){
	    		// A non-numeric field leaves the decision open instead of failing the filter.
	    		if (!Character.isDigit(fieldContents.charAt(i))) return null;
	    	} 
       	if (fieldContents.length() == 0) return null;
       	// An out-of-range digit string throws NumberFormatException here. So does a non-numeric
       	// stored value on the next line.
       	int left = new Integer(fieldContents);
    	int right = new Integer(valueToMatch);
        if(left > right) return Boolean.TRUE;
        return null;
     }
     else if(operation == kLessThanMatchType){
    	 	//check here to see if numeric
	    	for (int i = 0; i<fieldContents.length(); i++){
	    		if (!Character.isDigit(fieldContents.charAt(i))) return null;
	    	} 
    	 	if (fieldContents.length() == 0) return null;
    	 	int left = new Integer(fieldContents);
    	int right = new Integer(valueToMatch);
        if(left < right) return Boolean.TRUE;
        return null;
     }
     return null;
}
private boolean evaluateParameterNameValueOperationFinal(){
    // This is the default when no node decided. Negated filters pass because nothing contradicted
    // them, and positive filters fail because nothing matched.
    if (isNotOperation(getOperationType()))
    	return true;
    return false;
}

/**
 * This is the counterpart of shouldCollectHead for when every node gave null. It depends only on
 * the stored operation, not on any node's parameters.
 */
public boolean shouldCollectFinal() {
		return evaluateParameterNameValueOperationFinal();
		
	}

/**
 * Returns null when this node alone cannot decide. The result never depends on other nodes.
 */
public Boolean shouldCollectHead(Map parameters){
		return evaluateParameterNameValueOperationPartial(parameters);
	}
}
