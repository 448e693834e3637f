package com.evtelio.dj_core.models;

public class Photos {

  private Photo[] data;

  /**
   * The photo data.
   */
  public Photo[] getPhotos() {
    return data;
  }

  /**
   * Returns the cover photo or null if there is no data.
   */
  public Photo getCoverPhoto() {
    if (data == null || data.length == 0) return null;
    return data[0];
  }

  /**
   * Returns the first image url of every Photo or null if there is no data.
   */
  public String[] getImageUrls() {
    if (data == null || data.length == 0) return null;

    String[] imageUrls = new String[data.length];
    for (int i = 0; i < data.length; i++) {
      Photo photo = data[i];

      // Each photo must have at least one image, or this throws.
      imageUrls[i] = photo.getImages()[0].getSourceUrl();
    }

    return imageUrls;
  }
}
