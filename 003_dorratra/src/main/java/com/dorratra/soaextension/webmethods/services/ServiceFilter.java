/*
 * Decides, for each service name, whether webMethods service calls should be traced, and the
 * tracers in this package ask it through isServiceInteresting. A static initializer runs once at
 * class load. It needs an agent from AgentShim, then finds the config directory and reads
 * wmExtension.config. It compiles the file's exclude expressions into filterPatterns and seeds a
 * shared cache with fixed include and exclude names. Each query is answered from that cache first
 * and otherwise by matching the patterns, and the answer is then stored. If no agent is available,
 * or loading throws before filterPatterns is assigned, it stays null and every call counts as
 * interesting.
 */
package com.dorratra.soaextension.webmethods.services;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ServiceFilter {

	/**
	 * Comma-separated names seeded into the cache as interesting; loadFiltersFromFile replaces it
	 * with the file's include property, or with this same list when that property is absent.
	 */
	private static String strDEFAULT_INCLUDE_SERVICES = "wm.tn:receive,wm.tn.route:routeBizdoc,pub.prt.tn:handleBizDoc";
	private static final int MAX_CACHE_ENTRIES = 1000;

	/**
	 * Compiled exclude patterns shared by all callers; null means no filtering at all, while an
	 * empty list means no name is excluded by pattern.
	 */
	private static List filterPatterns = null;
	private static String configFileLoc = null;
	private static IAgent agent = null;

	// Access-ordered LRU cache of service name to "interesting" flag
	private static final Map cache = new LinkedHashMap(MAX_CACHE_ENTRIES + 1, .75F, true) {
		// Runs after each put: once the size passes 1000, the least recently accessed entry is
		// dropped, since the map is in access order, and seeded include or exclude names can be
		// evicted like any other, after which the patterns decide for them.
		public boolean removeEldestEntry(Map.Entry eldest) {
			if (size() > MAX_CACHE_ENTRIES) {
				return true;
			}
			return false;
		}
	};

	static {
		// Collects the result so that filterPatterns is assigned only after loading has finished.
		List tempfilterPatterns = null;
		try {
			// A failure here leaves agent null, which skips all loading below.
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
		}
		try {
			if (agent != null) {
				String[] filtersArr = null;

				File filterDir = null;
				File wmExtensionConfigFile = null;

				// Now reading configuration file
				configFileLoc = getConfigFileLoc();
				if (configFileLoc != null) {
					WMUtils.getLogger().debug(
							new StringBuilder("ServiceFilter::Got Filter Config file path as:").append(
									configFileLoc).toString());
				}
				filterDir = new File(configFileLoc);
				if ((filterDir != null) && filterDir.exists() && filterDir.isDirectory()) {
					// The config file must sit directly inside the configured directory; otherwise
					// the file stays null, and loadFiltersFromFile logs that no file exists and
					// returns null.
					wmExtensionConfigFile = new File(filterDir, "wmExtension.config");
				}

				WMUtils.getLogger().info(new StringBuilder("Loading filters for WebMethods services from \"wmExtension.config\" at ").append(
						filterDir.getAbsolutePath()).toString());
				filtersArr = loadFiltersFromFile(wmExtensionConfigFile);

				if (filtersArr != null && filtersArr.length != 0) {
					
					tempfilterPatterns = getPatterns(filtersArr);
				} else {
					// No expressions were read, so an empty list is used: every service passes the
					// pattern check, instead of all filtering being skipped as with null.
					tempfilterPatterns = Collections.EMPTY_LIST;
					WMUtils.getLogger().info("No filter found, showing every WebMethods service");

				}
			}
			
			filterPatterns = tempfilterPatterns;
			
		} catch (Exception bomb) {
			WMUtils.getLogger().error(new StringBuilder("Error in Service Filter:").append(bomb.getMessage()).toString());
		}

	}

	/**
	 * Method to return the "Config file location" where the "wmExtension.config" file exists
	 * @return the config directory, from the system property or else from WMUtils
	 */
	public static String getConfigFileLoc() {
		
		// The system property wins, and an empty value counts as unset and falls back to
		// WMUtils.getConfigFilePath().
		String fileLoc = System.getProperty("com.dorratra.wm.service.filter.fileloc");
		if(fileLoc == null || fileLoc.length() == 0){
			fileLoc=WMUtils.getConfigFilePath();
		}
		return fileLoc;
		
		
	}

	/**
	 * Loads filter functions that will apply to WebMethods services 
	 * @param configFile the wmExtension.config file
	 * @return the exclude filter expressions, or null if none were read
	 */
	public static String[] loadFiltersFromFile(File configFile) {
		// Stays null unless the exclude property holds non-blank text.
		String[] filterArr = null;
		if (configFile != null && configFile.exists()&& configFile.isFile()) {
			FileInputStream inStream = null;
			Properties props = null;
			String filter = null;
			
			try {
			
				inStream = new FileInputStream(configFile);
				props = new Properties();
				props.load(inStream);
				
			    filter = props.getProperty("com.dorratra.wm.service.filter.exclude");
			    WMUtils.getLogger().info(new StringBuilder("ServiceFilter::Got filter as:").append(filter).toString());
			    
			    if((filter != null) && (filter.equals(""))) 
			    	WMUtils.getLogger().debug("Could not find a valid filter property in wmExtension.config");
			    
			    // The split tolerates spaces around commas, so "a.*, b.*" gives the two
			    // expressions "a.*" and "b.*".
			    if((filter != null) && (!filter.equals("")) && (filter.trim().length()!=0))
			    	filterArr = filter.trim().split("\\s*,\\s*");
			    
			    // Include names are seeded as TRUE before exclude names are seeded as FALSE, so a
			    // name listed in both ends up excluded.
			    strDEFAULT_INCLUDE_SERVICES = props.getProperty("com.dorratra.wm.service.include", "wm.tn:receive,wm.tn.route:routeBizdoc,pub.prt.tn:handleBizDoc");
				setInterestingServices(strDEFAULT_INCLUDE_SERVICES, Boolean.TRUE);
			    
			    String strDEFAULT_EXCLUDE_SERVICES = props.getProperty("com.dorratra.wm.service.exclude");
			    // Only a missing property uses the built-in exclude list; an empty value reaches
			    // setInterestingServices as blank and seeds nothing.
			    if(strDEFAULT_EXCLUDE_SERVICES == null)
			    	strDEFAULT_EXCLUDE_SERVICES = "wm.tn.polling:localCheck,wm.tn.polling:remoteCheck,wm.server:connect,wm.server:disconnect,wm.server:ping,pub.event.stats:logToFile";
			    setInterestingServices(strDEFAULT_EXCLUDE_SERVICES, Boolean.FALSE);
			    WMUtils.getLogger().info(new StringBuilder("These services [").append(strDEFAULT_EXCLUDE_SERVICES).append("] are excluded by default").toString());
				
			}

			catch(IOException e){
				WMUtils.getLogger().error(new StringBuilder("Error in reading Service Filter config file:").append(e.getMessage()).toString());
		    }
			
			catch (Exception bomb) {
				WMUtils.getLogger().error(new StringBuilder("Error in Service Filter:").append(bomb.getMessage()).toString());
				bomb.printStackTrace();
			}finally {
				// Closing in finally releases the stream even when reading or parsing fails.
				if(inStream != null) {
					try {
						inStream.close();
					} catch(IOException e1) {
						//ignore
					}
				}
			}
		}
		else{
		    WMUtils.getLogger().error("No Config file exists at this location");
		}
		return filterArr;
	}

	/**
	 * Puts each comma-separated name into the cache with the given flag; tokens are not trimmed,
	 * so "a, b" stores " b" with its leading space, and later puts overwrite earlier ones.
	 */
	private static final void setInterestingServices(String serviceNames, Boolean enable) {
		if (serviceNames == null || serviceNames.trim().length() <= 0) {
			return;
		}
		StringTokenizer serviceTokens = new StringTokenizer(serviceNames, ",");

		while (serviceTokens.hasMoreTokens()) {
			cache.put(serviceTokens.nextToken(), enable);
		}
	}
	
	
	public static List getPatterns(String[] filters){
	    
		List tempPatterns = new ArrayList(filters.length);
		for (int i = 0; i < filters.length;i++ ) {
			String f = filters[i];
			f = f.trim();
			// Blank entries are skipped, and an invalid expression is logged and skipped, so one
			// bad entry does not drop the others.
			if (f.length() > 0) {
				try {
					Pattern p = Pattern.compile(f);
					tempPatterns.add(p);
				} catch(PatternSyntaxException e) {
					WMUtils.getLogger().warn(
							new StringBuilder("Invalid filter value \"").append(f)
									.append("\" found for property: \"").append("com.dorratra.wm.service.filter.exclude").append("\"").toString());
				}
			}
		}

		if(tempPatterns != null) {
			// Made unmodifiable because the list becomes state shared by every caller.
			tempPatterns	= Collections.unmodifiableList(tempPatterns);
		}
		return tempPatterns;
	}
	
	/**
	 * Checks whether a service name is interesting, i.e. not matched by any exclude filter
	 * @param serviceName the service name to check
	 * @param lstPatterns if not null, replaces the current filter patterns
	 * @return true if the service should be traced
	 */
	public static boolean isServiceInteresting(String serviceName, List lstPatterns) {
		// A non-null list replaces the shared patterns for all later callers, but cached answers
		// are kept, so names already seen keep their earlier result.
		if(lstPatterns != null)
			filterPatterns = lstPatterns;
		
		// With no patterns the answer is true without consulting the cache or checking the name.
		if (filterPatterns == null) {
			return true;
		}
		boolean temp = false;
		boolean isReqd = false;
		try {
			// The lock guards the cache; in access-order mode even get reorders entries, so reads
			// change it too.
			synchronized(ServiceFilter.class) {
				// A null or empty name leaves isReqd false.
				if (serviceName != null && serviceName.length() > 0) {
					Boolean valueFromCache = (Boolean) cache.get(serviceName);
					if (valueFromCache == null) {
						Iterator iter = filterPatterns.iterator();
						// Stops at the first match, and matches() needs the whole name: pattern
						// "pub\..*" excludes "pub.flow:debugLog", but pattern "flow" does not.
						while (!temp && iter.hasNext()) {
							Pattern p = (Pattern) iter.next();
							temp = p.matcher(serviceName).matches();
						}
						
						// Example: no pattern matches "x:y", so TRUE is cached and true returned,
						// and the next call for "x:y" skips the patterns.
						isReqd = !temp;
						if (isReqd) {
							cache.put(serviceName, Boolean.TRUE);
						} else {
							cache.put(serviceName, Boolean.FALSE);
						}
					} else {
						isReqd = valueFromCache.booleanValue();
					}
				}
			}
		} catch(Throwable bomb) {
			// Any failure is logged, and the method returns whatever isReqd held, false unless
			// already set.
			WMUtils.getLogger().error(
					new StringBuilder("Error in Service Filter:")
							.append(bomb.getMessage()).toString());
		}
		return isReqd;
	}

}
