package com.evtelio.dj_core.models;

public class Photo {

  private String id;
  private Image[] images;

  /**
   * The ID of the photo.
   */
  public String getId() {
    return id;
  }

  /**
   * All of the images of the photo.
   */
  public Image[] getImages() {
    return images;
  }

  /**
   * Returns the URL for the first image in the images array.
   */
  public String getFirstImageUrl() {
    return images[0].getSourceUrl();
  }
}
