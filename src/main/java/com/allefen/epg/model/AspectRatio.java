/*
 * Names four image shapes, which Gson reads and writes by the same "2x3"-style labels that
 * toString returns.
 */
package com.allefen.epg.model;

import com.google.gson.annotations.SerializedName;

/**
 * Aspect ratio for the image displayed
 */
public enum AspectRatio {
  @SerializedName("2x3")
  TWO_BY_THREE("2x3"),
  @SerializedName("3x4")
  THREE_BY_FOUR("3x4"),
  @SerializedName("4x3")
  FOUR_BY_THREE("4x3"),
  @SerializedName("16x9")
  SIXTEEN_BY_NINE("16x9");

  private final String name;

  private AspectRatio(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /**
   * Classifies width/height: a ratio up to 0.7 is 2x3, 1.7 or more is 16x9, above 1 is 4x3, and
   * anything else, including exactly 1 and zero height, is 3x4. For example, 1280x720 gives 1.78,
   * which is 16x9.
   */
  public static AspectRatio get(int width, int height) {
    double ratio = (height == 0 ? 0 : (double) width / height);
    return (ratio > 0 && ratio <= 0.7 ? TWO_BY_THREE :
        ratio >= 1.7 ? SIXTEEN_BY_NINE :
        ratio > 1 ? FOUR_BY_THREE :
        THREE_BY_FOUR);
  }

  public static AspectRatio get(String aspectRatio) {
    for (AspectRatio value : values()) {
      if (value.toString().equals(aspectRatio)) {
        return value;
      }
    }
    // Any unknown or null label falls back here.
    return THREE_BY_FOUR;
  }
}
