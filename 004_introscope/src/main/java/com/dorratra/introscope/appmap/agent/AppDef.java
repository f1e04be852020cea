/*
 * Represents an application as an app map owner identified only by its name. getInstance maps a
 * null name to one shared "Null" instance and otherwise builds a new object. Equality and hashing
 * both rest on the name alone.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.HashCodeUtils;

public class AppDef
    implements IAppMapOwner
{
	/**
	 * Shared owner returned for a null name; since equals compares names, any AppDef named "Null"
	 * equals it.
	 */
	private static final AppDef kNullAppDef	= new AppDef("Null");
	private final String fAppName;

	/**
	 * Constructor.
	 */
	private AppDef(String appName)
	{
		super();
		fAppName = appName;
	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.appmap.IAppMapOwner#getId()
	 */
	public long getId()
	{
		return 0L;
	}

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.appmap.IAppMapOwner#getName()
	 */
	public String getName()
	{
		return fAppName;
	}

	
	/**
	 * A null name yields the shared instance, so fAppName is never null and equals can dereference
	 * it without a check. A non-null name always yields a fresh object, so compare results with
	 * equals, not ==.
	 */
	public static AppDef getInstance(String appName)
	{
		// check the name
		if (appName == null)
			return kNullAppDef;

		// build AppDef
		return new AppDef(appName);
	}

	
	public static IAppMapOwner getNullInstance()
	{
		return kNullAppDef;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Owner: ")
			.append(fAppName)
			.append("; type Application");
		return sb.toString();
	}

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.appmap.IAppMapOwner#isNullInstance()
	 */
	public boolean isNullInstance()
	{
		// getInstance("Null") returns a different object but still counts here, because equals
		// matches it by name.
		if (this == kNullAppDef || equals(kNullAppDef) == true)
		{
			return true;
		}
		return false;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
    public boolean equals(Object b)
	{
		if (b == null)
			return false;
		if ((b instanceof AppDef) == false)
			return false;
		AppDef other = (AppDef)b;
		return fAppName.equals(other.fAppName);
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
    public int hashCode()
	{
		int result = 17;
		result = HashCodeUtils.accumulateHashCode(result, fAppName );
		return result;
	}


	public final boolean isDelayedInstance()
	{
		return false;
	}
}
