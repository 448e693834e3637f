package com.evtelio.dj_core.models;

/**
 * Wrapper whose data field holds the album array.
 */
public class Albums {

  private Album[] data;

  /**
   * The album data.
   * @return An array holding the albums. Null if not available.
   */
  public Album[] getAlbums() {
    return data;
  }
}
