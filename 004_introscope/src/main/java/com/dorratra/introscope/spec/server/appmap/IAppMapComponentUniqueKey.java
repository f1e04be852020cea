package com.dorratra.introscope.spec.server.appmap;

/**
 * A "key" used by the App Map to differentiate between two instances of a Vertex or Edge
 * 
 * Each App Map element has a key, and these keys must support the functionality of a Map Key (i.e. equals and hashcode)
 *
 * 
 */
public interface IAppMapComponentUniqueKey
{
}
