package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that carries application names between processes. Incoming names are read under
 * kAppNameKey. Names set in this process are collected under kAppNameLocalKey and merged into the
 * outgoing kAppNameKey when optional parameters are prepared.
 */
public class AppMapApplicationCrossProcessHelper extends AppMapCrossProcessHelper {
	
    protected static final String kAppNameKey = "AppMapAppNames";
	protected static final String kAppNameLocalKey = "AppMapLocalAppNames";

	/**
	 * Created eagerly, so the merge callback is registered exactly once, when the class is
	 * initialized.
	 */
	private static final AppMapApplicationCrossProcessHelper kInstance = new AppMapApplicationCrossProcessHelper();

	
	private AppMapApplicationCrossProcessHelper() {
    	// The callback is registered from the private constructor, so every extra instance would
    	// register another callback.
    	SharedCrossProcessData.ICrossProcessDataCallBack callback = new SharedCrossProcessData.ICrossProcessDataCallBack() {
			public void prepareOptionalParameters(SharedCrossProcessData data) {
				AppMapApplicationCrossProcessHelper.this.mergeApplicationNameList(data);
			}
    	};
    	SharedCrossProcessData.addCrossProcessDataCallback(callback);

	}

	/**
	 * Singleton access. 
	 */
	public static AppMapApplicationCrossProcessHelper getInstance() {
		return kInstance;
	}

    @Override
    public List getCallingProcessOwners(SharedCrossProcessData cache) {
    	// One incoming name arrives as a string and several as a list, so the string form is
    	// checked first. Returns null when cache is null or neither form is present.
    	if (cache != null) {
    		String appName = (String) cache.getStringParamIn(kAppNameKey);
    		if (appName != null) {
    			List apps = new ArrayList(1);
    			AppDef app = AppDef.getInstance(appName);
    			apps.add(app);
    			return apps;
    		}
    		List  appNames = (List) cache.getListParamIn(kAppNameKey);
    		if (appNames != null) {
    			Iterator iterator = appNames.iterator();
    			List apps = new ArrayList(appNames.size());
    			while (iterator.hasNext()) {
    				apps.add(AppDef.getInstance((String) iterator.next()));
    			}
    			return apps;
    		}
    	}
    	return null;

    }

	@Override
	public void setCalledProcessOwner(SharedCrossProcessData cache, IAppMapOwner owner) {
		if (cache != null) {
			// A null owner, an owner without a name and a null instance all clear the local name
			// instead of setting it.
			if ((owner != null) && (owner.getName() != null) && (!owner.isNullInstance())) {
				cache.addParamOut(kAppNameLocalKey, owner.getName());
			} else {
				cache.removeParamOut(kAppNameLocalKey);
			}	// If not setting anything, we want to verify that there's nothing from what we called coming along either.
			cache.removeParamOut(kAppNameKey);
		}
	}

	@Override
	public void setCalledProcessOwners(SharedCrossProcessData cache, List owners) {
		if (cache != null) {
			if ((owners != null) && (!owners.isEmpty())) {
				// One owner is stored as a plain string and several as a list.
				// mergeApplicationNameList and the StringOnly methods read both shapes. Entries
				// that are not IAppMapOwner are used as they are.
				if (owners.size() == 1) {
					Object ownerObject = owners.get(0);
					if (ownerObject instanceof IAppMapOwner) {
						ownerObject = ((IAppMapOwner) ownerObject).getName();
					}
					cache.addParamOut(kAppNameLocalKey, ownerObject.toString());
				} else {
					ArrayList ownerNames = new ArrayList(owners.size());
					Iterator iterator = owners.iterator();
					while (iterator.hasNext()) {
						Object ownerObject = iterator.next();
						if (ownerObject instanceof IAppMapOwner) {
							ownerObject = ((IAppMapOwner) ownerObject).getName();
						}
						ownerNames.add(ownerObject);
					}
					cache.addParamOut(kAppNameLocalKey, ownerNames);
				}
			} else {
				cache.removeParamOut(kAppNameLocalKey);
			}	// If not setting anything, we want to verify that there's nothing from what we called coming along either.
			cache.removeParamOut(kAppNameKey);
		}

	}

    /**
     * Appends addedOwner to the local names and turns a single string into a list, e.g. "A" plus
     * "B" gives ["A","B"]. Duplicates are not checked, so adding "A" twice gives ["A","A"].
     */
    public void setCalledProcessOwnersStringOnly(SharedCrossProcessData cache, String addedOwner) {
    	if (cache != null) {
			Object ownerObject =  cache.getObjectParamOut(kAppNameLocalKey);
			String currentOwner =  ownerObject == null ? null : ownerObject instanceof String ? ownerObject.toString() : null;
			// A stored value that is neither a String nor an ArrayList counts as absent and is
			// overwritten by addedOwner.
			ArrayList currentOwners =  ownerObject == null ? null : ownerObject instanceof ArrayList ? (ArrayList) ownerObject : null;
			if (currentOwners != null) {
				// An existing list is changed in place and then stored again.
				currentOwners.add(addedOwner);
				cache.addParamOut(kAppNameLocalKey, currentOwners);
			} else if (currentOwner != null) {
				// string exists
				currentOwners = new ArrayList();
				currentOwners.add(currentOwner);
				currentOwners.add(addedOwner);
				cache.addParamOut(kAppNameLocalKey, currentOwners);
			} else {
				cache.addParamOut(kAppNameLocalKey, addedOwner);
			}
		
			// If not setting anything, we want to verify that there's nothing from what we called coming along either.
			cache.removeParamOut(kAppNameKey);
    	}	
    }

    /**
     * The callback is asked for a name only when no local name is set yet. It must be non-null
     * whenever cache is non-null.
     */
    public void setCalledProcessOwnersStringOnlyIfEmpty(SharedCrossProcessData cache, ICallbackOnLazyPushOwnerName callback) {
    	if (cache != null) {
			Object ownerObject =  cache.getObjectParamOut(kAppNameLocalKey);
			if (ownerObject != null) return;
			setCalledProcessOwnersStringOnly(cache,callback.getOwnerName());
    	}	
    }

    /**
     * Inverse of setCalledProcessOwnersStringOnly. A list left with one entry collapses back to a
     * string, and an empty list removes the key, e.g. ["A","B"] minus "B" leaves "A". A single
     * string is removed only if it equals removedOwner.
     */
    public void removeCalledProcessOwnersStringOnly(SharedCrossProcessData cache, String removedOwner) {
    	if (cache != null) {
			Object ownerObject =  cache.getObjectParamOut(kAppNameLocalKey);
			String currentOwner =  ownerObject == null ? null : ownerObject instanceof String ? ownerObject.toString() : null;
			ArrayList currentOwners =  ownerObject == null ? null : ownerObject instanceof ArrayList ? (ArrayList) ownerObject : null;
			if (currentOwners != null) {
				// ArrayList.remove(Object) drops only the first matching entry.
				currentOwners.remove(removedOwner);
				if (currentOwners.size() == 0) {
					cache.removeParamOut(kAppNameLocalKey);
				} else if (currentOwners.size() == 1) {
					cache.addParamOut(kAppNameLocalKey, (String) currentOwners.get(0));
				} else {
					cache.addParamOut(kAppNameLocalKey, currentOwners);
				}
			} else if (currentOwner != null) {
				// string exists
				if (currentOwner.equals(removedOwner)) {
					// same.... clean up all!
					cache.removeParamOut(kAppNameLocalKey);
				}
			}
		
			// If not setting anything, we want to verify that there's nothing from what we called coming along either.
			cache.removeParamOut(kAppNameKey);
    	}	
    }

    
    /**
     * Merges the incoming application names and the locally set ones into the outgoing names,
     * unless outgoing names are already set, and then drops the local names.
     */
    private void mergeApplicationNameList(SharedCrossProcessData data) {
		// 1) determine incoming name & count
    	String appIn = data.getStringParamIn(kAppNameKey);
    	List appsIn = data.getListParamIn(kAppNameKey);

    	// 2) determine local name & count
    	String appLocal = data.getStringParamOut(kAppNameLocalKey);
    	List appsLocal = (List) data.getListParamOut(kAppNameLocalKey);

    	// outgoing names already set: leave everything as it is
    	String appOut = data.getStringParamOut(kAppNameKey);
    	List appsOut = (List) data.getListParamOut(kAppNameKey);
    	// When outgoing names are already set, the local names are also left in place, because
    	// this returns before they are removed.
    	if (appOut != null || appsOut != null) return;
    	// Counts the names to pass on, e.g. an incoming list of 2 plus a local string gives len 3.
    	// That produces a 3-entry list with the incoming names first.
    	int len = 0;	// number of names to pass on
    	if (appIn != null) {
    		len++;
    		appOut = appIn;
    	} else if (appsIn != null) {
    		len += appsIn.size();
    	}

    	if (appLocal != null) {
    		len++;
    		// A local string overrides the incoming one here. appOut is only used when len is 1,
    		// where at most one of the two is a string.
    		appOut = appLocal;
    	} else if (appsLocal != null) {
    		len += appsLocal.size();
    	}
    	
    	// There is nothing to pass on, so no outgoing key is written.
    	if (len == 0) {
    		data.removeParamOut(kAppNameLocalKey); // always remove so we don't pass it down!
    		return;
    	}
    	// A single name is sent as a string, not a one-element list, matching the single-name form
    	// read by getCallingProcessOwners.
    	if (len == 1) {
    		if (appOut != null) {
    			data.addParamOut(kAppNameKey, appOut);
    		} else if (appsIn != null && appsIn.size() == 1) {
    			data.addParamOut(kAppNameKey, (String) appsIn.get(0));
    		} else if (appsLocal != null && appsLocal.size() == 1) {
    			data.addParamOut(kAppNameKey, (String) appsLocal.get(0));
    		}
    	} else {
    		appsOut = new ArrayList(len);
    		if (appIn != null) {
    			appsOut.add(appIn);
    		} else if (appsIn != null) {
    			appsOut.addAll(appsIn);
    		}
    		
    		if (appLocal != null) {
    			appsOut.add(appLocal);
    		} else if (appsLocal != null) {
    			appsOut.addAll(appsLocal);
    		}
    		data.addParamOut(kAppNameKey,(ArrayList) appsOut);
    	}

    	data.removeParamOut(kAppNameLocalKey); // always remove so we don't pass it down!

    }

	
}
