package com.allefen.epg.model.client;

import java.util.List;

/**
 * The genres a user picked for the catalogue.
 */
public class UserPrefs {

    private List<String> genres;

    public UserPrefs(List<String> genres) {
        this.genres = genres;
    }

    public List<String> getGenres() {
        return genres;
    }
}
