/* Plain stand-in of the APM agent's API (not the agent's code): the agent's release and build. */
package com.dorratra.introscope.install;

import com.dorratra.util.text.IStringLocalizer;

public class IntroscopeVersion {

    /** Keys of the localized texts that hold the release and the build. */
    public static final String kReleaseKey = "Agent.Release";
    public static final String kBuildKey = "Agent.Build";

    private final IStringLocalizer fLocalizer;

    public IntroscopeVersion(IStringLocalizer localizer) {
        fLocalizer = localizer;
    }

    /** For example "Release 10.7.0 (Build 990014)", from the localized release and build texts. */
    public String IVersion_getReleaseAndBuildString(IStringLocalizer localizer) {
        return "Release " + localizer.IStringLocalizer_getLocalizedString(kReleaseKey)
                + " (Build " + fLocalizer.IStringLocalizer_getLocalizedString(kBuildKey) + ")";
    }
}
