/* Plain stand-in of the APM agent's API (not the agent's code): a file or URL the agent reads. */
package com.dorratra.util.resource;

import java.net.URL;

public interface IResource {

    boolean IResource_isFileResource();

    String IResource_getLocation();

    URL IResource_getURL();
}
