package com.evtelio.dj_core.models;

/**
 * Holds the data for an individual CMS feed item.
 */
public class CMSFeed {

  private String guid;
  private String title;
  private String link;
  private String imageUrl;
  private String description;

  /**
   * Arguments are stored as given; none are checked for null.
   */
  public CMSFeed(String guid, String title, String link, String imageUrl, String description) {
    this.guid = guid;
    this.title = title;
    this.link = link;
    this.imageUrl = imageUrl;
    this.description = description;
  }

  /**
   * Converts the data in a CMS feed item to a standard track, which implements
   * {@link android.os.Parcelable}.
   */
  public StandardTrack toStandardTrack() {
    return new StandardTrack(guid, title, description, link, imageUrl);
  }
}
