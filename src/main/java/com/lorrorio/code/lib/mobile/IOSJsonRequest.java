/*
 * Serializable holder for a recipient array and four strings. They are set by the constructor or
 * directly through the public fields.
 */
package com.lorrorio.code.lib.mobile;

import java.io.Serializable;

public class IOSJsonRequest implements Serializable {

  private static final long serialVersionUID = 3507658854305698809L;
  public String to[];
  public String content;
  public String body;
  public String alertSound;
  public String launchImage;

  IOSJsonRequest() {
  }

  /**
   * The parameter order (body, launchImage, alertSound, content) differs from the field order.
   */
  public IOSJsonRequest(String[] to, String body, String launchImage, String alertSound, String content) {
    super();
    this.to = to;
    this.content = content;
    this.body = body;
    this.alertSound = alertSound;
    this.launchImage = launchImage;
  }
}
