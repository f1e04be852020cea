package com.dorratra.soaextension.webmethods;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionLookupStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class provides methods to get a Class from its 'class name'. 
 * The lookups are cached by class name.
 */
public class ClassGenerator
{
    private static final ClassGenerator instance = new ClassGenerator();

    /*
     * Map which used to cache the lookup.
     */
    private final Map<String,Class> cache;

    public static final ClassGenerator getInstance()
    {
        return instance;
    }
    /**
     * Constructor of ClassGenerator
     */
    public ClassGenerator()
    {
        cache = Collections.synchronizedMap(new HashMap<String,Class>());
    }

    /**
     * Gets the class with the given class name, trying the context class loader first
     * and the class loader of the invocation object last.
     */
    public Class getClassInstance(String className,InvocationData data,IAgent agent)
    {

        // A cached null counts as a hit, so a name that failed once returns null from then on and
        // is never looked up again.
        if (cache.containsKey(className))
            return (Class)cache.get(className);

        Class clazz = null;
        try
        {
            // Inner lookups go through getInstance(), so they read and fill the shared instance's
            // cache, not this object's.
            clazz = getInstance().getClassInstanceForClassLoader(className, false,Thread
                    .currentThread().getContextClassLoader());
        }
        catch (Exception ce)
        {
            try
            {
                clazz = getInstance().getClassInstanceForClassLoader(className, ClassGenerator.class
                        .getClassLoader());
            }
            catch (Exception e)
            {
                // Only the first failure is logged; the exception from the second attempt is
                // dropped.
                agent.IAgent_getModuleFeedback().error(ce);
            }
        }
        if(clazz == null)
        {
            try
            {
                // Last resort: the loader of the invocation object's class.
                clazz = getInstance().getClassInstanceForClassLoader(className, false,
                        data.getInvocationObject().getClass().getClassLoader());
            }
            catch (Exception e)
            {
                agent.IAgent_getModuleFeedback().error(e);
            }
        }
        // Even if clazz == null, cache it
        cache.put(className, clazz);
        return clazz;
    }

    /**
     * Looks up the class in the given class loader
     * 
     * @param className
     * @param initialize
     * @param classloader
     * @return the class
     * @throws ClassNotFoundException
     */
    public Class getClassInstanceForClassLoader(String className, boolean initialize,
            ClassLoader classloader) throws ClassNotFoundException, ReflectionLookupException
    {
        // The cache key is the class name alone, so once a name is cached the loader and
        // initialize arguments are ignored and the first result wins.
        if (cache.containsKey(className))
        {
            return (Class)cache.get(className);
        }
        Class clazz = ReflectionLookupStore.lookupClass(className, classloader,initialize);
        // Reached only when the lookup did not throw; failed lookups leave no entry here.
        cache.put(className, clazz);
        return clazz;
    }

    /**
     * @param className
     * @param classloader
     * @return the class, looked up without initializing it
     * @throws ClassNotFoundException
     * @throws ReflectionLookupException
     */
    public Class getClassInstanceForClassLoader(String className, ClassLoader classloader)
            throws ClassNotFoundException, ReflectionLookupException
    {
        return getClassInstanceForClassLoader(className, false, classloader);
    }
}
