package com.evtelio.dj_core.models;

/**
 * Wrapper whose data field holds the event array.
 */
public class Events {

  private Event[] data;

  /**
   * The event data.
   * @return An array holding the events. Null if not available.
   */
  public Event[] getEvents() {
    return data;
  }
}
