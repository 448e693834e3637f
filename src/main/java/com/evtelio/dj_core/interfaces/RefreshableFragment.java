package com.evtelio.dj_core.interfaces;

/**
 * Implemented by fragments whose content can be refreshed.
 */
public interface RefreshableFragment {

  /**
   * Called when the user asks for the content to be reloaded.
   */
  void refresh();
}
