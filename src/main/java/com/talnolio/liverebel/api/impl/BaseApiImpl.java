/*
 * Base of the API objects that the command-center client hands out: they keep its connection and
 * parser and send their requests through them.
 */
package com.talnolio.liverebel.api.impl;

public abstract class BaseApiImpl {
  protected final RestConnection con;
  protected final JsonParser parser;

  public BaseApiImpl(RestConnection con, JsonParser parser) {
    this.con = con;
    this.parser = parser;
  }
}
