package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapEdge;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IAppMapProperty;
import com.dorratra.introscope.spec.server.appmap.IAppMapVertex;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Basic information of a generic appmap element.
 * Every element has a set of properties, both native and user defined
 * 
 */
public class AbstractAppMapElement implements Externalizable, Cloneable
{
    /**
     * Markers implement this so readExternal can swap a deserialized copy for the one shared
     * instance, which keeps identity (==) comparisons against the NOINFO_ constants working.
     */
    public static interface INoInfo
    {
        public Object getNoInfoInstance();
    }

    /** Global marker for "no info" Dates */
    public static final class NoInfoDate extends AAppMapDate implements INoInfo
    {
        /**
         * Public no-argument constructor. A copy built this way is replaced with kInstance when it
         * appears as a property value in readExternal.
         */
        public NoInfoDate()
        {
        }

        /** Create or get a filler date element. Will also be deserialized into this */
        private final static NoInfoDate kInstance = new NoInfoDate(0);

        /**
         * Used only to build kInstance, with a time value of 0.
         */
        private NoInfoDate(long timeInMillis)
        {
            super(timeInMillis);
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO DATE";
        }

        /** Returns the unique instance for no info date */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoDate getInstance()
        {
            return kInstance;
        }
    }

    /**
     * Shared "no info" date. Properties holding it still satisfy the AAppMapDate casts in the date
     * getters.
     */
    public static final AAppMapDate NOINFO_DATE = NoInfoDate.getInstance();

    /** Global marker for "no info" Strings */
    public static final String NOINFO_STRING = "NO INFO STRING";

    /** Global marker for "no info" edge types. Is immutable and is unique */
    public static final class NoInfoAppMapEdgeOwnerType extends ANoInfo implements IAppMapEdge.IAppMapEdgeOwnerType, INoInfo
    {
        /** Create or get a filler edge type. Will also be deserialized into this */
        private final static NoInfoAppMapEdgeOwnerType kInstance = new NoInfoAppMapEdgeOwnerType();

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO EDGE OWNER TYPE";
        }

        /** Returns the unique instance for no info owner type */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoAppMapEdgeOwnerType getInstance()
        {
            return kInstance;
        }
    }
    
    public static final IAppMapEdge.IAppMapEdgeOwnerType NOINFO_EDGE_OWNER_TYPE = NoInfoAppMapEdgeOwnerType.getInstance();
    
    public static final class NoInfoAppMapOwner extends ANoInfo implements IAppMapOwner, INoInfo
    {
        /** Create or get a filler owner. Will also be deserialized into this */
        private final static NoInfoAppMapOwner kInstance = new NoInfoAppMapOwner();

        /** Returns the unique instance for no info owner type */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoAppMapOwner getInstance()
        {
            return kInstance;
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO OWNER TYPE";
        }

        public long getId()
        {
            // The "no info" owner always reports id 0.
            return 0;
        }

        public String getName()
        {
            return toString();
        }

        public boolean isNullInstance()
        {
            // Always true, so callers can tell this owner apart from a real one without an
            // identity check.
            return true;
        }

        public boolean isDelayedInstance()
        {
            return false;
        }
    }
    
    /** Global marker for "no info" edge owners. Is immutable and is unique */
    public static final IAppMapOwner NOINFO_EDGE_OWNER = NoInfoAppMapOwner.getInstance();

    /** Global marker for "no info" vertex types. Is immutable and is unique */
    public static final class NoInfoAppMapVertexType extends ANoInfo implements IAppMapVertex.IAppMapVertexType, INoInfo
    {
        /** Create or get a filler vertex type. Will also be deserialized into this */
        private final static NoInfoAppMapVertexType kInstance = new NoInfoAppMapVertexType();

        /** Returns the unique instance for no info vertex type */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoAppMapVertexType getInstance()
        {
            return kInstance;
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO VERTEX TYPE";
        }
    }

    public static final IAppMapVertex.IAppMapVertexType NOINFO_VERTEX_TYPE = NoInfoAppMapVertexType.getInstance();

    /** Global marker for "no info" vertex levels. Is immutable and is unique */
    public static final class NoInfoAppMapVertexHierarchyLevel extends ANoInfo implements IAppMapVertex.IAppMapVertexHierarchyLevel, INoInfo
    {
        /**
         * Get or create a default vertex hierarchy level for no info. Will work
         * for de-serialization
         */
        private final static NoInfoAppMapVertexHierarchyLevel kInstance = new NoInfoAppMapVertexHierarchyLevel();

        /** Returns the unique instance for no info vertex hierarchy level */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoAppMapVertexHierarchyLevel getInstance()
        {
            return kInstance;
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO HIERARCHY LEVEL";
        }

        /** Default level can never have subordinate levels */
        public boolean isParentOf(IAppMapVertex.IAppMapVertexHierarchyLevel candidateChild)
        {
            return false;
        }
    }

    public static final IAppMapVertex.IAppMapVertexHierarchyLevel NOINFO_VERTEX_HIERARCHY_LEVEL = NoInfoAppMapVertexHierarchyLevel
            .getInstance();

    /** Global marker for "no info" vertex abstraction levels. Is immutable and is unique */
    public static final class NoInfoAppMapVertexAbstractionLevel extends ANoInfo implements IAppMapVertex.IAppMapVertexAbstractionLevel, INoInfo
    {
        /**
         * Get or create a default vertex abstraction level for no info. Will
         * work for de-serialization
         */
        private final static NoInfoAppMapVertexAbstractionLevel kInstance = new NoInfoAppMapVertexAbstractionLevel();

        /** Returns the unique instance for no info vertex abstraction level */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoAppMapVertexAbstractionLevel getInstance()
        {
            return kInstance;
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO ABSTRACTION LEVEL";
        }
    }

    public static final IAppMapVertex.IAppMapVertexAbstractionLevel NOINFO_VERTEX_ABSTRACTION_LEVEL =
        NoInfoAppMapVertexAbstractionLevel.getInstance();

    /**
     * Set that is returned for no-info set.
     */
    public static final class NoInfoMetrics extends HashSet<IMetricPath> implements INoInfo
    {
        private final static NoInfoMetrics kInstance = new NoInfoMetrics();

        /** Returns the unique instance for no info metrics */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }
        
        public static NoInfoMetrics getInstance()
        {
            return kInstance;
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO METRICS";
        }
    }

    public static final Set<IMetricPath> NOINFO_METRICS = NoInfoMetrics.getInstance();

    public final static class NoInfoAppMapVertex extends AAppMapVertex implements INoInfo
    {
        public NoInfoAppMapVertex()
        {
            // Every instance shares the NOINFO_METRICS set rather than holding its own.
            fMetrics = NOINFO_METRICS;
        }

        private final static NoInfoAppMapVertex kInstance = new NoInfoAppMapVertex();

        /** Returns the unique instance for no info vertex */
        public Object getNoInfoInstance()
        {
            return kInstance;
        }

        public static NoInfoAppMapVertex getInstance()
        {
            return kInstance;
        }

        /** Returns the "no info" string */
        public String toString()
        {
            return "NO INFO VERTEX";
        }
    }

    public static final IAppMapVertex NOINFO_VERTEX = NoInfoAppMapVertex.getInstance();

    /**
     * Implements a set of properties common to all AppMap elements
     */
    public static class CommonAppMapProperties extends AAppMapPropertyEnum implements IAppMapProperty
    {
        public CommonAppMapProperties()
        {
        };

        /**
         * Used only for the named property constants below. The argument is the property name,
         * such as "Label".
         */
        private CommonAppMapProperties(String delegate)
        {
            super(delegate);
        }

        /**
         * Property that holds the Label (typically the name) of the AppMapElement
         */
        public static IAppMapProperty Label = new CommonAppMapProperties("Label");

        /**
         * Property that holds the Creation date of the AppMapElement
         */
        public static IAppMapProperty CreationDate = new CommonAppMapProperties("CreationDate");

        /**
         * Property that holds the Last Update date of the AppMapElement
         */
        public static IAppMapProperty UpdateDate = new CommonAppMapProperties("UpdateDate");

        /**
         * Property that holds the Last Reported date of the AppMapElement
         */
        public static IAppMapProperty LastReportedDate = new CommonAppMapProperties("LastReportedDate");
    }

    /**
     * The properties of an AppMapElement
     */
    private Map<IAppMapProperty, Object> fProperties = new HashMap<IAppMapProperty, Object>();

    /**
     * The user-defined properties of an AppMapElement
     */
    private Map<String, String> fUserProperties = new HashMap<String, String>();
    
    /**
     * @return The creation date of this AppElement
     */
    public Date getCreationDate()
    {
        // Precondition: CreationDate must be set to an AAppMapDate, NOINFO_DATE included. If it is
        // absent this throws NullPointerException; if it holds another type it throws
        // ClassCastException.
        return ((AAppMapDate) getProperties().get(CommonAppMapProperties.CreationDate)).getDateObject();
    }

    /**
     * @return All of the properties of this AppElement
     */
    public Map<IAppMapProperty, Object> getProperties()
    {
        // Returns the live map, not a copy. Changes made through it change this element.
        return fProperties;
    }
    
    /**
     * @return All of the user-defined properties of this AppElement
     */
    public Map<String, String> getUserDefinedProperties()
    {
        return fUserProperties;
    }

    /**
     * Set all of the properties at once.
     * 
     * @param newProperties
     *            The properties of this..
     */
    protected final void setProperties(Map<IAppMapProperty, Object> newProperties)
    {
        // Stores the caller's map by reference. Later changes the caller makes to it show up in
        // this element.
        fProperties = newProperties;
    }

    /**
     * @return The last update date of this AppElement
     */
    public Date getUpdateDate()
    {
        // Same precondition as getCreationDate, here for UpdateDate.
        return ((AAppMapDate) getProperties().get(CommonAppMapProperties.UpdateDate)).getDateObject();
    }

    /**
     * @return The last reported date of this AppElement
     */
    public Date getLastReportedDate()
    {
        // Same precondition as getCreationDate, here for LastReportedDate.
        return ((AAppMapDate) getProperties().get(CommonAppMapProperties.LastReportedDate)).getDateObject();
    }

    /**
     * @return The label of this AppElement
     */
    public String getLabel()
    {
        // Returns null when no Label is set. Throws ClassCastException if the value is not a
        // String.
        return (String) getProperties().get(CommonAppMapProperties.Label);
    }

    /**
     * Read the base properties from external
     * 
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // read the general properties
        fProperties = (Map<IAppMapProperty, Object>)in.readObject();
        // Replace deserialized no-info markers with their unique instances
        Iterator<Map.Entry<IAppMapProperty, Object>> setIt = fProperties.entrySet().iterator();
        // Entries are rewritten in place with setValue, so the map keeps its keys and size.
        // readExternal reads the properties first and the user map second, the same order
        // writeExternal writes them.
        while (setIt.hasNext())
        {
            Map.Entry<IAppMapProperty, Object> curEntry = setIt.next();
            // A deserialized marker is a fresh object, so it is swapped for its shared instance.
            if (curEntry.getValue() != null && curEntry.getValue() instanceof INoInfo)
            {
                curEntry.setValue(((INoInfo) curEntry.getValue()).getNoInfoInstance());
            }
            else
            {
                // A deserialized string equal to NOINFO_STRING is a separate object. Swapping in
                // the constant lets identity checks against NOINFO_STRING hold.
                if (curEntry.getValue() instanceof String && ((String)curEntry.getValue()).equals(NOINFO_STRING))
                {
                    curEntry.setValue(NOINFO_STRING);
                }
            }
        }
        
        // read the user defined properties
        fUserProperties = (Map<String, String>)in.readObject();
    }


    /**
     * Write out the element to ObjectOutput. Is responsible for the basic properties only
     * 
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // write the map
        out.writeObject(fProperties);
        
        // write the user defined map
        out.writeObject(fUserProperties);
    }
    
    /**
     * {@inheritDoc}
     */
    public Object clone()
    {
		try 
		{
		    // Object.clone makes a shallow copy. The clone shares fProperties and fUserProperties
		    // with the original, so changing either map affects both.
		    return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		    // this shouldn't happen, since we are Cloneable
		    throw new InternalError(e.toString());
		}
    }

}
