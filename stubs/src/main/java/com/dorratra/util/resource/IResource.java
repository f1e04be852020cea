/* Plain stand-in of the APM agent's API (not the agent's code): where a configuration comes from. */
package com.dorratra.util.resource;

public interface IResource {

    boolean IResource_isFileResource();

    String IResource_getLocation();

    java.net.URL IResource_getURL();
}
