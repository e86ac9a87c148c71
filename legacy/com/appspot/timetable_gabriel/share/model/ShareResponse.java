package com.appspot.timetable_gabriel.share.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for ShareResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the share.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ShareResponse extends GenericJson {

  @Key
  private String key;
  public String getKey() {
    return key;
  }

  @Key
  private String message;
  public String getMessage() {
    return message;
  }

  /**
   * Boxed Boolean: getSuccess returns null when the response omits the field, so unboxing it
   * directly throws NullPointerException.
   */
  @Key
  private Boolean success;
  public Boolean getSuccess() {
    return success;
  }

  @Key
  private String timetableId;
  public String getTimetableId() {
    return timetableId;
  }

  /**
   * The cast keeps chained calls typed as ShareResponse.
   */
  @Override
  public ShareResponse set(String fieldName, Object value) {
    return (ShareResponse) super.set(fieldName, value);
  }

  @Override
  public ShareResponse clone() {
    return (ShareResponse) super.clone();
  }

}
