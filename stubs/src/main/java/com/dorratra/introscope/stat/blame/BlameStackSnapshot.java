/* Plain stand-in of the APM agent's API (not its code): a copy of a blame stack. */
package com.dorratra.introscope.stat.blame;

public class BlameStackSnapshot {

    public static final BlameStackSnapshot kEmptyBlameStackSnapshot = new BlameStackSnapshot();
}
