/*
 * Plain stand-in of the APM agent's API (not its code): the agent's plug-ins by type. The stand-in's
 * plug-ins of type "service synch" are the agent services it started.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.util.extension.IPlugin;

import java.util.ArrayList;
import java.util.List;

public class ExtensionAdministrator {

    private final List<String> fServiceClasses = new ArrayList<String>();

    public synchronized void addService(String className) {
        fServiceClasses.add(className);
    }

    public synchronized IPlugin[] getAgentPluginsByType(String type) {
        List<IPlugin> plugins = new ArrayList<IPlugin>();
        if ("service synch".equals(type)) {
            for (final String className : fServiceClasses) {
                plugins.add(new IPlugin() {
                    public String IPlugin_getEntryPointClassName() {
                        return className;
                    }
                });
            }
        }
        return plugins.toArray(new IPlugin[plugins.size()]);
    }
}
