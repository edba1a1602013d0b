/*
 * Describes one version of an application as read from a JSON object: its id, downloaded and
 * snapshot flags, size, release time and the update step that ran. Missing optional fields become
 * null and missing flags become false.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.LiveRebelVersionInfo;
import com.talnolio.liverebel.api.shaded.json.simple.JSONObject;

import java.util.Date;

class LiveRebelVersionInfoImpl implements LiveRebelVersionInfo {
  /**
   * Package-visible fields, assigned only by the constructor here.
   */
  String id;
  boolean downloaded;
  boolean snapshot;
  Long length;
  Date releaseDate;
  Long updateStepRan;

  public LiveRebelVersionInfoImpl(JSONObject obj) {
    this.id = (String)obj.get("id");
    // Boolean.TRUE.equals turns a missing, null or non-boolean value into false instead of
    // failing.
    this.downloaded = Boolean.TRUE.equals(obj.get("downloaded")); 
    this.snapshot = Boolean.TRUE.equals(obj.get("snapshot")); 
    // json-simple yields whole numbers as Long, so these casts hold for integer values and a
    // missing key gives null. A decimal value would throw ClassCastException.
    this.length = (Long)obj.get("length");
    this.updateStepRan = (Long)obj.get("updateStepRan");
    // The release time is sent as milliseconds since the epoch. Without it, releaseDate stays
    // null.
    Long releaseMillis = (Long)obj.get("releaseDate");
    if (releaseMillis != null) {
      this.releaseDate = new Date(releaseMillis.longValue());
    }
  }
  
  /**
   * @see com.talnolio.liverebel.api.LiveRebelVersionInfo#getId()
   */
  public String getId() {
    return this.id;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelVersionInfo#isDownloaded()
   */
  public boolean isDownloaded() {
    return this.downloaded;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelVersionInfo#isSnapshot()
   */
  public boolean isSnapshot() {
    return this.snapshot;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelVersionInfo#getLength()
   */
  public Long getLength() {
    return this.length;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelVersionInfo#getReleaseDate()
   */
  public Date getReleaseDate() {
    return this.releaseDate;
  }

  /**
   * @see com.talnolio.liverebel.api.LiveRebelVersionInfo#getUpdateStepRan()
   */
  public Long getUpdateStepRan() {
    return this.updateStepRan;
  }

  @Override
  public String toString() {
    return "Version {" +
      "id:" + this.id + "," +
      "downloaded:" + this.downloaded + "," +
      "snapshot:" + this.snapshot + "," +
      "length:" + this.length + "," +
      "releaseDate:" +this.releaseDate+ "," +
      "updateStepRan:" + this.updateStepRan +
      "}";
  }
}
