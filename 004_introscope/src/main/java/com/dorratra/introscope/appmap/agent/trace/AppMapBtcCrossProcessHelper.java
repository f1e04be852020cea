package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the BTC name and id between processes. There is no local key: values are written
 * straight to the outgoing parameters, and the merge copies incoming ones forward, overwriting
 * local values.
 */
public class AppMapBtcCrossProcessHelper extends AppMapCrossProcessHelper {
	
    protected static final String kBtcNameKey = "AppMapBtcName";
	protected static final String kBtcIdKey = "AppMapBtcId";

	private static final AppMapBtcCrossProcessHelper kInstance = new AppMapBtcCrossProcessHelper();
	
	
	private AppMapBtcCrossProcessHelper() {
    	SharedCrossProcessData.ICrossProcessDataCallBack callback = new SharedCrossProcessData.ICrossProcessDataCallBack() {
			public void prepareOptionalParameters(SharedCrossProcessData data) {
				AppMapBtcCrossProcessHelper.this.mergeBtcNameList(data);
			}
    	};
    	SharedCrossProcessData.addCrossProcessDataCallback(callback);
	}

	/**
	 * Singleton access. 
	 */
	public static AppMapBtcCrossProcessHelper getInstance() {
		return kInstance;
	}

	/**
     * Looks into the incoming name and id of the encompassing BTC and looks up
     * the appropriate BizDef 
     * @return a list holding the BizDef instance for the incoming BTC
     * or <code>null</code> (if no BTC name or id came in)
     */
    @Override
    public List getCallingProcessOwners(SharedCrossProcessData cache) {
    	// Both the name and the id must have come in; if either is missing, null is returned.
    	if (cache != null) {
    		String bizName =  (String) cache.getStringParamIn(kBtcNameKey);
    		if (bizName == null) {
    			return null;
    		}
    		String bizId =  (String) cache.getStringParamIn(kBtcIdKey);
			if (bizId == null) {
	    			return null;
	    	}
    		// An id that does not parse is logged and 0 is used, so a BizDef is still looked up,
    		// with id 0.
    		long longBizId = 0;
    		try{
    			longBizId = Long.parseLong(bizId);
    		} catch (NumberFormatException e) {
    			try {
    				// Failures while warning are swallowed, so a bad id never stops the lookup.
    				AgentShim.getAgent().IAgent_getModuleFeedback().warn("Error when parsing incoming id for business process " + bizId );
    			} catch (Exception ex) {
    				// too bad!
    			}
    		}
    		List result = new ArrayList(1);
    		result.add(BizDef.getInstance(bizName, longBizId));
    		return result; 
    	}
    	return null;
    }

	@Override
	public void setCalledProcessOwner(SharedCrossProcessData cache, IAppMapOwner owner) {
		if (cache != null) {
			// Delayed owners are not sent either; their keys are removed like those of null
			// owners.
			if ((owner != null) && (owner.getName() != null) && (!owner.isNullInstance()) && (!owner.isDelayedInstance())) {
				cache.addParamOut(kBtcNameKey, owner.getName());
				// The id is sent as a decimal string, which getCallingProcessOwners parses back
				// with Long.parseLong.
				cache.addParamOut(kBtcIdKey, owner.getId() + "");
			} else {
				cache.removeParamOut(kBtcNameKey);
				cache.removeParamOut(kBtcIdKey);
			}	// If not setting anything, we want to verify that there's nothing from what we called coming along either.
		}
	}

	@Override
	public void setCalledProcessOwners(SharedCrossProcessData cache, List owners) {
		if (cache != null) {
			if ((owners != null) && (!owners.isEmpty())) {
				// Owner List ok... sorted with the most parent first.
				IAppMapOwner owner = (IAppMapOwner) owners.get(0);
				if ((owner != null) && (!owner.isNullInstance()) && (!owner.isDelayedInstance())) {
					cache.addParamOut(kBtcNameKey, owner.getName());
					cache.addParamOut(kBtcIdKey, owner.getId() + "");
				} else {
					cache.removeParamOut(kBtcNameKey);
					cache.removeParamOut(kBtcIdKey);
				}
				
			} else {
				cache.removeParamOut(kBtcNameKey);
				cache.removeParamOut(kBtcIdKey);
			}	// If not setting anything, we want to verify that there's nothing from what we called coming along either.

		}

	}

	/**
	 * Passes the incoming BTC name and id on to the outgoing parameters for chaining to the next process.
	 */
	private void mergeBtcNameList(SharedCrossProcessData data) {
    	// Null or empty incoming values are not copied, so any outgoing value set locally
    	// survives.
    	String btcName = data.getStringParamIn(kBtcNameKey);
    	if ((btcName !=null) && (btcName.length() > 0)) { 
    		data.addParamOut(kBtcNameKey,btcName);
    	}
    	String btcId = data.getStringParamIn(kBtcIdKey);
    	if ((btcId != null) && (btcId.length() > 0)) {
    		data.addParamOut(kBtcIdKey, btcId);
    	}
	}



}
