package com.evtelio.dj_core.models;

/**
 * One size of a photo, read by Gson.
 */
public class Image {

  /**
   * Gson fills this from the JSON key "source", so the field name must match it.
   */
  private String source;

  public String getSourceUrl() {
    return source;
  }
}
