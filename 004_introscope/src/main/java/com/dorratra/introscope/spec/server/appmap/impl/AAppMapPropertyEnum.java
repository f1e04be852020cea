package com.dorratra.introscope.spec.server.appmap.impl;

import java.io.Serializable;

/**
 * Base of the app map's named constants (property keys, vertex types and levels, owner types,
 * permissions). The constants travel serialized as map keys and values, so two of the same class and
 * name are equal, whatever instance a round trip gives.
 */
public class AAppMapPropertyEnum implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String fName;

    public AAppMapPropertyEnum()
    {
    }

    protected AAppMapPropertyEnum(String name)
    {
        fName = name;
    }

    public String name()
    {
        return fName;
    }

    public String toString()
    {
        return fName;
    }

    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass()
                && (fName == null ? ((AAppMapPropertyEnum) other).fName == null : fName.equals(((AAppMapPropertyEnum) other).fName));
    }

    public int hashCode()
    {
        return fName == null ? 0 : fName.hashCode();
    }
}
