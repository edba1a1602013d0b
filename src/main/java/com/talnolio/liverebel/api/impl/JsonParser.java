/*
 * Turns raw JSON response text into json-simple objects and converts parser failures into the
 * API's own ParseException, which carries the text that failed to parse.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;
import com.talnolio.liverebel.api.shaded.json.simple.parser.JSONParser;
import com.talnolio.liverebel.api.shaded.json.simple.parser.ParseException;

import java.util.List;

public class JsonParser {
  private final boolean verbose;

  public JsonParser(boolean verbose) {
    this.verbose = verbose;
  }

  
  @SuppressWarnings("unchecked")
  public List<JSONObject> parseJSONArray(String response) {
    JSONParser p = new JSONParser();
    try {
      // Only the outer cast to List is checked at run time, so a top-level object instead of an
      // array throws ClassCastException here. The elements are not checked to be JSONObject until
      // a caller reads them.
      return (List<JSONObject>) p.parse(response);
    }
    catch (ParseException e) {
      if (this.verbose) {
        e.printStackTrace();
      }
      throw new com.talnolio.liverebel.api.ParseException(response, e.toString());
    }
  }
  
  public JSONObject parseJSONObject(String response) {
    JSONParser p = new JSONParser();
    try {
      return (JSONObject) p.parse(response);
    }
    catch (ParseException e) {
      if (this.verbose) {
        e.printStackTrace();
      }
      throw new com.talnolio.liverebel.api.ParseException(response, e.toString());
    }
  }
}
