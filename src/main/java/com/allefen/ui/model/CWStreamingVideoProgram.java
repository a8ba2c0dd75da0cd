/*
 * A mutable bean whose fields start null and are filled through setters; only the ribbon id and
 * the program details can be read back through getters.
 */
package com.allefen.ui.model;

import com.allefen.epg.model.client.ProgramDetails;

/** A streaming video kept for continue-watching: the program launched, the ribbon it came from and its app's download link. */
public class CWStreamingVideoProgram
{
    private String ribbonId;
    private String ribbonTitle;
    private String appDownloadLink;
    /**
     * Null until setProgramDetails; getProgramDetails returns the same reference.
     */
    private ProgramDetails programDetails;

    public String getRibbonId()
    {
        return ribbonId;
    }

    public void setRibbonId( String ribbonId )
    {
        this.ribbonId = ribbonId;
    }

    public void setRibbonTitle( String ribbonTitle )
    {
        this.ribbonTitle = ribbonTitle;
    }

    public void setAppDownloadLink( String appDownloadLink )
    {
        this.appDownloadLink = appDownloadLink;
    }

    public ProgramDetails getProgramDetails()
    {
        return programDetails;
    }

    public void setProgramDetails( ProgramDetails programDetails )
    {
        this.programDetails = programDetails;
    }
}
