package ch.dunes.web.webview;

import java.io.Serializable;

/**
 * A rendered part of a page kept by the PartialCache component, with the time (ms) it was put
 * in the cache.
 */
public class PartialCacheContent implements Serializable {

  private static final long serialVersionUID = 1L;

  public final String content;
  public final long insertionTime;

  public PartialCacheContent(String content, long insertionTime) {
    this.content = content;
    this.insertionTime = insertionTime;
  }
}
