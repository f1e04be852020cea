/* Plain stand-in of the APM agent's API (not the agent's code): a resource read from a file. */
package com.dorratra.util.resource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileBasedResource implements IResource {

    private final String fPath;

    public FileBasedResource(String path) {
        fPath = path;
    }

    public boolean IResource_isFileResource() {
        return true;
    }

    public String IResource_getLocation() {
        return fPath;
    }

    public URL IResource_getURL() {
        try {
            return new File(fPath).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(fPath, e);
        }
    }
}
