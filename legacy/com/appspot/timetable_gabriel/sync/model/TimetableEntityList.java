package com.appspot.timetable_gabriel.sync.model;

/**
 * Model definition for TimetableEntityList.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Sync API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class TimetableEntityList extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<TimetableEntity> entries;

  static {
    // keeps a reference to the list element type TimetableEntity
    com.google.api.client.util.Data.nullOf(TimetableEntity.class);
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<TimetableEntity> getEntries() {
    // Null when the JSON has no entries key; an empty array gives an empty list instead.
    return entries;
  }

  /**
   * @param entries entries or {@code null} for none
   */
  public TimetableEntityList setEntries(java.util.List<TimetableEntity> entries) {
    this.entries = entries;
    return this;
  }

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long updatedMin;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Long getUpdatedMin() {
    // Parsed from a JSON string because of @JsonString, e.g. "1500" becomes 1500L; null when the
    // key is absent.
    return updatedMin;
  }

  @Override
  public TimetableEntityList set(String fieldName, Object value) {
    // Narrows the return type so chained calls keep this class.
    return (TimetableEntityList) super.set(fieldName, value);
  }

  @Override
  public TimetableEntityList clone() {
    return (TimetableEntityList) super.clone();
  }

}
