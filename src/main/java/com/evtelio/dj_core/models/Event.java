/*
 * Holds one event's data and passes it between components as a Parcelable. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them: four strings, place, two
 * strings, cover. Adding or reordering a field means changing both methods together. Times stay as
 * raw strings, and only getFormattedDate parses start_time.
 */
package com.evtelio.dj_core.models;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Event implements Parcelable {
  private String id;
  private String name;
  private String start_time;
  private String end_time;
  private Place place;
  private String description;
  private String ticket_uri;
  private Cover cover;

  public Event(String id, String name, String start_time, String end_time,
      Place place, String description, String ticket_uri, Cover cover) {
    this.id = id;
    this.name = name;
    this.start_time = start_time;
    this.end_time = end_time;
    this.place = place;
    this.description = description;
    this.ticket_uri = ticket_uri;
    this.cover = cover;
  }

  /**
   * The order must match writeToParcel; place and cover use their own class loaders so their
   * CREATORs can be found.
   */
  public Event(Parcel in) {
    id = in.readString();
    name = in.readString();
    start_time = in.readString();
    end_time = in.readString();
    place = in.readParcelable(Place.class.getClassLoader());
    description = in.readString();
    ticket_uri = in.readString();
    cover = in.readParcelable(Cover.class.getClassLoader());
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(start_time);
    dest.writeString(end_time);
    dest.writeParcelable(place, 0);
    dest.writeString(description);
    dest.writeString(ticket_uri);
    dest.writeParcelable(cover, 0);
  }

  public static final Creator<Event> CREATOR = new Creator<Event>() {
    @Override public Event createFromParcel(Parcel parcel) {
      return new Event(parcel);
    }

    @Override public Event[] newArray(int size) {
      return new Event[size];
    }
  };

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getStartTime() {
    return start_time;
  }

  public String getEndTime() {
    return end_time;
  }

  /**
   * Parses start_time with the pattern yyyy-MM-dd'T'HH:mm:ssZ, where Z accepts an offset such as
   * +0200. It then reformats in the default time zone and locale; for example, format "HH:mm"
   * yields only the local hour and minute. Input that does not match the pattern throws
   * ParseException.
   */
  @SuppressLint("SimpleDateFormat")
  public String getFormattedDate(String format) throws ParseException {
    DateFormat informat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    DateFormat outformat = new SimpleDateFormat(format);
    Date date = informat.parse(start_time);
    return outformat.format(date);
  }

  public Place getPlace() {
    return place;
  }

  public String getDescription() {
    return description;
  }

  public String getTicketUri() {
    return ticket_uri;
  }

  public Cover getCover() { return cover; }

}
