/*
 * Holds the status, headers and fully read body of an HTTP answer, and renders them as text for
 * logs.
 */
package com.garletia.bat.runner.httpCommon;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;

/**
 * The status, headers and body of an answer read by HttpLink.
 */
public class Response {

  /**
   * Empty defaults let toString run on a Response whose setters were never called.
   */
  private byte[] content = new byte[0];
  private int status;
  private Header[] headers = new Header[0];

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setHeaders(Header[] headers) {
    this.headers = headers;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Status: ").append(status);
    for (Header header : headers) {
      sb.append('\n').append(header.getName()).append(": ").append(header.getValue());
    }
    // The body is decoded as UTF-8 whatever charset the headers name, and bytes that are not valid
    // UTF-8 become replacement characters.
    return sb.append("\n\n").append(new String(content, StandardCharsets.UTF_8)).toString();
  }
}
