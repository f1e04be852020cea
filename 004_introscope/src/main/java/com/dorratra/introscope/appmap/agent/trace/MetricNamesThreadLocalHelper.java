/*
 * Keeps a per-thread stack of metric-name maps so that metric names recorded while a component is
 * active can later be tested for uniqueness against an AppMap decision oracle. A caller pushes a
 * fresh map with a unique candidate, addMetricName records name and metric pairs into the top map,
 * evaluateMetrixUniquenes turns each recorded metric into a candidate and keeps the ones the
 * oracle judges unique, and popMetricNamesMap discards the map. Pushes and pops must pair up on
 * the same thread, because popping an empty Stack throws EmptyStackException. kStaticMap is a
 * placeholder that recording and evaluation both skip.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean.IUniqueCandidate;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 *
 * provides best guess access to the components not instrumented for Appmap, takes care that metric names and tracestruct evaluations are used in connection with the AppmapTracer
 */
public class MetricNamesThreadLocalHelper
{
	
    private static final com.dorratra.util.feedback.Module kModule = new com.dorratra.util.feedback.Module("MetricNamesThreadLocalHelper");
    

		/**
		 * Pairs a metric-name map with the candidate it was pushed with; both fields are set once
		 * in the constructor.
		 */
		private static class MetricNameMapWrapper
		{
	    final WeakWeakIdentityHashMap newComponentMetricNames;
	    final IUniqueCandidate candidate;
			
			MetricNameMapWrapper( WeakWeakIdentityHashMap map, IUniqueCandidate candidate )
			{
				newComponentMetricNames = map;
				this.candidate = candidate;
			}
	  }
		
   
  /**
   * Gives each thread its own stack of wrappers, empty on first access.
   */
  private static ThreadLocal fCurrentComponentMetricNames = new ThreadLocal()
  {
    @Override
    protected Object initialValue()
    {
      return new Stack();
    }
  };
  
  /**
   * A shared placeholder wrapper with no candidate; top-of-stack checks compare against it by
   * reference.
   */
  private static MetricNameMapWrapper kStaticMap = new MetricNameMapWrapper( new WeakWeakIdentityHashMap(), null );
  
  public static void pushActiveMetricNameMap(IUniqueCandidate candidate)
  {
    // Each push starts a new map, so names recorded for a nested component do not mix with those
    // of the enclosing one.
    WeakWeakIdentityHashMap newComponentMetricNames  = new WeakWeakIdentityHashMap();
        
    Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();
    
    myMetricStack.push( new MetricNameMapWrapper( newComponentMetricNames, candidate ) );
  }
  
  public static void popMetricNamesMap()
  {
    Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();

    myMetricStack.pop();
  }

  
  /**
   * Records the pair only when both strings are non-null, the stack is non-empty and its top is
   * not the placeholder. In every other case the pair is dropped, with a trace line only when
   * tracing is enabled. The trace flag is read once per call.
   */
  public static void addMetricName( String nameParameter, String result, IModuleFeedbackChannel feedback )
  {
  	final boolean isTraceEnabled = feedback.isTraceEnabled(kModule);
    if (isTraceEnabled) {
    	feedback.trace(kModule, "Tring to add metric " + nameParameter + ";" + result);
    }
    
    if( result != null && nameParameter != null )
    {
      Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();
      if( ! myMetricStack.isEmpty() )
      {
          MetricNameMapWrapper myMap = (MetricNameMapWrapper) myMetricStack.peek();
          
          if( myMap != null && myMap != kStaticMap )
          {
            myMap.newComponentMetricNames.put( nameParameter, result );
          }
          else if (isTraceEnabled) {
          	feedback.trace(kModule, "not added for dummy map metric " + nameParameter + ";" + result);
          }
      }
      else if (isTraceEnabled) {
      	feedback.trace(kModule, "not added for stack empty metric " + nameParameter + ";" + result);
      }
    }
  }
  
  /**
   * Returns a copy of the top map's live entries. A null top wrapper gives an empty map, while an
   * empty stack or a placeholder top gives null.
   */
  private static Map getActiveMetricNameMap()
  {
    Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();
    if( ! myMetricStack.empty() )
    {
    		MetricNameMapWrapper myMap = ((MetricNameMapWrapper)myMetricStack.peek());
      	if( myMap != kStaticMap )
      	{
	        Map myMetrics = new HashMap();
	        if (myMap != null) 
	        {
	        	extractEntriesInMap( myMap, myMetrics );
	        }
	        return myMetrics;
      	}
    }
    
    return  null;
  }


	/**
	 * Treats each map value as a WeakReference and copies only the referents that are still
	 * reachable, so the copy can hold fewer entries than the source map.
	 */
	private static void extractEntriesInMap( MetricNameMapWrapper myMap,
                                             Map myMetrics )
	{
    Iterator i = myMap.newComponentMetricNames.entrySet().iterator();
    while( i.hasNext() )
    {
        Map.Entry entry = ( Map.Entry )i.next() ;
        WeakReference reference = ( WeakReference )entry.getValue() ;
        Object value = reference.get() ;
        if( value  != null )
        {
            myMetrics.put( entry.getKey(), value );
        }
       }
	}
  
  
  
  /**
   * Returns the top wrapper's candidate, or null when the stack is empty or its top is the
   * placeholder.
   */
  private static IUniqueCandidate getActiveMapUniqueCandidate()
  {
    Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();
    
    if( ! myMetricStack.empty() )
    {
      	MetricNameMapWrapper myMap = ((MetricNameMapWrapper)myMetricStack.peek());

      	if( myMap != kStaticMap ) return myMap.candidate;
    }
    
    return  null;
  }
  
  /**
   * Returns null rather than an empty map when nothing qualifies: an empty stack, a placeholder or
   * null top, no candidate, no live entries, or no metric judged unique. For example, entries {k1
   * -> "A", k2 -> "B"} where only B's derived candidate is unique give {k2 -> candidate for B}.
   */
  public static Map evaluateMetrixUniquenes( IAppMapDecisionSupportBean oracle )
    {
  		Map uniqueMetrics = null;
      Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();
      
      if( ! myMetricStack.empty() )
      {
      		MetricNameMapWrapper myMap = ((MetricNameMapWrapper)myMetricStack.peek());
      		
        	if( myMap != kStaticMap && myMap != null )
        	{
          	Map possibleMetrics = new HashMap();
            extractEntriesInMap( myMap, possibleMetrics );
            
            IUniqueCandidate candidate = myMap.candidate;

            if( possibleMetrics != null && candidate != null && possibleMetrics.size() > 0 )
            {
              Iterator entries = possibleMetrics.entrySet().iterator();
              
              while( entries.hasNext() )
              {
                  Map.Entry entry = (Map.Entry)entries.next();
                  // The live values are expected to be metric name strings; each one is turned
                  // into its own candidate before the oracle sees it.
                  String metric = (String)entry.getValue();
                  IUniqueCandidate metricCandidate = candidate.getMetricEnabledCandidateFromCandidate( metric );

                  if( oracle.evaluateNodeMetricUniquenes( metricCandidate ) )
                  {
                    // The result map is created only on the first unique metric, which keeps the
                    // null-when-none contract.
                    if( uniqueMetrics == null ) uniqueMetrics = new HashMap();
                    uniqueMetrics.put( entry.getKey(), metricCandidate );
                  }
                 
              }
            }
        	}
      }
      
      return uniqueMetrics;
    }
  

	/**
	 * Empties only the calling thread's stack; the placeholder and other threads are untouched.
	 */
	public static void reset()
	{
    Stack myMetricStack = (Stack)fCurrentComponentMetricNames.get();
    myMetricStack.clear();
	}
}
