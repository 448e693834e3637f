/*
 * Track model shared by all feeds, passed between screens as a Parcelable and saved to the
 * database as ContentValues. The nested MediaTypes enum names the feed types that TracksFragment
 * switches on. The Parcel constructor reads the five strings in the same order writeToParcel
 * writes them. toStandardTracks turns a bundle's Parcelable array back into tracks.
 */
package com.evtelio.dj_core.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * This class holds the data for a standard track.
 */
public class StandardTrack implements Parcelable {

  /**
   * TracksFragment throws IllegalArgumentException for any constant it does not switch on, so a
   * new type must be handled there too.
   */
  public static enum MediaTypes {
    CMS_FEED, REMIX_FEED, VIDEO_FEED,
  }

  private String trackId;
  private String name;
  private String description;
  private String trackUrl;
  private String imageUrl;

  public StandardTrack(String trackId, String name, String description, String trackUrl,
      String imageUrl) {
    this.trackId = trackId;
    this.name = name;
    this.description = description;
    this.trackUrl = trackUrl;
    this.imageUrl = imageUrl;
  }

  /**
   * The read order must match writeToParcel exactly, or the fields shift into the wrong members.
   */
  public StandardTrack(Parcel parcel) {
    trackId = parcel.readString();
    name = parcel.readString();
    description = parcel.readString();
    trackUrl = parcel.readString();
    imageUrl = parcel.readString();
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(trackId);
    dest.writeString(name);
    dest.writeString(description);
    dest.writeString(trackUrl);
    dest.writeString(imageUrl);
  }

  @Override public int describeContents() {
    return 0;
  }

  public static final Creator<StandardTrack> CREATOR = new Creator<StandardTrack>() {
    public StandardTrack createFromParcel(Parcel source) {
      return new StandardTrack(source);
    }

    public StandardTrack[] newArray(int size) {
      return new StandardTrack[size];
    }
  };

  /**
   * Also logs the id at debug level on every call.
   */
  public String getId() {

    Log.d("TrackId","TrackId: " + trackId);
    return trackId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getTrackUrl() {
    return trackUrl;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * Converts all track data to {@link ContentValues} so it can be inserted into the database.
   */
  public ContentValues toContentValues(String fileUri) {
    // A null image URL or description is stored as an empty string, while a null id, name or track
    // URL is put in as null.
    String imageUrl = this.imageUrl == null ? "" : this.imageUrl;
    String description = this.description == null ? "" : this.description;

    String combinedString = "Generating content values!\n ID: " + trackId +" \n Name: " + name +
            "\n File Path: " + fileUri + "\n Track URL: " + trackUrl + "\n Image Url: " + imageUrl;

    Log.d("DownloadStuff",combinedString);

    ContentValues values = new ContentValues();
    values.put("track_id", trackId);
    values.put("track_name", name);
    values.put("description", description);
    values.put("file_path", fileUri);
    values.put("track_url", trackUrl);
    values.put("image_url", imageUrl);
    return values;
  }

  /**
   * Converts standard data received as a {@link Parcelable} in the activity's bundle to a new
   * instance of a {@link StandardTrack}.
   * @param parcelables the Parcelables taken from the bundle.
   * @return the parcelables cast to StandardTracks.
   */
  public static StandardTrack[] toStandardTracks(Parcelable[] parcelables) {
    // The result has the same length as the input; a null array throws NullPointerException and a
    // non-StandardTrack element throws ClassCastException.
    StandardTrack[] tracks = new StandardTrack[parcelables.length];
    for (int i = 0; i < parcelables.length; i++) {
      tracks[i] = (StandardTrack) parcelables[i];
    }
    return tracks;
  }

  /**
   * Equality depends only on trackId, and two tracks with null ids are equal; objects of other
   * types fall back to identity comparison.
   */
  @Override public boolean equals(Object o) {
    if (o instanceof StandardTrack) {
      StandardTrack other = (StandardTrack) o;
      return trackId == other.trackId || (trackId != null && trackId.equals(other.trackId));
    }
    return super.equals(o);
  }
}
