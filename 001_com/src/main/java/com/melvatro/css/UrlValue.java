/*
 * Holds a url() CSS value as its text plus a location URL, prints and compares it by that text,
 * and reports a generic binary content type. openStream throws here, so readBytes works only in
 * subclasses that override openStream.
 */
package com.melvatro.css;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

public class UrlValue extends CssPropertyValue {
  private String url;
  private URL location;

  protected UrlValue() {
  }

  protected UrlValue(String url, URL location) {
    this.url = url;
    this.location = location;
  }

  @Override
  public void write(PrintWriter out) {
    out.print("url(");
    out.print(getUrl());
    out.print(")");
  }

  @Override
  public String toString() {
    return "url(" + getUrl() + ")";
  }

  public String getUrl() {
    return url;
  }

  @Override
  public int hashCode() {
    return getUrl().hashCode() + 17;
  }

  @Override
  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    return ((UrlValue) o).getUrl().equals(getUrl());
  }

  public String getContentType() {
    return "application/octet-stream";
  }

  /** not implemented here; subclasses provide the stream */
  public InputStream openStream() throws IOException {
    throw new RuntimeException("not implemented");
  }

  public URL getLocation() {
    return location;
  }

  /**
   * Reads the stream to its end in 4096-byte chunks and returns all the bytes; the stream is
   * closed even when a read throws.
   */
  public byte[] readBytes() throws IOException {
    InputStream is = openStream();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int b;
    try {
      while ((b = is.read(buffer)) > 0) {
        os.write(buffer, 0, b);
      }
    } finally {
      is.close();
    }
    os.close();
    return os.toByteArray();
  }

}
