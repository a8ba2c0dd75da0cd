/*
 * Data filled by Gson from its field names and read through getters; instances sort by host and
 * print their three fields.
 */
package com.allefen.util.model;

/** A streaming provider the app can launch (assets/vod_providers.json): its host name, Android package and icon drawable. */
public class VodProvider implements Comparable<VodProvider>
{
    private String host;
    private String packageName;
    private String img;

    public String getHost()
    {
        return host;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getImg()
    {
        return img;
    }

    /** By host name. */
    @Override
    public int compareTo( VodProvider other )
    {
        // Case is ignored, so "abc" and "ABC" compare as 0; a null host throws.
        return host.compareToIgnoreCase( other.host );
    }

    @Override
    public String toString()
    {
        // Missing fields print as "null".
        return host + " " + packageName + " " + img;
    }
}
