package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Serializable;

/**
 * Base of the "no info" markers of AbstractAppMapElement. A marker travels serialized, and the
 * reading side swaps the copy for its shared instance (INoInfo.getNoInfoInstance).
 */
public abstract class ANoInfo implements Serializable
{
    private static final long serialVersionUID = 1L;
}
