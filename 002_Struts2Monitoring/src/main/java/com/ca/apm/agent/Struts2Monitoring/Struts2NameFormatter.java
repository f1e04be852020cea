package com.ca.apm.agent.Struts2Monitoring;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fills {appName} and {action} in metric names. Each application gets at most the clamp value of
 * distinct action names, and any further new action is reported as Default.
 */
public class Struts2NameFormatter implements INameFormatter {
	
	private static IAgent fAgent;
    private static IModuleFeedbackChannel fModuleFeedback;
    private static final Module kModule = new Module("Struts2Monitoring");
	

	//Define PBD instrumention place holders
    public static final String kAppNamePlaceHolder = "{appName}";
	public static final String kAppNameDefault = "Struts2 Application";
	public static final String kActionNamePlaceHolder = "{action}";
	public static final String kActionDefaultName = "Default";
	
	
	//Map to hold the applications along with their respective actions
	public static ConcurrentHashMap<String, HashSet<String>> appToActionMap = new ConcurrentHashMap<String, HashSet<String>>();
	private static final Object monitor = new Object();

	public Struts2NameFormatter(IAgent agent) {
		fAgent = agent;
		fModuleFeedback = fAgent.IAgent_getModuleFeedback();
		Struts2ActionClampConfiguration.init(agent);
	}

	@Override
	public String INameFormatter_format(String name, InvocationData data) {
		
		String actionName;
		
		if (name == null) {
			fModuleFeedback.error("Invalid pbd syntax for metric expression of Struts2");
			return "UNKNOWN";
		}
		
		//Get the application name from the invocation data and place in actual metric name
		String appName = getAppNameFromInocationData(data); 
		// This must run first, because buildActionNameWithClampValidation reads the application's
		// set from the map without checking that it exists.
		initializeAppActionClampSet(appName);
		name = name.replace(kAppNamePlaceHolder, appName);

		//Get the action name from the invocation data and place in actual metric name
		actionName = getActionNameFromInvocationData(data);
		actionName = buildActionNameWithClampValidation(appName, actionName, data);
		name = name.replace(kActionNamePlaceHolder, actionName);

		return name;
	}
	
	
	

	/**
	 * Gets the application name from the front boundary and takes
	 * the substring between Apps| and the next |(pipe), e.g. Apps|RootWebApp|
	 * @param data
	 */
	public String getAppNameFromInocationData(InvocationData data) {
		String appName = kAppNameDefault;
		if (data.hasFrontBoundary()) {
			String frontend = data.getFrontBoundary();
			if (frontend != null) {
				if (frontend.contains("Apps"))  //about the Apps|RootWebApp
				{
					// For example, "Apps|PetclinicWeb|URLs" splits into "" and
					// "PetclinicWeb|URLs", and the text up to the next pipe gives "PetclinicWeb".
					String[] frontendParts = frontend.split("Apps\\|", -1); //In case, if something like this comes -  Apps|PetclinicWeb or Apps|| 
					if (frontendParts.length > 1) {
						appName = frontendParts[1].split("\\|", -1)[0];
					}
				}
					
			}
		}		
		//store the app name for use in metric name. 
		data.put(kAppNamePlaceHolder, appName);
		return appName;
	}
	
	

	/**
	 * Get the action name from the last invocation parameter
	 * @param data
	 */
	public String getActionNameFromInvocationData(InvocationData data) {
		
		String serviceActionNameStr = "Action Name";
		Method serviceActionMethod;
		String kGetServiceNameMethod = "getName";
		Object serviceActionName;
		Object serviceAction = null;
		int parameterPosition = 2;

		// The action object is taken from the last parameter and its name is read through a
		// reflective no-argument getName, so no Struts2 class is referenced here.
		if (data.getInvocationParameterCount() >= 3) {

			try {
				parameterPosition = data.getInvocationParameterCount() - 1;
				serviceAction = data.getInvocationParameterAsObject(parameterPosition);
				serviceActionMethod = serviceAction.getClass().getMethod(kGetServiceNameMethod, new Class[] {});
				serviceActionName = serviceActionMethod.invoke(serviceAction, new Object[] {});
				// A null or non-String result keeps the fallback name "Action Name".
				if (serviceActionName == null || !(serviceActionName instanceof String)) {
					fModuleFeedback.warn("No Struts2 action name available.");
				} else {
					serviceActionNameStr = serviceActionName.toString();
				}
			} catch (SecurityException sec) {
				fModuleFeedback.error("Cannot retrieve Struts2 Action name " + sec.getMessage());
				if (fModuleFeedback.isDebugEnabled(kModule)) {
					fModuleFeedback.debug(kModule, "Cannot retrieve Struts2 Action name ", sec);
				}
			} catch (NoSuchMethodException nsme) {
				fModuleFeedback.error("Cannot retrieve Struts2 Action name " + nsme.getMessage());
				if (fModuleFeedback.isDebugEnabled(kModule)) {
					fModuleFeedback.debug(kModule, "Cannot retrieve Struts2 Action name ", nsme);
				}
			} catch (IllegalArgumentException ill) {
				fModuleFeedback.error("Cannot retrieve Struts2 Action name " + ill.getMessage());
				if (fModuleFeedback.isDebugEnabled(kModule)) {
					fModuleFeedback.debug(kModule, "Cannot retrieve Struts2 Action name ", ill);
				}
			} catch (IllegalAccessException illa) {
				fModuleFeedback.error("Cannot retrieve Struts2 Action name " + illa.getMessage());
				if (fModuleFeedback.isDebugEnabled(kModule)) {
					fModuleFeedback.debug(kModule, "Cannot retrieve Struts2 Action name ", illa);
				}
			} catch (InvocationTargetException invit) {
				fModuleFeedback.error("Cannot retrieve Struts2 Action name " + invit.getMessage());
				if (fModuleFeedback.isDebugEnabled(kModule)) {
					fModuleFeedback.debug(kModule, "Cannot retrieve Struts2 Action name ", invit);
				}
			}

			// Any reflection failure above also returns "Action Name". Only a call with fewer than
			// three parameters returns "UNKNOWN".
			return serviceActionNameStr;

		} else {
			fModuleFeedback.error("Check the instrumented method in struts.pbd  (Should be serviceAction() of Dispatcher class)");
			return "UNKNOWN";
		}
	}
	

	public void initializeAppActionClampSet(String appName) {
		appToActionMap.putIfAbsent(appName, new HashSet<String>());
	}
	
	/**
	 * Validate the action clamp.
	 * Check if the current Action exists in the metric HashSet of the application. 
	 * If not, check if the maximum number of action metrics has not been reached.
	 * If metrics can be created, add the action to the metric set of the current app, 
	 * and return the action's name as the metric name.
	 * If metrics cannot be created, return the default metric name for actions.
	 */
	public String buildActionNameWithClampValidation(String appName, String actionName, InvocationData data) {

		boolean normalized = false;
		
		//Check if action already exists in the metrics
		HashSet<String> actionsForApp = appToActionMap.get(appName); 
		
		// This class never changes a set after putting it in the map. Writers copy, add and
		// replace while holding monitor, so this read without the lock sees a complete set.
		if(!actionsForApp.contains(actionName)){	
			synchronized (monitor) {
				actionsForApp = appToActionMap.get(appName);
				int actionsCount = actionsForApp.size();
				int clampValue = Struts2ActionClampConfiguration.getClampValue();
				if (actionsCount < clampValue && !actionsForApp.contains(actionName)) { 
					// Copy the set, add new Action, and replace. Enables lock-free read access. 
					HashSet<String> actionsForAppCopy = new HashSet<String>(actionsForApp);
					actionsForAppCopy.add(actionName);
					
					//if max Struts2 actions have been met, log a warning
					if ((actionsCount + 1) == clampValue) {
						fModuleFeedback.warn("Absolute Struts2 Actions metric clamp of "+clampValue+" reached, no more metrics for new Actions of "+appName+" can be created. All actions will be reported as Default. If you wish to increase the clamp value, change the property -"+Struts2ActionClampConfiguration.kStruts2ActionClampHotPropertyKey);
					}

					//Replace the app's action set with the updated copy
					appToActionMap.put(appName, actionsForAppCopy);
				} else if (!actionsForApp.contains(actionName)) {
					normalized = true;
				}
			}
		}
		
		if (normalized) {
			// Marks invocations whose action was reported as Default because the clamp was full.
			data.put("Action Name Normalization", String.valueOf(true));
		}		
		// The real action name is stored even when the metric name uses Default.
		data.put(kActionNamePlaceHolder, actionName);
		
		return (normalized ? kActionDefaultName : actionName);
	}
}
