/* Plain stand-in of the APM agent's API (not its code): how a blame stack takes snapshots. */
package com.dorratra.introscope.stat.blame;

public class BlameStackSnapshotPolicy {
}
