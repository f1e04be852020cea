/* Plain stand-in of the APM agent's API (not the agent's code): a resource read from a file. */
package com.dorratra.util.resource;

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
}
