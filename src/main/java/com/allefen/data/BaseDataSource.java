/*
 * Gives a DeviceDataSource's fields the names of a stored data-source row and adds its id. Type,
 * vendor and version are read back from category, brand and model.
 */
package com.allefen.data;

/**
 * A stored IR blaster or data source (a row of the fruit table): type 0 local, 10 cloud, 20 third
 * party; its vendor and version are the brand and model a Learner sees.
 */
public class BaseDataSource extends DeviceDataSource
{
    private final String id;

    public BaseDataSource( int type, String id, String vendor, String version )
    {
        super( type, vendor, version );
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public int getType()
    {
        return getCategoryId();
    }

    public String getVendor()
    {
        return getBrand();
    }

    public String getVersion()
    {
        return getModel();
    }

    public boolean hasNoVersion()
    {
        // Only a null model counts as no version; an empty string is a version.
        return getModel() == null;
    }
}
