package com.appspot.timetable_gabriel.user;

/**
 * Service definition for User (v2).
 */
public class User extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Fails class loading with IllegalStateException unless google-api-client is major version 1
    // with minor version 15 or later; 1.14 and 2.0 both fail.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.17.0-rc of the user library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  private static final String DEFAULT_ROOT_URL = "https://timetable-sync.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  private static final String DEFAULT_SERVICE_PATH = "user/v2/";

  /**
   * @param builder builder
   */
  User(Builder builder) {
    // Root URL and service path come from the builder, which starts from DEFAULT_ROOT_URL and
    // "user/v2/".
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    // Adds no setup beyond the base class; this is the one place every request passes before it is
    // handed to the caller.
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests from the GcmId collection.
   *
   * @return the resource collection
   */
  public GcmId gcmId() {
    // Returns a new stateless accessor on each call, bound to this client through the inner-class
    // reference.
    return new GcmId();
  }

  /**
   * The "gcmId" collection of methods.
   */
  public class GcmId {

    /**
     * Create a request for the method "gcmId.insert".
     *
     * This request holds the parameters needed by the user server.  After setting any optional
     * parameters, call the {@link Insert#execute()} method to invoke the remote operation.
     *
     * @param gcmId
     * @return the request
     */
    public Insert insert(java.lang.String gcmId) throws java.io.IOException {
      Insert result = new Insert(gcmId);
      // Runs the client's request initializer before the caller sets optional parameters or
      // executes.
      initialize(result);
      return result;
    }

    public class Insert extends UserRequest<com.appspot.timetable_gabriel.user.model.TimetableUser2> {

      private static final String REST_PATH = "gcmId/insert";

      /**
       * Create a request for the method "gcmId.insert".
       *
       * @param gcmId
       */
      protected Insert(java.lang.String gcmId) {
        // POST with no body; gcmId travels as a URL parameter through its @Key field, and the
        // reply is parsed into TimetableUser2.
        super(User.this, "POST", REST_PATH, null, com.appspot.timetable_gabriel.user.model.TimetableUser2.class);
        // A null id throws NullPointerException here, before anything is sent; an empty string
        // passes.
        this.gcmId = com.google.api.client.util.Preconditions.checkNotNull(gcmId, "Required parameter gcmId must be specified.");
      }

      @com.google.api.client.util.Key
      private java.lang.String gcmId;

      @Override
      public Insert set(String parameterName, Object value) {
        return (Insert) super.set(parameterName, value);
      }
    }

  }

  /**
   * An accessor for creating requests from the TimetableId collection.
   *
   * @return the resource collection
   */
  public TimetableId timetableId() {
    return new TimetableId();
  }

  /**
   * The "timetableId" collection of methods.
   */
  public class TimetableId {

    /**
     * Create a request for the method "timetableId.getDefault".
     *
     * This request holds the parameters needed by the user server.  After setting any optional
     * parameters, call the {@link GetDefault#execute()} method to invoke the remote operation.
     *
     * @return the request
     */
    public GetDefault getDefault() throws java.io.IOException {
      // Sends a GET with no parameters; the reply is parsed into TimetableUser2.
      GetDefault result = new GetDefault();
      initialize(result);
      return result;
    }

    public class GetDefault extends UserRequest<com.appspot.timetable_gabriel.user.model.TimetableUser2> {

      private static final String REST_PATH = "timetableId/getdefault";

      /**
       * Create a request for the method "timetableId.getDefault".
       */
      protected GetDefault() {
        super(User.this, "GET", REST_PATH, null, com.appspot.timetable_gabriel.user.model.TimetableUser2.class);
      }

      @Override
      public GetDefault set(String parameterName, Object value) {
        return (GetDefault) super.set(parameterName, value);
      }
    }
    /**
     * Create a request for the method "timetableId.insert".
     *
     * This request holds the parameters needed by the user server.  After setting any optional
     * parameters, call the {@link Insert#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Insert insert(java.lang.String timetableId) throws java.io.IOException {
      Insert result = new Insert(timetableId);
      initialize(result);
      return result;
    }

    public class Insert extends UserRequest<com.appspot.timetable_gabriel.user.model.TimetableUser2> {

      private static final String REST_PATH = "timetableId/insert";

      /**
       * Create a request for the method "timetableId.insert".
       *
       * @param timetableId
       */
      protected Insert(java.lang.String timetableId) {
        // Same shape as gcmId insert: POST with no body, timetableId as a URL parameter.
        super(User.this, "POST", REST_PATH, null, com.appspot.timetable_gabriel.user.model.TimetableUser2.class);
        // A null id throws NullPointerException at construction; an empty string is accepted.
        this.timetableId = com.google.api.client.util.Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @com.google.api.client.util.Key
      private java.lang.String timetableId;

      @Override
      public Insert set(String parameterName, Object value) {
        return (Insert) super.set(parameterName, value);
      }
    }
    /**
     * Create a request for the method "timetableId.remove".
     *
     * This request holds the parameters needed by the user server.  After setting any optional
     * parameters, call the {@link Remove#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Remove remove(java.lang.String timetableId) throws java.io.IOException {
      Remove result = new Remove(timetableId);
      initialize(result);
      return result;
    }

    public class Remove extends UserRequest<com.appspot.timetable_gabriel.user.model.TimetableUser2> {

      private static final String REST_PATH = "timetableId/remove";

      /**
       * Create a request for the method "timetableId.remove".
       *
       * @param timetableId
       */
      protected Remove(java.lang.String timetableId) {
        // Uses DELETE, with the id still sent as a URL parameter since there is no body.
        super(User.this, "DELETE", REST_PATH, null, com.appspot.timetable_gabriel.user.model.TimetableUser2.class);
        this.timetableId = com.google.api.client.util.Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @com.google.api.client.util.Key
      private java.lang.String timetableId;

      @Override
      public Remove set(String parameterName, Object value) {
        return (Remove) super.set(parameterName, value);
      }
    }

  }

  /**
   * Builder for {@link User}.
   *
   * <p>
   * Implementation is not thread-safe.
   * </p>
   *
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The final false disables the legacy "data" wrapper, so JSON bodies are parsed as they
      // arrive.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link User}. */
    @Override
    public User build() {
      return new User(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Overridden only to return Builder, so setter chains need no cast.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

  }
}
