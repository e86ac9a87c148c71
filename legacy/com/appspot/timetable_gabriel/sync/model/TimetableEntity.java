package com.appspot.timetable_gabriel.sync.model;

/**
 * Model definition for TimetableEntity.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Sync API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class TimetableEntity extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.Boolean deleted;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String id;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String kind;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long localUpdated;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key("object")
  private java.lang.String syncObject;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.lang.String timetableId;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key
  private java.lang.Long serverUpdated;

  /**
   * @return value or {@code null} for none
   */
  public java.lang.Boolean getDeleted() {
    // Null when the JSON carried no deleted key, so callers must not unbox it blindly.
    return deleted;
  }

  /**
   * @param deleted deleted or {@code null} for none
   */
  public TimetableEntity setDeleted(java.lang.Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  /**
   * @param id id or {@code null} for none
   */
  public TimetableEntity setId(java.lang.String id) {
    this.id = id;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getKind() {
    return kind;
  }

  /**
   * @param kind kind or {@code null} for none
   */
  public TimetableEntity setKind(java.lang.String kind) {
    this.kind = kind;
    return this;
  }

  /**
   * @param localUpdated localUpdated or {@code null} for none
   */
  public TimetableEntity setLocalUpdated(java.lang.Long localUpdated) {
    // @JsonString sends this Long as a quoted decimal, e.g. 1234 goes out as "1234" rather than a
    // JSON number.
    this.localUpdated = localUpdated;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public java.lang.String getObject() {
    // The JSON key is "object", fixed by the @Key annotation, not by the field name syncObject.
    return syncObject;
  }

  /**
   * @param syncObject object or {@code null} for none
   */
  public TimetableEntity setObject(java.lang.String syncObject) {
    this.syncObject = syncObject;
    return this;
  }

  /**
   * @param serverUpdated serverUpdated or {@code null} for none
   */
  public TimetableEntity setServerUpdated(java.lang.Long serverUpdated) {
    // Also carried as a JSON string, e.g. a value of 42 is written as "42".
    this.serverUpdated = serverUpdated;
    return this;
  }

  /**
   * @param timetableId timetableId or {@code null} for none
   */
  public TimetableEntity setTimetableId(java.lang.String timetableId) {
    this.timetableId = timetableId;
    return this;
  }

  @Override
  public TimetableEntity set(String fieldName, Object value) {
    // Narrows the return type for chaining; the base returns this instance.
    return (TimetableEntity) super.set(fieldName, value);
  }

  @Override
  public TimetableEntity clone() {
    return (TimetableEntity) super.clone();
  }

}
