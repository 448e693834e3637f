package com.evtelio.dj_core.models;

/**
 * A photo album, read by Gson; photos holds the album's cover photo.
 */
public class Album {

  private String id;
  private String name;
  private Photos photos;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Null when the JSON has no photos field.
   */
  public Photos getPhotosObject() {
    return photos;
  }
}
