package com.appspot.timetable_gabriel.sync.model;

/**
 * Model definition for SyncResponseCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Sync API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class SyncResponseCollection extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private java.util.List<SyncResponse> items;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<SyncResponse> getItems() {
    return items;
  }

  @Override
  public SyncResponseCollection set(String fieldName, Object value) {
    // Narrows the return type so chained calls keep this class; the cast holds because
    // GenericJson.set returns the same instance.
    return (SyncResponseCollection) super.set(fieldName, value);
  }

  @Override
  public SyncResponseCollection clone() {
    // The cast holds because the base clone keeps the runtime class.
    return (SyncResponseCollection) super.clone();
  }

}
