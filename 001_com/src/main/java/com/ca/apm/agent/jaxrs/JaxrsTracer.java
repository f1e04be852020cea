package com.ca.apm.agent.jaxrs;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.util.properties.AttributeListing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class JaxrsTracer extends BlamePointTracer implements IInvocationDataParameterCallback 
{
	final IAgent fAgent;
	
	public static final String PATH_ANNOTATION = "@javax.ws.rs.Path";
	
	/**
	 * Mapping whose keys are annotations (like @javax.ws.rs.GET()) that indicate
	 * if a URI is associated with a GET, POST, etc method
	 */
	public static HashMap<String, String> methodAnnotationToNameMap = new HashMap<String, String>();
	
	public static final String NAMESPACE_PARAM_KEY = "namespace";
	public static final String OPERATIONNAME_PARAM_KEY = "operationname";
	public static final String HTTPMETHOD_PARAM_KEY = JaxrsNameFormatter.HTTPMETHOD_NAME;

	/**
	 * Namespace of the invoked trace
	 */
	public String namespace = "";

	/**
	 * Operation name of the invoked traced
	 */
	public String method = "";
	
	/**
	 * GET, POST, etc HTTTP
	 */
	public String httpRESTfulMethod = "";
	
	/**
	 * Statically add the different HTTTP method annotations that can
	 * appear on a method
	 */
	static {
        methodAnnotationToNameMap.put("@javax.ws.rs.GET()", "GET");
        methodAnnotationToNameMap.put("@javax.ws.rs.POST()", "POST");
        methodAnnotationToNameMap.put("@javax.ws.rs.PUT()", "PUT");
        methodAnnotationToNameMap.put("@javax.ws.rs.DELETE()", "DELETE");
        methodAnnotationToNameMap.put("@javax.ws.rs.HEAD()", "HEAD");
    }
	
    
	public JaxrsTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
		this.fAgent = agent;
		
		namespace=getPath(sampleTracedObject, probe);
		method=probe.getProbeMethodName();
	}

	public void ITracer_startTrace(int traceIndex,
			InvocationData invocationData) {
		// These keys must equal the literals JaxrsNameFormatter reads to fill {namespace} and
		// {operationname}. They are put before delegating to the superclass.
		invocationData.put(NAMESPACE_PARAM_KEY, namespace);
		invocationData.put(OPERATIONNAME_PARAM_KEY, method);

		// A callback that is already registered is not replaced.
		if ( !invocationData.isParameterCallbackInitialized())
            invocationData.setParameterCallback(this);
		   
		super.ITracer_startTrace(traceIndex, invocationData);

	}

	public void ITracer_finishTrace(int traceIndex,
			InvocationData invocationData) 
	{		
		super.ITracer_finishTrace(traceIndex, invocationData);
	}

	public void IInvocationDataParameterCallback_addParameters(
			InvocationData data, Map parameters) 
	{
        parameters.put(NAMESPACE_PARAM_KEY, namespace);
        parameters.put(OPERATIONNAME_PARAM_KEY, method);
        // Empty when neither the class nor the matched method carried one of the mapped HTTP
        // annotations.
        parameters.put(HTTPMETHOD_PARAM_KEY, httpRESTfulMethod);
        
	}
				
	/***
 	 * get a Restful path for the invocation object 
 	 *
 	 */
	public String getPath(Object invocationObject, ProbeIdentification probe)
	{
		
		String methodName = probe.getProbeMethodName();
		String methodDescriptor = probe.getProbeMethodDescriptor();
		  
		
	    StringBuilder path = new StringBuilder();
	    
	    // Class annotations go first, so a class @Path prefixes the method's: /orders then /{id}
	    // gives /orders/{id}. A method-level HTTP annotation overrides a class-level one.
	    path = buildPathAndMethod(path,invocationObject.getClass().getAnnotations());
	    
        // getMethods lists only public methods, inherited ones included. With no match, the path
        // holds just the class part.
        Method methods[] = invocationObject.getClass().getMethods();
        
        for (Method method : methods) {
        	String thisMethodName  = method.getName();
        	String thisMethodDescriptor = getMethodDescriptor(method);

        	
			// getMethodDescriptor must yield the same format as the probe descriptor, e.g.
			// "(Ljava/lang/String;I)V".
			if (thisMethodName.equals(methodName) && thisMethodDescriptor.equals(methodDescriptor)) {
			// then get its annotations
				buildPathAndMethod(path,method.getAnnotations());
				break;
			}

		}
	    
        
        return path.toString();
      
	}
	
	/**
	 * Method that
	 * - builds the path from the annotations if it exists 
	 * - determines the HTTTP method invoked from the annotations
	 * @param path initialized StringBuilder to append the path to
	 * @param annotations the annotations to search for a path 
	 * and an HTTP method
	 * @return filled out StringBuilder from arguments
	 */
	public StringBuilder buildPathAndMethod(StringBuilder path, Annotation[] annotations) {
	   for (Annotation a : annotations) {
           String annString = a.toString();
           if (annString.startsWith(PATH_ANNOTATION)) {
               // then get the URI from it.
                StringBuilder ann =  new StringBuilder(annString) ;
               // Takes the text between '(' and the last ')', less "value=" and quotes, so
               // "@javax.ws.rs.Path(value=/orders)" (Java 8) and "@javax.ws.rs.Path("/orders")" yield "/orders".
               // Java 9+ quotes the value as a Java string literal, "{id: \\d+}": its escapes are undone.
               String value = ann.substring(ann.indexOf("(")+1, ann.lastIndexOf(")")).replaceFirst("^value=", "");
                  path.append(value.matches("\".*\"") ? unescape(value.substring(1, value.length()-1)) : value);
           }
           else {
               // GET
               // PUT
               // DELETE
               // HEAD
               // POST
               if (methodAnnotationToNameMap.containsKey(annString)) {
                   // Extract the name of the HTTP method from the annotation name
                   httpRESTfulMethod = methodAnnotationToNameMap.get(annString);
                   
               }//if1
           } //else - HTTP method
       }//for
	   return path;
	}
	
	/**
	 * Undoes the escapes of a Java string literal: a backslash, u and four hex digits; \b \t \n \f \r;
	 * and a backslash before any other character (\\, \" or \') stands for that character.
	 */
	static String unescape(String literal) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			if (c == '\\' && i + 1 < literal.length()) {
				c = literal.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("btnfr".indexOf(c) >= 0) {
					c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
				}
			}
			s.append(c);
		}
		return s.toString();
	}
	
	/**
	 * Create the method descriptor for the given method. A method descriptor is
	 * a string representation of the signature of a method built by appending
	 * the string representation of the method's parameters types and the
	 * return type.
	 *
	 * @param method
	 *            the method.
	 * @return the method descriptor.
	 */
	public static String getMethodDescriptor(final Method method) {
	  StringBuilder s = new StringBuilder();
	  s.append('(');
	  for (Class<?> c : method.getParameterTypes()) {
	    s.append(getDescriptorForClass(c));
	  }
	  s.append(')');
	  s.append(getDescriptorForClass(method.getReturnType()));
	  return s.toString();
	}

	/**
	 * Used for {@link #getMethodDescriptor(Method)}.
	 *
	 * @param c the class to describe
	 * @return the descriptor of the class
	 */
	public static String getDescriptorForClass(final Class c) {
	  if (c.isPrimitive()) {
	    if (c == byte.class) {
	      return "B";
	    } else if (c == char.class) {
	      return "C";
	    } else if (c == double.class) {
	      return "D";
	    } else if (c == float.class) {
	      return "F";
	    } else if (c == int.class) {
	      return "I";
	    } else if (c == long.class) {
	      return "J";
	    } else if (c == short.class) {
	      return "S";
	    } else if (c == boolean.class) {
	      return "Z";
	    } else if (c == void.class) {
	      return "V";
	    }
	  }
	  if (c.isArray()) {
	    // Array class names already have descriptor shape: "[Ljava.lang.String;" becomes
	    // "[Ljava/lang/String;" and "[I" stays.
	    return c.getName().replace('.', '/');
	  }
	  // java.lang.String becomes "Ljava/lang/String;".
	  return ('L' + c.getName() + ';').replace('.', '/');
	}
	
}
