/*
 * Parcelable holding only a place's name. writeToParcel and the Parcel constructor write and read
 * the one string in the same order, so a parcel round-trip keeps the name and nothing more.
 */
package com.evtelio.dj_core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an event takes place.
 */
public class Place implements Parcelable {

  private String name;

  public Place(Parcel in) {
    name = in.readString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
  }

  /**
   * Parcelable requires this field for unparceling. newArray gives typed arrays of the requested
   * size.
   */
  public static final Creator<Place> CREATOR = new Creator<Place>() {
    @Override public Place createFromParcel(Parcel parcel) {
      return new Place(parcel);
    }

    @Override public Place[] newArray(int size) {
      return new Place[size];
    }
  };

  public String getName() {
    return name;
  }
}
