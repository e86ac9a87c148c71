package com.appspot.timetable_gabriel.user.model;

/**
 * Model definition for TimetableUser2.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the User API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class TimetableUser2 extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> gcmIds;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> timetableIds;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> timetableIdsRead;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<java.lang.String> timetableIdsReadWrite;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getId() {
    // Only id has a getter; the id lists can still be read through the inherited map access, e.g.
    // get("timetableIds").
    return id;
  }

  @Override
  public TimetableUser2 set(String fieldName, Object value) {
    // Narrows the return type; the base returns this instance.
    return (TimetableUser2) super.set(fieldName, value);
  }

  @Override
  public TimetableUser2 clone() {
    return (TimetableUser2) super.clone();
  }

}
