/*
 * Read-only catalogue row: id, title, download link and its programmes as ProgramDetails.
 * NotificationRibbon reuses all of these unchanged.
 */
package com.allefen.epg.model;

import com.allefen.epg.model.client.ProgramDetails;
import java.util.List;

/**
 * A row of programmes in the catalogue, with the app that plays them.
 */
public class Ribbon {

    private String id;
    private String title;
    private String downloadLink;
    private List<ProgramDetails> programs;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public List<ProgramDetails> getPrograms() {
        return programs;
    }
}
