package com.appspot.timetable_gabriel.share;

import com.appspot.timetable_gabriel.share.model.ShareResponse;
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
 * Service definition for Share (v2).
 */
@SuppressWarnings("javadoc")
public class Share extends AbstractGoogleJsonClient {

  static {
    // Runs once when the class loads. Unless google-api-client is a 1.x release with minor version
    // 15 or higher, this throws IllegalStateException, so class initialization fails and no Share
    // can be built. A 2.x library fails this check too.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.17.0-rc of the share library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://schedule-service.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "share/v2/";

  /**
   * @param builder builder
   */
  Share(Builder builder) {
    // Package-private, so instances come only from Builder.build().
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    // Only delegates to the base class. Every request factory below calls this right after
    // constructing its request, so per-request setup added here reaches all of them.
    super.initialize(httpClientRequest);
  }

  /**
   * Builder for {@link Share}.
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

    /** Builds a new instance of {@link Share}. */
    @Override
    public Share build() {
      // Each call builds a separate client from the builder's current settings.
      return new Share(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // The cast keeps chained calls typed as this Builder. It holds because the base setter
      // returns the same builder.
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
   * An accessor for creating requests from the Read collection.
   *
   * <p>The typical use is:</p>
   * <pre>
   *   {@code Share.Read.Create request = share.read().create(timetableId)}
   * </pre>
   *
   * @return the resource collection
   */
  public Read read() {
    // Returns a new accessor on each call. It holds no state of its own, so callers need not keep
    // it.
    return new Read();
  }

  /**
   * The "read" collection of methods.
   */
  public class Read {

    /**
     * Create a request for the method "read.create".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link Create#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Create create(String timetableId) throws IOException {
      // The constructor's Javadoc requires initialize immediately after construction. This factory
      // does both in order, so callers should obtain requests here rather than through the
      // constructor.
      Create result = new Create(timetableId);
      initialize(result);
      return result;
    }

    /**
     * Class names repeat per collection. Read.Create, Copy.Create and Readwrite.Create are
     * distinct types that differ only in REST_PATH.
     */
    public class Create extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "read/create";

      /**
       * Create a request for the method "read.create".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link Create#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param timetableId
       */
      protected Create(String timetableId) {
        // POST with no body. The null content leaves timetableId, sent as a query parameter
        // through its Key annotation, as the only payload.
        super(Share.this, "POST", REST_PATH, null, ShareResponse.class);
        // A null timetableId throws NullPointerException here, before any request exists. An empty
        // string passes this check unchanged.
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public Create set(String parameterName, Object value) {
        // The cast keeps chained calls typed as Create. A parameterName matching a Key field name,
        // such as "timetableId", sets that field.
        return (Create) super.set(parameterName, value);
      }

      /**
       * Key makes this field a request parameter named after the field. Renaming the field renames
       * the parameter the server receives.
       */
      @Key
      private String timetableId;

    }

    /**
     * Create a request for the method "read.do".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link ShareDo#execute()} method to invoke the remote operation.
     *
     * @param sharedKey
     * @param timetableId
     * @return the request
     */
    public ShareDo shareDo(String sharedKey, String timetableId) throws IOException {
      // Both arguments are required and checked in the constructor. sharedKey comes first;
      // swapping the two Strings still compiles and sends them under the wrong names.
      ShareDo result = new ShareDo(sharedKey, timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/read/do" under the default root and service path.
     */
    public class ShareDo extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "read/do";

      /**
       * Create a request for the method "read.do".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link ShareDo#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param sharedKey
       * @param timetableId
       */
      protected ShareDo(String sharedKey, String timetableId) {
        // POST with no body; both keys travel as query parameters.
        super(Share.this, "POST", REST_PATH, null, ShareResponse.class);
        // Checks run in order, so when both arguments are null the error names sharedKey.
        this.sharedKey = Preconditions.checkNotNull(sharedKey, "Required parameter sharedKey must be specified.");
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public ShareDo set(String parameterName, Object value) {
        return (ShareDo) super.set(parameterName, value);
      }

      /**
       * Sent under the parameter name "sharedKey", separate from timetableId.
       */
      @Key
      private String sharedKey;

      @Key
      private String timetableId;

    }

    /**
     * Create a request for the method "read.remove".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link Remove#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Remove remove(String timetableId) throws IOException {
      // Same pairing of construction and initialize as create().
      Remove result = new Remove(timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/read/remove".
     */
    public class Remove extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "read/remove";

      /**
       * Create a request for the method "read.remove".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link Remove#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param timetableId
       */
      protected Remove(String timetableId) {
        // Differs from Create only in using DELETE. There is still no body, so timetableId goes in
        // the query.
        super(Share.this, "DELETE", REST_PATH, null, ShareResponse.class);
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public Remove set(String parameterName, Object value) {
        return (Remove) super.set(parameterName, value);
      }

      @Key
      private String timetableId;

    }

  }

  /**
   * An accessor for creating requests from the Copy collection.
   *
   * <p>The typical use is:</p>
   * <pre>
   *   {@code Share.Copy.Create request = share.copy().create(timetableId)}
   * </pre>
   *
   * @return the resource collection
   */
  public Copy copy() {
    // A new accessor on each call, like read().
    return new Copy();
  }

  /**
   * The "copy" collection of methods.
   */
  public class Copy {

    /**
     * Create a request for the method "copy.create".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link Create#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Create create(String timetableId) throws IOException {
      // Same contract as Read.create, against the copy paths.
      Create result = new Create(timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/copy/create"; otherwise identical to Read.Create.
     */
    public class Create extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "copy/create";

      /**
       * Create a request for the method "copy.create".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link Create#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param timetableId
       */
      protected Create(String timetableId) {
        super(Share.this, "POST", REST_PATH, null, ShareResponse.class);
        // A null timetableId throws NullPointerException here; an empty string passes.
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public Create set(String parameterName, Object value) {
        return (Create) super.set(parameterName, value);
      }

      @Key
      private String timetableId;

    }

    /**
     * Create a request for the method "copy.do".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link ShareDo#execute()} method to invoke the remote operation.
     *
     * @param sharedKey
     * @param timetableId
     * @return the request
     */
    public ShareDo shareDo(String sharedKey, String timetableId) throws IOException {
      // sharedKey comes first. Both are required; a null for either throws NullPointerException
      // before initialize runs.
      ShareDo result = new ShareDo(sharedKey, timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/copy/do".
     */
    public class ShareDo extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "copy/do";

      /**
       * Create a request for the method "copy.do".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link ShareDo#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param sharedKey
       * @param timetableId
       */
      protected ShareDo(String sharedKey, String timetableId) {
        super(Share.this, "POST", REST_PATH, null, ShareResponse.class);
        this.sharedKey = Preconditions.checkNotNull(sharedKey, "Required parameter sharedKey must be specified.");
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public ShareDo set(String parameterName, Object value) {
        return (ShareDo) super.set(parameterName, value);
      }

      @Key
      private String sharedKey;

      @Key
      private String timetableId;

    }

    /**
     * Create a request for the method "copy.remove".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link Remove#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Remove remove(String timetableId) throws IOException {
      Remove result = new Remove(timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/copy/remove" and uses DELETE with no body.
     */
    public class Remove extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "copy/remove";

      /**
       * Create a request for the method "copy.remove".
       *
       * This request holds the parameters needed by the the share server.  After setting any optional
       * parameters, call the {@link Remove#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param timetableId
       */
      protected Remove(String timetableId) {
        super(Share.this, "DELETE", REST_PATH, null, ShareResponse.class);
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public Remove set(String parameterName, Object value) {
        return (Remove) super.set(parameterName, value);
      }

      @Key
      private String timetableId;

    }

  }

  /**
   * An accessor for creating requests from the Readwrite collection.
   *
   * <p>The typical use is:</p>
   * <pre>
   *   {@code Share.Readwrite.Create request = share.readwrite().create(timetableId)}
   * </pre>
   *
   * @return the resource collection
   */
  public Readwrite readwrite() {
    // A new accessor on each call, like read() and copy().
    return new Readwrite();
  }

  /**
   * The "readwrite" collection of methods.
   */
  public class Readwrite {

    /**
     * Create a request for the method "readwrite.create".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link Create#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Create create(String timetableId) throws IOException {
      // Same contract as Read.create, against the readwrite paths.
      Create result = new Create(timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/readwrite/create".
     */
    public class Create extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "readwrite/create";

      /**
       * Create a request for the method "readwrite.create".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link Create#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param timetableId
       */
      protected Create(String timetableId) {
        super(Share.this, "POST", REST_PATH, null, ShareResponse.class);
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public Create set(String parameterName, Object value) {
        return (Create) super.set(parameterName, value);
      }

      @Key
      private String timetableId;

    }

    /**
     * Create a request for the method "readwrite.do".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link ShareDo#execute()} method to invoke the remote operation.
     *
     * @param sharedKey
     * @param timetableId
     * @return the request
     */
    public ShareDo shareDo(String sharedKey, String timetableId) throws IOException {
      // sharedKey comes first. Both are required and checked in the constructor in that order.
      ShareDo result = new ShareDo(sharedKey, timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/readwrite/do".
     */
    public class ShareDo extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "readwrite/do";

      /**
       * Create a request for the method "readwrite.do".
       *
       * This request holds the parameters needed by the share server.  After setting any optional
       * parameters, call the {@link ShareDo#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param sharedKey
       * @param timetableId
       */
      protected ShareDo(String sharedKey, String timetableId) {
        super(Share.this, "POST", REST_PATH, null, ShareResponse.class);
        this.sharedKey = Preconditions.checkNotNull(sharedKey, "Required parameter sharedKey must be specified.");
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public ShareDo set(String parameterName, Object value) {
        return (ShareDo) super.set(parameterName, value);
      }

      @Key
      private String sharedKey;

      @Key
      private String timetableId;

    }

    /**
     * Create a request for the method "readwrite.remove".
     *
     * This request holds the parameters needed by the the share server.  After setting any optional
     * parameters, call the {@link Remove#execute()} method to invoke the remote operation.
     *
     * @param timetableId
     * @return the request
     */
    public Remove remove(String timetableId) throws IOException {
      Remove result = new Remove(timetableId);
      initialize(result);
      return result;
    }

    /**
     * Resolves to ".../share/v2/readwrite/remove".
     */
    public class Remove extends ShareRequest<ShareResponse> {

      private static final String REST_PATH = "readwrite/remove";

      /**
       * Create a request for the method "readwrite.remove".
       *
       * This request holds the parameters needed by the the share server.  After setting any optional
       * parameters, call the {@link Remove#execute()} method to invoke the remote operation. <p>
       * {@link Share#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       *
       * @param timetableId
       */
      protected Remove(String timetableId) {
        // DELETE with no body, like the other Remove requests.
        super(Share.this, "DELETE", REST_PATH, null, ShareResponse.class);
        this.timetableId = Preconditions.checkNotNull(timetableId, "Required parameter timetableId must be specified.");
      }

      @Override
      public Remove set(String parameterName, Object value) {
        return (Remove) super.set(parameterName, value);
      }

      @Key
      private String timetableId;

    }

  }

}
