/* Plain stand-in of the APM agent's API (not the agent's code): a file with a canonical path that does not throw. */
package com.dorratra.util.io;

import java.io.File;
import java.io.IOException;

public class ExtendedFile extends File {

    public ExtendedFile(String path) {
        super(path);
    }

    public ExtendedFile(ExtendedFile parent, String child) {
        super(parent, child);
    }

    /** The canonical path, or the absolute path when the canonical one cannot be had. */
    public String safeGetCanonicalPath() {
        try {
            return getCanonicalPath();
        } catch (IOException e) {
            return getAbsolutePath();
        }
    }
}
