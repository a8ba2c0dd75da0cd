/*
 * A plain data class that Gson fills by reflection from JSON keys with the same names as its
 * fields. A key missing from the file leaves its field null.
 */
package com.allefen.util.model;

/** An entry of the app's search-index content (assets/app_indexing_data.json): a remote's title and its deep-link fields. */
public class AppIndexingData
{
    /**
     * There are no setters, so only deserialization writes these fields.
     */
    private String title;
    private String description;
    private String contentTypeId;
    private String deviceTypeId;
    private String codeSetId;
    private String launchMode;

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getContentTypeId()
    {
        return contentTypeId;
    }

    public String getDeviceTypeId()
    {
        return deviceTypeId;
    }

    public String getCodeSetId()
    {
        return codeSetId;
    }

    public String getLaunchMode()
    {
        return launchMode;
    }
}
