package com.dorratra.powerpack.webservices;

/**
 * Constants of the web-services extension.
 */
public interface KConstants {

    /**
     * Characters not allowed in metric names; WSMUtils.formatToBeResourceSafe replaces each with '_'.
     */
    char[] kIllegalResourceChars = { ':' };
}
