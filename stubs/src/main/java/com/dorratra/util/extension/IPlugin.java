/* Plain stand-in of the APM agent's API (not its code): an agent plug-in. */
package com.dorratra.util.extension;

public interface IPlugin {

    String IPlugin_getEntryPointClassName();
}
