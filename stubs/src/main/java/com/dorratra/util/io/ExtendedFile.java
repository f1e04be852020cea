/* Plain stand-in of the APM agent's API (not the agent's code): a file path. */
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

    /** The canonical path, or the absolute one when it cannot be resolved. */
    public String safeGetCanonicalPath() {
        try {
            return getCanonicalPath();
        } catch (IOException e) {
            return getAbsolutePath();
        }
    }

    public static boolean isAbsolutePath(String path) {
        return path != null && new File(path).isAbsolute();
    }
}
