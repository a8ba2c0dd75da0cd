/*
 * Holds a program's client-facing details and chooses an image URL for a requested display shape.
 * The two shorter constructors pass null for the missing autoPlayUrls and duration to the full
 * constructor. A program carries either a single image value or a list of resolution strings such
 * as "640x480". getMatchingImageUrl prefers the single image; otherwise it picks a resolution and
 * builds a service URL from it.
 */
package com.allefen.epg.model.client;

import java.util.List;

public class ProgramDetails {

  private final String description;
  private final String episode;
  private final String title;
  private final String fullTitle;
  private final List<String> genres;
  private final String id;
  private final String image;
  private final List<String> images;
  private final String parentId;
  private final String programType;
  private final String season;
  private final String deepLink;
  private final List<SportsTeam> teams;
  private final AutoPlayUrls autoPlayUrls;
  private final String duration;


  public ProgramDetails(String id, String parentId, String title, String fullTitle, String programType, String description, String image, List<String> genres, String episode, List<String> images, String season, String deepLink, List<SportsTeam> teams) {
    this(id, parentId, title, fullTitle, programType, description, image, genres, episode, images, season, deepLink, teams, null, null);
  }

  public ProgramDetails(String id, String parentId, String title, String fullTitle, String programType, String description, String image, List<String> genres, String episode, List<String> images, String season, String deepLink, List<SportsTeam> teams, AutoPlayUrls autoPlayUrls) {
    this(id, parentId, title, fullTitle, programType, description, image, genres, episode, images, season, deepLink, teams, autoPlayUrls, null);
  }

  public ProgramDetails(String id,
                        String parentId,
                        String title,
                        String fullTitle,
                        String programType,
                        String description,
                        String image,
                        List<String> genres,
                        String episode,
                        List<String> images,
                        String season,
                        String deepLink,
                        List<SportsTeam> teams,
                        AutoPlayUrls autoPlayUrls,
                        String duration) {
    this.description = description;
    this.episode = episode;
    this.title = title;
    this.fullTitle = fullTitle;
    this.genres = genres;
    this.id = id;
    this.image = image;
    this.images = images;
    this.parentId = parentId;
    this.programType = programType;
    this.season = season;
    this.deepLink = deepLink;
    this.teams = teams;
    this.autoPlayUrls = autoPlayUrls;
    this.duration = duration;
  }

  public String getId() {
    return id;
  }

  public String getProgramType() {
    // Upper-cased on every call; null stays null.
    return programType == null ? null : programType.toUpperCase();
  }

  public String getSeason() {
    return season;
  }

  public String getTitle() {
    return title;
  }

  public String getParentId() {
    return parentId;
  }

  public String getFullTitle() {
    return fullTitle;
  }

  public String getDescription() {
    return description;
  }

  public List<String> getGenres() {
    return genres;
  }

  /**
   * A season of "0" counts as no season, the same as null.
   */
  public boolean hasSeason() {
    return (season != null && !season.equals("0"));
  }

  public String getDuration() {
    return duration;
  }

  /**
   * width and height give the wanted shape, and maxImageSize is the target image width. If image
   * is set, it is returned unchanged and serviceUrl is not used. Otherwise, exact shape matches
   * win, taking the one whose width is closest to maxImageSize, and the closest width overall is
   * used only when nothing matches exactly. For example, with 16x9 and a target of 1000, the list
   * [960x720, 1280x720, 1920x1080] gives 1280x720 even though 960 is closer.
   */
  public String getMatchingImageUrl(int width, int height, int maxImageSize, String serviceUrl) {
    String matchingImage = null;
    if (images != null || image != null) {
      if(image != null) {
        matchingImage = image;
      } else {
        // currentGap is the smallest width distance so far, and strictMatch becomes true at the
        // first exact shape match.
        int currentGap = Integer.MAX_VALUE;
        boolean strictMatch = false;
        for (String imageResolution : images) {
          String[] imageWidthHeight = imageResolution.split("x");
          // Entries that don't split into two parts on 'x' are skipped, and non-numeric parts are
          // dropped by the catch.
          if (imageWidthHeight.length == 2) {
            try {
              int imageWidth = Integer.parseInt(imageWidthHeight[0]);
              int imageHeight = Integer.parseInt(imageWidthHeight[1]);
              // Uses integer arithmetic. For a 16x9 request, 1280x720 gives 720*16/9 = 1280, which
              // is a match. 960x720 gives 1280, not 960, so it is no match.
              boolean perfectAspectRatioMatch = (imageHeight * width / height == imageWidth);
              if (perfectAspectRatioMatch) {
                if (!strictMatch) {
                  // The first exact match resets the gap, so a closer non-matching resolution seen
                  // earlier cannot outrank it.
                  currentGap = Integer.MAX_VALUE;
                }
                strictMatch = true;
                int widthDifference = Math.abs(imageWidth - maxImageSize);
                if (widthDifference < currentGap) {
                  currentGap = widthDifference;
                  matchingImage = imageResolution;
                }

              } else if (strictMatch) {
                // Once an exact match exists, non-matching shapes are skipped so they can no
                // longer replace it.
                continue;
              }

              // Reached by non-matching resolutions before any exact match, keeping the closest
              // width as a fallback. After an exact match, the same comparison just made means
              // this check cannot change anything.
              int widthDifference = Math.abs(imageWidth - maxImageSize);
              if (widthDifference < currentGap) {
                currentGap = widthDifference;
                matchingImage = imageResolution;
              }
            } catch (NumberFormatException ignored) {

            }
          }
        }
        if (matchingImage != null) {
          // Keyed by parentId when present, else by id; e.g. serviceUrl +
          // "/programs/P1/image/1280x720".
          matchingImage = serviceUrl + "/programs/" + ((parentId == null) ? id : parentId) + "/image/" + matchingImage;
        }
      }
    }

    return matchingImage;
  }

  public String getEpisodeNumber() {
    return episode;
  }

  public String getDeepLink() {
    return deepLink;
  }

  public List<SportsTeam> getTeams() {
    return teams;
  }

  public List<String> getImageResolutions() {
    return images;
  }

  public String getImage() {
    return image;
  }

  public AutoPlayUrls getAutoPlayUrls() {
    return autoPlayUrls;
  }
}
