/* Plain stand-in of the APM agent's API (not the agent's code): a log level. */
package com.dorratra.util.feedback;

public class SeverityLevel {

    public static final SeverityLevel ERROR = new SeverityLevel("ERROR", 5);
    public static final SeverityLevel WARN = new SeverityLevel("WARN", 4);
    public static final SeverityLevel INFO = new SeverityLevel("INFO", 3);
    public static final SeverityLevel VERBOSE = new SeverityLevel("VERBOSE", 2);
    public static final SeverityLevel DEBUG = new SeverityLevel("DEBUG", 1);
    public static final SeverityLevel TRACE = new SeverityLevel("TRACE", 0);

    private static final SeverityLevel[] kLevels = {ERROR, WARN, INFO, VERBOSE, DEBUG, TRACE};

    private final String fName;
    private final int fRank;

    private SeverityLevel(String name, int rank) {
        fName = name;
        fRank = rank;
    }

    /** The level of that name (ERROR, WARN, INFO, VERBOSE, DEBUG or TRACE), or null. */
    public static SeverityLevel valueOf(String name) {
        for (SeverityLevel level : kLevels) {
            if (level.fName.equals(name)) {
                return level;
            }
        }
        return null;
    }

    /** True when a line of this level is logged under the given threshold. */
    public boolean isAtLeast(SeverityLevel threshold) {
        return fRank >= threshold.fRank;
    }

    public String toString() {
        return fName;
    }
}
