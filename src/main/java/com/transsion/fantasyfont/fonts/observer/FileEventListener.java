/*
 * Receives each event mask and path that FontFileObserver.onEvent forwards.
 */
package com.transsion.fantasyfont.fonts.observer;

public interface FileEventListener {
  void onFileEvent ( int mask, String path ) ;
}
