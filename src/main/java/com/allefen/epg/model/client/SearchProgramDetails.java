/*
 * Holds one search hit: a program's title and id, plus a float score.
 */
package com.allefen.epg.model.client;

public class SearchProgramDetails {

  private final String title;
  private final String programId;
  private float score;

  public SearchProgramDetails(String title, String programId) {
    // A hit built without a score gets 0.
    this(title, programId, 0);
  }

  public SearchProgramDetails(String title, String programId, float score) {
    this.title = title;
    this.programId = programId;
    this.score = score;
  }

  public String getTitle() {
    return title;
  }

  public String getProgramId() {
    return programId;
  }

  public float getScore() {
    return score;
  }

}
