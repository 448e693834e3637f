/*
 * Carries a single cover image source string across Parcels, writing and reading it as one string.
 */
package com.evtelio.dj_core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Cover implements Parcelable {

  private String source;

  public Cover(String source) {
    this.source = source;
  }

  public Cover(Parcel in) {
    source = in.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(source);
  }

  /**
   * Used by readParcelable, as in Event, to rebuild a Cover from that one string.
   */
  public static final Creator<Cover> CREATOR = new Creator<Cover>() {
    @Override public Cover createFromParcel(Parcel parcel) {
      return new Cover(parcel);
    }

    @Override public Cover[] newArray(int size) {
      return new Cover[size];
    }
  };

  public String getSource() {
    return source;
  }
}
