package com.dorratra.introscope.spec.server.appmap;

/**
 * Defines the AppMap property interface. An AppMap property cannot be serialized (i.e this is not Externalizable)
 * Instead, you always have define the serialization behavior within class is it belongs to
 * 
 * Since there are no reflective methods defined that have knowledge of this interface (like toString), then there
 * are no parameters to define
 *
 * 
 */
public interface IAppMapProperty
{
}
