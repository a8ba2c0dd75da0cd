/*
 * Carries a show's metadata and its images, all set once through the constructor. getImage chooses
 * an image of a wanted aspect ratio from the image list and falls back to the first image when
 * none fits.
 */
package com.allefen.epg.model;

import java.util.List;

public class ShowDetails {

  private final List<String> vanityIds;

  private final String id;
  private final String parentId;
  private final String shortId;
  private final ShowType showType;
  private final String title;
  private final String episodeTitle;
  private final String description;
  private final String actors;
  private final String language;
  private final List<String> genres;
  private final List<Image> images;

  /**
   * Lists are stored as passed, so later changes the caller makes to them show through the
   * getters.
   */
  public ShowDetails(String id,
                     String parentId,
                     String shortId,
                     List<String> vanityIds,
                     ShowType showType,
                     String title,
                     String episodeTitle,
                     String description,
                     String actors,
                     String language,
                     List<String> genres,
                     List<Image> images) {
    this.id = id;
    this.parentId = parentId;
    this.shortId = shortId;
    this.vanityIds = vanityIds;
    this.showType = showType;
    this.title = title;
    this.episodeTitle = episodeTitle;
    this.description = description;
    this.actors = actors;
    this.language = language;
    this.genres = genres;
    this.images = images;
  }

  public String getId() {
    return id;
  }

  public String getParentId() {
    return parentId;
  }

  public String getShortId() {
    return shortId;
  }

  public List<String> getVanityIds() {
    return vanityIds;
  }

  public ShowType getShowType() {
    return showType;
  }

  public String getTitle() {
    return title;
  }

  public String getEpisodeTitle() {
    return episodeTitle;
  }

  public String getDescription() {
    return description;
  }

  public String getActors() {
    return actors;
  }

  public String getLanguage() {
    return language;
  }

  public List<String> getGenres() {
    return genres;
  }

  public List<Image> getImages() {
    return images;
  }

  /**
   * Returns the first image whose aspect ratio is the requested enum value, otherwise the list's
   * first image. It returns null only when the list is null or empty. For example, with images
   * [3x4, 16x9, 16x9], asking for 16x9 returns the second entry and asking for 2x3 returns the
   * first.
   */
  public Image getImage(AspectRatio aspectRatio) {
    if (images != null && !images.isEmpty()) {
      // Captured before the loop so it serves as the fallback when no image matches.
      Image firstImage = images.get(0);
      for (Image image : images) {
        if (image.getAspectRatio() == aspectRatio) {
          return image;
        }
      }
      return firstImage;
    }
    return null;
  }

}
