/*
 * Adds the user's credentials to every request as HTTP Basic authentication.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.shaded.apache.http.HttpRequest;
import com.talnolio.liverebel.api.shaded.apache.http.HttpRequestInterceptor;
import com.talnolio.liverebel.api.shaded.apache.http.protocol.HttpContext;

import java.nio.charset.Charset;
import java.util.Base64;

class Authenticator implements HttpRequestInterceptor {
  private final String header;

  public Authenticator(String user, String pass) {
    // A null password is sent as an empty one.
    String credentials = user + ":" + (pass == null ? "" : pass);
    this.header = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(Charset.forName("UTF-8")));
  }

  public void process(HttpRequest request, HttpContext context) {
    request.setHeader("Authorization", header);
  }
}
