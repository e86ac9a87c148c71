package com.appspot.timetable_gabriel.sync;

import com.appspot.timetable_gabriel.sync.model.SyncResponseCollection;
import com.appspot.timetable_gabriel.sync.model.TimetableEntityList;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Service definition for Sync (v2).
 */
@SuppressWarnings("javadoc")
public class Sync extends AbstractGoogleJsonClient {

  static {
    // Same version guard as Share. Class initialization fails unless google-api-client is 1.15 or
    // a later 1.x release.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.17.0-rc of the sync library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://schedule-service.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "sync/v2/entity/";

  /**
   * @param builder builder
   */
  Sync(Builder builder) {
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Builder for {@link Sync}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport, which should normally be:
     *        <ul>
     *        <li>Google App Engine:
     *        {@code com.google.api.client.extensions.appengine.http.UrlFetchTransport}</li>
     *        <li>Android: {@code newCompatibleTransport} from
     *        {@code com.google.api.client.extensions.android2.AndroidHttp}</li>
     *        <li>Java: {@link com.google.api.client.googleapis.javanet.GoogleNetHttpTransport#newTrustedTransport()}
     *        </li>
     *        </ul>
     * @param jsonFactory JSON factory, which may be:
     *        <ul>
     *        <li>Jackson: {@code com.google.api.client.json.jackson.JacksonFactory}</li>
     *        <li>Google GSON: {@code com.google.api.client.json.gson.GsonFactory}</li>
     *        <li>Android Honeycomb or higher:
     *        {@code com.google.api.client.extensions.android.json.AndroidJsonFactory}</li>
     *        </ul>
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link Sync}. */
    @Override
    public Sync build() {
      return new Sync(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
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

  /**
   * An accessor for creating requests from the Entity collection.
   *
   * <p>The typical use is:</p>
   * <pre>
   *   {@code Sync.Entity.List request = sync.entity().list(updatedMin)}
   * </pre>
   *
   * @return the resource collection
   */
  public Entity entity() {
    // A new accessor on each call; it holds no state.
    return new Entity();
  }

  /**
   * The "entity" collection of methods.
   */
  public class Entity {

    /**
     * Create a request for the method "entity.list".
     *
     * This request holds the parameters needed by the sync server.  After setting any optional
     * parameters, call the {@link List#execute()} method to invoke the remote operation.
     *
     * @param updatedMin
     * @return the request
     */
    public List list(Long updatedMin) throws IOException {
      List result = new List(updatedMin);
      // The constructor's Javadoc requires initialize immediately after construction; this factory
      // does both.
      initialize(result);
      return result;
    }

    /**
     * Inside Entity, the name List means this request class. java.util.List must be written fully
     * qualified in this scope.
     */
    public class List extends SyncRequest<TimetableEntityList> {

      private static final String REST_PATH = "list";

      /**
       * Create a request for the method "entity.list".
       *
       * This request holds the parameters needed by the sync server.  After setting any optional
       * parameters, call the {@link List#execute()} method to invoke the remote operation. <p>
       * {@link Sync#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param updatedMin
       */
      protected List(Long updatedMin) {
        // GET with no body; updatedMin, and kind if set, go out as query parameters.
        super(Sync.this, "GET", REST_PATH, null, TimetableEntityList.class);
        // updatedMin is a boxed Long and must be non-null; a null throws NullPointerException
        // here. Zero and negative values pass unchanged.
        this.updatedMin = Preconditions.checkNotNull(updatedMin, "Required parameter updatedMin must be specified.");
      }

      @Override
      public List set(String parameterName, Object value) {
        return (List) super.set(parameterName, value);
      }

      /**
       * There is no setter for this field. It stays unset unless given through set("kind", value).
       */
      @Key
      private String kind;

      @Key
      private Long updatedMin;

    }

    /**
     * Create a request for the method "entity.putAll".
     *
     * This request holds the parameters needed by the sync server.  After setting any optional
     * parameters, call the {@link PutAll#execute()} method to invoke the remote operation.
     *
     * @param content the {@link com.appspot.timetable_gabriel.sync.model.TimetableEntityList}
     * @return the request
     */
    public PutAll putAll(TimetableEntityList content) throws IOException {
      PutAll result = new PutAll(content);
      initialize(result);
      return result;
    }

    public class PutAll extends SyncRequest<SyncResponseCollection> {

      private static final String REST_PATH = "putAll";

      /**
       * Create a request for the method "entity.putAll".
       *
       * This request holds the parameters needed by the sync server.  After setting any optional
       * parameters, call the {@link PutAll#execute()} method to invoke the remote operation. <p>
       * {@link Sync#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param content the {@link com.appspot.timetable_gabriel.sync.model.TimetableEntityList}
       */
      protected PutAll(TimetableEntityList content) {
        // Unlike every other request here, content is sent as the JSON body. The reply parses as
        // SyncResponseCollection, not TimetableEntityList.
        super(Sync.this, "POST", REST_PATH, content, SyncResponseCollection.class);
      }

      @Override
      public PutAll set(String parameterName, Object value) {
        return (PutAll) super.set(parameterName, value);
      }

      /**
       * Optional. Unlike updatedMin, it has no null check and stays null until setGcmId is called.
       */
      @Key
      private String gcmId;

      /**
       * Returns this so the call can be chained before execute().
       */
      public PutAll setGcmId(String gcmId) {
        this.gcmId = gcmId;
        return this;
      }

    }

  }

}
