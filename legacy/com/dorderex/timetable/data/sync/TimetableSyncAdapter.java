/*
 * Keeps local lessons, tasks, holidays and timetables in step with remote services in both
 * directions. onPerformSync resets the per-run counters and calls doSync. doSync checks the
 * account, gets one auth token and builds the Sync and User clients from it, and registers a GCM
 * id once. It then replaces placeholder timetable ids, uploads pending rows through syncUp and,
 * unless the request is upload-only, downloads changes through syncDown. Every helper adds to the
 * shared syncNumbers field, which onPerformSync then reports to the framework and adds into a
 * JSON-serialized SyncStats kept in shared preferences.
 */
package com.dorderex.timetable.data.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.appspot.timetable_gabriel.share.Share;
import com.appspot.timetable_gabriel.sync.Sync;
import com.appspot.timetable_gabriel.sync.model.SyncResponse;
import com.appspot.timetable_gabriel.sync.model.SyncResponseCollection;
import com.appspot.timetable_gabriel.sync.model.TimetableEntity;
import com.appspot.timetable_gabriel.sync.model.TimetableEntityList;
import com.appspot.timetable_gabriel.user.User;
import com.appspot.timetable_gabriel.user.model.TimetableUser2;
import com.dorderex.timetable.LogrTag;
import com.dorderex.timetable.appwidget.TasksUpdateService;
import com.dorderex.timetable.appwidget.TimetableUpdateService;
import com.dorderex.timetable.data.ObjectCursor;
import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderContract;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.data.model.Subject;
import com.dorderex.timetable.data.model.Task;
import com.dorderex.timetable.data.model.Timetable;
import com.dorderex.timetable.notemute.NoteMuteUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Sync adapter built with autoInitialize set to true. The syncNumbers field is replaced at the
 * start of each onPerformSync and written by every helper during that run.
 */
public class TimetableSyncAdapter extends AbstractThreadedSyncAdapter {
  /**
   * Preference key for the server's updatedMin saved after the last full download; once this plus
   * FULL_SYNC_INTERVAL is in the past, syncDown asks for everything again with updatedMin 0.
   */
  public static final String LAST_FULL_SYNC = "timetable_sync_v2_last_full_sync";
  /**
   * Preference key for the updatedMin returned by the last list call; the next incremental
   * download starts 5000 ms before it.
   */
  public static final String UPDATED_MIN = "timetable_sync_v2_updated_min";
  /**
   * Preference key for the JSON form of SyncStats, which holds the counters added up over all runs
   * plus details of the latest run.
   */
  public static final String SYNC_LOGS = "timetable_sync_v2_sync_logs";
  /**
   * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000. The product fits in an int before
   * it is widened to long.
   */
  public static final long FULL_SYNC_INTERVAL = 1000 * 60 * 60 * 24 * 7;

  private final Context context;
  private final SharedPreferences sharedPreferences;
  /**
   * Counters for the current run only, read by onPerformSync once doSync returns.
   */
  private SyncNumbers syncNumbers;

  public TimetableSyncAdapter(Context context) {
    super(context, true);
    this.context = context;
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    // Null on the first run or after the preference is cleared; a fresh SyncStats is used then.
    String logs = sharedPreferences.getString(SYNC_LOGS, null);
    SyncStats syncStats;
    if (logs != null) {
      syncStats = new Gson().fromJson(logs, SyncStats.class);
    } else {
      syncStats = new SyncStats();
    }

    // A new instance is created before doSync so helpers only count this run's events, which are
    // then added into the stored totals.
    syncNumbers = new SyncNumbers();

    doSync(account, authority, extras);

    // numIoExceptions makes the framework see a soft error that it retries. numAuthExceptions
    // counts as a hard error. This is why doSync may turn repeated IO errors into one auth error.
    syncResult.stats.numIoExceptions = syncNumbers.ioException;
    syncResult.stats.numAuthExceptions = syncNumbers.authException;

    // The first run stores this run's object as the running total. Later runs add each field, e.g.
    // a stored lessonUploaded of 10 plus 3 this run gives 13.
    if (syncStats.syncNumbers == null) {
      syncStats.syncNumbers = syncNumbers;
    } else {
      syncStats.syncNumbers.ioException += syncNumbers.ioException;
      syncStats.syncNumbers.authException += syncNumbers.authException;
      syncStats.syncNumbers.lessonUploaded += syncNumbers.lessonUploaded;
      syncStats.syncNumbers.taskUploaded += syncNumbers.taskUploaded;
      syncStats.syncNumbers.holidayUploaded += syncNumbers.holidayUploaded;
      syncStats.syncNumbers.timetableUploaded += syncNumbers.timetableUploaded;
      syncStats.syncNumbers.lessonDownloaded += syncNumbers.lessonDownloaded;
      syncStats.syncNumbers.taskDownloaded += syncNumbers.taskDownloaded;
      syncStats.syncNumbers.holidayDownloaded += syncNumbers.holidayDownloaded;
      syncStats.syncNumbers.timetableDownloaded += syncNumbers.timetableDownloaded;
    }
    syncStats.lastSyncDate = System.currentTimeMillis();
    // Readable copy of the millisecond timestamp, so the stored JSON can be read by eye.
    syncStats.lastSyncDateText = new Date(syncStats.lastSyncDate).toString();
    syncStats.lastSyncUploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
    // Unlike the summed syncNumbers, this keeps only the latest run's values.
    syncStats.lastSyncNumbers = syncNumbers;

    // commit writes synchronously, so the stats are saved before the sync thread ends.
    sharedPreferences.edit().putString(SYNC_LOGS, new Gson().toJson(syncStats)).commit();
  }

  /**
   * Does one sync pass, in this order: account check, token and clients, GCM registration,
   * placeholder-id repair, upload, optional download, retry bookkeeping. Each early return leaves
   * an auth or IO count behind so the caller can report why it stopped.
   */
  private void doSync(Account account, String authority, Bundle extras) {
    LogrTag logr = new LogrTag("TimetableSync");

    logr.i("Sync started");

    // Only the account name saved under "accountname" may sync; a missing value counts as a wrong
    // account.
    String accountName = sharedPreferences.getString("accountname", null);
    if (wrongAccount(account, authority, accountName)) {
      logr.i("Wrong account or not authenticated!");
      syncNumbers.authException++;
      return;
    }

    // Cached GCM registration id; null means no id has yet been stored after a successful server
    // insert.
    String gcmId = sharedPreferences.getString("gcm", null);

    // SYNC_EXTRAS_UPLOAD marks a sync that should only push local changes, so syncDown is skipped.
    boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

    Sync service;
    User userService;
    try {
      // One token serves both clients. GoogleAuthException is counted as an auth error and
      // IOException as an IO error, and both end the run.
      String token = getToken(context, account.name);
      service = getSyncEndpoint(context, account.name, token);
      userService = getUserEndpoint(context, account.name, token);
      logr.i("Successfully acquired endpoint");
    } catch (GoogleAuthException e) {
      logr.i("Error getting endpoint: " + e.getMessage());
      syncNumbers.authException++;
      return;
    } catch (IOException e) {
      logr.i("Error getting endpoint: " + e.getMessage());
      syncNumbers.ioException++;
      return;
    }

    // The id is saved only after the server insert succeeds, so a failed registration is tried
    // again next run. A SecurityException is counted and the run goes on with gcmId still null; an
    // IOException ends the run.
    if (gcmId == null) {
      try {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        gcmId = gcm.register("YOUR_GCM_SENDER_ID");
        TimetableUser2 user = userService.gcmId().insert(gcmId).execute();
        sharedPreferences.edit().putString("gcm", gcmId).commit();
      } catch (SecurityException e) {
        logr.i("Error registering gcm: " + e.getMessage());
        syncNumbers.ioException++;
        e.printStackTrace();
      } catch (IOException e) {
        logr.i("Error registering gcm: " + e.getMessage());
        syncNumbers.ioException++;
        e.printStackTrace();
        return;
      }
    }

    // Runs before the timetable ids are read below, so the list and the sync cursors see the
    // replaced ids and not the placeholders.
    fixTimetableIds(userService);

    // Ids of timetables that are not hidden; each sync cursor in syncUp is filtered by this array.
    Cursor cursor = TimetableProviderQueries.getNotHiddenTimetablesCursor(context);
    String[] timetables = new String[cursor.getCount()];
    for (int i = 0; i < timetables.length; i++) {
      cursor.moveToPosition(i);
      timetables[i] = cursor.getString(cursor.getColumnIndex("timetable_id"));
    }
    cursor.close();

    logr.i("Start uploading");
    syncUp(service, userService, gcmId, timetables);
    logr.i("Finished uploading");

    logr.i("Sync is upload only? " + uploadOnly);
    if (!uploadOnly) {
      logr.i("Start downloading");
      syncDown(service);
      logr.i("Finished downloading");
    }

    // "sync_retries" counts consecutive runs with IO errors. Example: runs 1 and 2 fail and store
    // 1 and 2. On run 3 the stored value is 2, so the run is reported as one auth error and zero
    // IO errors and the counter resets. The framework then sees a hard error instead of retrying
    // again. Any run without IO errors resets the counter.
    if (syncNumbers.ioException > 0) {
      int retries = sharedPreferences.getInt("sync_retries", 0);
      if (retries >= 2) {
        syncNumbers.authException = 1;
        syncNumbers.ioException = 0;
        sharedPreferences.edit().putInt("sync_retries", 0).commit();
      } else {
        sharedPreferences.edit().putInt("sync_retries", retries + 1).commit();
      }
    } else {
      sharedPreferences.edit().putInt("sync_retries", 0).commit();
    }

    logr.i("Sync completed! AuthException: " + syncNumbers.authException + ", IoException: " + syncNumbers.ioException);
  }

  /**
   * Returns true when no account is stored or the stored name differs. It also marks that account
   * and authority as not syncable and turns off automatic sync, so the framework stops scheduling
   * it.
   */
  private boolean wrongAccount(Account account, String authority, String accountName) {
    if (accountName == null || !accountName.equals(account.name)) {
      ContentResolver.setIsSyncable(account, authority, 0);
      ContentResolver.setSyncAutomatically(account, authority, false);
      return true;
    }
    return false;
  }

  /**
   * Asks for a token whose audience is the server client id named in the scope string; auth and
   * network failures reach the caller as the declared exceptions.
   */
  private static String getToken(Context context, String accountName) throws GoogleAuthException, IOException {
    return GoogleAuthUtil.getToken(context, accountName, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
  }

  /**
   * Builds the User client. The token is placed directly on a GoogleCredential, which has no
   * refresh data, and the client uses the same application name and root URL as the Sync and Share
   * clients.
   */
  public static User getUserEndpoint(Context context, String accountName, String token) throws GoogleAuthException, IOException {
    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    GsonFactory jsonFactory = new GsonFactory();

    GoogleCredential credential = new GoogleCredential();
    credential.setAccessToken(token);

    User.Builder builder = new User.Builder(transport, jsonFactory, credential);

    builder.setApplicationName("Timetable/1.7.3");

    builder.setRootUrl("https://api.timetable.example/_ah/api/");

    return builder.build();
  }

  /**
   * Builds the Sync client used for entity upload and download. It is set up the same way as the
   * User client.
   */
  public static Sync getSyncEndpoint(Context context, String accountName, String token) throws GoogleAuthException, IOException {
    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    GsonFactory jsonFactory = new GsonFactory();

    GoogleCredential credential = new GoogleCredential();
    credential.setAccessToken(token);

    Sync.Builder builder = new Sync.Builder(transport, jsonFactory, credential);

    builder.setApplicationName("Timetable/1.7.3");

    builder.setRootUrl("https://api.timetable.example/_ah/api/");

    return builder.build();
  }

  /**
   * Convenience overload that gets its own token with the same audience scope and then delegates
   * to the three-argument builder.
   */
  public static Share getShareEndpoint(Context context, String accountName) throws GoogleAuthException, IOException {
    String token = GoogleAuthUtil.getToken(context, accountName, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
    return getShareEndpoint(context, accountName, token);
  }

  /**
   * Builds the Share client in the same way as the other two endpoints.
   */
  public static Share getShareEndpoint(Context context, String accountName, String token) throws GoogleAuthException, IOException {
    HttpTransport transport = AndroidHttp.newCompatibleTransport();
    GsonFactory jsonFactory = new GsonFactory();

    GoogleCredential credential = new GoogleCredential();
    credential.setAccessToken(token);

    Share.Builder builder = new Share.Builder(transport, jsonFactory, credential);

    builder.setApplicationName("Timetable/1.7.3");

    builder.setRootUrl("https://api.timetable.example/_ah/api/");

    return builder.build();
  }

  /**
   * Collects pending rows of the four kinds into one entity list, registers newly created
   * timetables, uploads in batches and applies the per-item replies, and finally removes deleted
   * timetables. A row that is deleted and has state 2 or more is removed locally without being
   * sent. Deleted timetables with a lower state are not uploaded as entities but are collected for
   * removal.
   */
  private void syncUp(Sync service, User userService, String gcmId, String[] timetables) {
    List<TimetableEntity> entities = new ArrayList<>();

    List<String> createdTimetables = new ArrayList<>();
    List<String> deletedTimetables = new ArrayList<>();

    ObjectCursor<Lesson> lessonCursor = TimetableProviderQueries.getLessonSyncCursor(context, timetables);
    // The count is the cursor size, so it includes rows removed locally without being sent.
    syncNumbers.lessonUploaded = lessonCursor.getCount();
    if (lessonCursor.moveToFirst()) {
      do {
        Lesson lesson = lessonCursor.getModel();
        int state = lesson.getState();
        boolean deleted = lesson.isDeleted();

        if (deleted && state >= 2) {
          TimetableProviderCUD.deleteLessonReally(context, lesson.getId(), false);
        } else {
          entities.add(lessonToEntity(lesson));
        }
      } while (lessonCursor.moveToNext());
    }
    lessonCursor.close();

    ObjectCursor<Task> taskCursor = TimetableProviderQueries.getTaskSyncCursor(context, timetables);
    syncNumbers.taskUploaded = taskCursor.getCount();
    if (taskCursor.moveToFirst()) {
      do {
        Task task = taskCursor.getModel();
        int state = task.getState();
        boolean deleted = task.isDeleted();

        if (deleted && state >= 2) {
          TimetableProviderCUD.deleteTaskReally(context, task.getId(), false);
        } else {
          entities.add(taskToEntity(task));
        }
      } while (taskCursor.moveToNext());
    }
    taskCursor.close();

    ObjectCursor<Holiday> holidayCursor = TimetableProviderQueries.getHolidaySyncCursor(context, timetables);
    syncNumbers.holidayUploaded = holidayCursor.getCount();
    if (holidayCursor.moveToFirst()) {
      do {
        Holiday holiday = holidayCursor.getModel();
        int state = holiday.getState();
        boolean deleted = holiday.isDeleted();

        if (deleted && state >= 2) {
          TimetableProviderCUD.deleteHolidayReally(context, holiday.getId(), false);
        } else {
          entities.add(holidayToEntity(holiday));
        }
      } while (holidayCursor.moveToNext());
    }
    holidayCursor.close();

    ObjectCursor<Timetable> timetableCursor = TimetableProviderQueries.getTimetableSyncCursor(context, timetables);
    syncNumbers.timetableUploaded = timetableCursor.getCount();
    if (timetableCursor.moveToFirst()) {
      do {
        Timetable timetable = timetableCursor.getModel();
        int state = timetable.getState();
        boolean deleted = timetable.isDeleted();

        // Timetables have three cases: deleted with state 2 or more is removed locally, deleted
        // with a lower state is queued for server removal, and live rows are uploaded. Live rows
        // with state 2 or more are also queued for id registration.
        if (deleted && state >= 2) {
          TimetableProviderCUD.deleteTimetableReally(context, timetable.getId(), false);
        } else if (deleted) {
          deletedTimetables.add(timetable.getId());
        } else {
          entities.add(timetableToEntity(timetable));
          if (state >= 2) {
            createdTimetables.add(timetable.getId());
          }
        }
      } while (timetableCursor.moveToNext());
    }
    timetableCursor.close();

    // Each new timetable id is registered before any entity is sent. One IOException counts as an
    // auth error and ends syncUp, so no batch is sent and no removal is made this run; the rows
    // keep their states for the next run.
    if (createdTimetables.size() > 0) {
      for (String id : createdTimetables) {
        try {
          userService.timetableId().insert(id).execute();
        } catch (IOException e) {
          e.printStackTrace();
          syncNumbers.authException++;
          return;
        }
      }
    }

    // max 100 per request
    for (int i = 0; i < entities.size(); i += 100) {
      try {
        // Computes the exclusive end of the batch. Example: 250 entities give ranges [0,100),
        // [100,200) and [200,250).
        int end;
        if (i + 100 <= entities.size()) {
          end = i + 100;
        } else {
          end = entities.size();
        }

        // subList is a view of entities, wrapped as-is for the request.
        List<TimetableEntity> sublist = entities.subList(i, end);

        TimetableEntityList list = new TimetableEntityList().setEntries(sublist);

        // The cached GCM id, which may be null, goes with every batch.
        SyncResponseCollection response = service.entity().putAll(list).setGcmId(gcmId).execute();
        List<SyncResponse> responseList = response.getItems();
        if (responseList != null) {
          for (SyncResponse itemResponse : responseList) {
            // A successful reply with the deleted flag removes the row for good; otherwise the
            // row's state is cleared. Timetable replies only clear state. A reply with an error
            // message counts as an IO error and leaves the row as it was, so it is picked up
            // again.
            if (itemResponse.getErrorMessage() == null) {
              String id = itemResponse.getId();
              if (itemResponse.getKind().equals("lesson")) {
                if (itemResponse.getDeleted()) {
                  TimetableProviderCUD.deleteLessonReally(context, id, false);
                } else {
                  TimetableProviderCUD.clearLessonState(context, id);
                }
              } else if (itemResponse.getKind().equals("task")) {
                if (itemResponse.getDeleted()) {
                  TimetableProviderCUD.deleteTaskReally(context, id, false);
                } else {
                  TimetableProviderCUD.clearTaskState(context, id);
                }
              } else if (itemResponse.getKind().equals("holiday")) {
                if (itemResponse.getDeleted()) {
                  TimetableProviderCUD.deleteHolidayReally(context, id, false);
                } else {
                  TimetableProviderCUD.clearHolidayState(context, id);
                }
              } else if (itemResponse.getKind().equals("timetable")) {
                TimetableProviderCUD.clearTimetableState(context, id);
              }
            } else {
              syncNumbers.ioException++;
            }
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        syncNumbers.authException++;
      }
    }

    // Removals run after the uploads. The local timetable is deleted only after the server removal
    // succeeds; a failure keeps it for the next run.
    if (deletedTimetables.size() > 0) {
      for (String id : deletedTimetables) {
        try {
          userService.timetableId().remove(id).execute();
          TimetableProviderCUD.deleteTimetableReally(context, id, true);
        } catch (IOException e) {
          e.printStackTrace();
          syncNumbers.authException++;
        }
      }
    }
  }

  /**
   * Downloads changed entities in one list call and saves each by kind, then stores the new window
   * marks. The marks are written only after every entry has been handled, so an exception leaves
   * the old marks and the next run asks for the same range again.
   */
  private void syncDown(Sync service) {
    try {
      TimetableEntityList list;

      long lastFullSync = sharedPreferences.getLong(LAST_FULL_SYNC, 0);
      long updatedMin;
      // Example: with a stored full-sync mark of 1,000,000 ms, any time after 605,800,000 forces
      // updatedMin 0. Otherwise a stored UPDATED_MIN of 1,000,000 gives 995,000. A stored 3000 is
      // clamped to 0, which is then also treated as a full sync below.
      if (lastFullSync + FULL_SYNC_INTERVAL < System.currentTimeMillis()) {
        updatedMin = 0;
      } else {
        updatedMin = sharedPreferences.getLong(UPDATED_MIN, 0) - 5000;
        updatedMin = Math.max(updatedMin, 0);
      }

      list = service.entity().list(updatedMin).execute();

      if (list.getEntries() != null) {
        // Dispatch is by the kind string; entries of any other kind are skipped.
        for (TimetableEntity entity : list.getEntries()) {
          if (entity.getKind().equals("lesson")) {
            saveDownloadedLesson(entity);
          } else if (entity.getKind().equals("task")) {
            saveDownloadedTask(entity);
          } else if (entity.getKind().equals("holiday")) {
            saveDownloadedHoliday(entity);
          } else if (entity.getKind().equals("timetable")) {
            saveDownloadedTimetable(entity);
          }
        }
      }

      SharedPreferences.Editor editor = sharedPreferences.edit();
      // Only a full download (updatedMin 0) moves the LAST_FULL_SYNC mark, which restarts the
      // seven-day window from the server's returned value.
      if (updatedMin == 0) {
        editor.putLong(LAST_FULL_SYNC, list.getUpdatedMin());
      }
      editor.putLong(UPDATED_MIN, list.getUpdatedMin()).commit();
    } catch (IOException e) {
      e.printStackTrace();
      if (e.getMessage() != null && e.getMessage().contains("401")) {
        syncNumbers.authException++;
      } else {
        syncNumbers.ioException++;
      }
    }
  }

  /**
   * Parses the lesson JSON and marks it synced with state 0, replacing null room, teacher and type
   * with empty strings. A deleted flag on either the entity or the lesson deletes it locally.
   * Otherwise the lesson is inserted if absent or updated only when the local updated is strictly
   * older, so equal timestamps keep the local row. Its subject is upserted too.
   */
  private void saveDownloadedLesson(TimetableEntity entity) {
    syncNumbers.lessonDownloaded++;
    Lesson lesson = new Gson().fromJson(entity.getObject(), Lesson.class);
    lesson.setState(0); // has been synced

    if (lesson.getRoom() == null) lesson.setRoom("");
    if (lesson.getTeacher() == null) lesson.setTeacher("");
    if (lesson.getType() == null) lesson.setType("");

    if (entity.getDeleted() || lesson.isDeleted()) {
      TimetableProviderCUD.deleteLessonReally(context, lesson.getId(), true);
    } else {
      Cursor cursor = TimetableProviderQueries.getLessonCursor(context, lesson.getId());
      if (cursor.getCount() == 0) {
        TimetableProviderCUD.createLesson(context, lesson, false);
      } else {
        long updated = cursor.getLong(cursor.getColumnIndex("updated"));
        if (updated < lesson.getUpdated()) {
          TimetableProviderCUD.updateLesson(context, lesson, false);
        }
      }
      cursor.close();

      Subject subject = new Subject(lesson.getTimetableId(), lesson.getSubject(), lesson.getAbbreviation(), lesson.getColor().intValue());
      // updateSubject returning 0 means no row matched, so the subject is created instead.
      if (TimetableProviderCUD.updateSubject(context, subject) == 0) {
        TimetableProviderCUD.createSubject(context, subject);
      }
    }
  }

  /**
   * Same flow as lessons without the subject step; null subject, custom type and notes become
   * empty strings, and equal timestamps keep the local row.
   */
  private void saveDownloadedTask(TimetableEntity entity) {
    syncNumbers.taskDownloaded++;
    Task task = new Gson().fromJson(entity.getObject(), Task.class);
    task.setState(0); // has been synced

    if (task.getSubject() == null) task.setSubject("");
    if (task.getCustomType() == null) task.setCustomType("");
    if (task.getNotes() == null) task.setNotes("");

    if (entity.getDeleted() || task.isDeleted()) {
      TimetableProviderCUD.deleteTaskReally(context, task.getId(), true);
    } else {
      Cursor cursor = TimetableProviderQueries.getTaskCursor(context, task.getId());
      if (cursor.getCount() == 0) {
        TimetableProviderCUD.createTask(context, task, false);
      } else {
        long updated = cursor.getLong(cursor.getColumnIndex("updated"));
        if (updated < task.getUpdated()) {
          TimetableProviderCUD.updateTask(context, task, false);
        }
      }
      cursor.close();
    }
  }

  /**
   * Same flow as tasks, with no fields defaulted.
   */
  private void saveDownloadedHoliday(TimetableEntity entity) {
    syncNumbers.holidayDownloaded++;
    Holiday holiday = new Gson().fromJson(entity.getObject(), Holiday.class);
    holiday.setState(0); // has been synced

    if (entity.getDeleted() || holiday.isDeleted()) {
      TimetableProviderCUD.deleteHolidayReally(context, holiday.getId(), true);
    } else {
      Cursor cursor = TimetableProviderQueries.getHolidayCursor(context, holiday.getId());
      if (cursor.getCount() == 0) {
        TimetableProviderCUD.createHoliday(context, holiday, false);
      } else {
        long updated = cursor.getLong(cursor.getColumnIndex("updated"));
        if (updated < holiday.getUpdated()) {
          TimetableProviderCUD.updateHoliday(context, holiday, false);
        }
      }
      cursor.close();
    }
  }

  /**
   * Same flow as holidays, except the comparison uses <=, so a server copy with an equal timestamp
   * still overwrites the local timetable.
   */
  private void saveDownloadedTimetable(TimetableEntity entity) {
    syncNumbers.timetableDownloaded++;
    Timetable timetable = new Gson().fromJson(entity.getObject(), Timetable.class);
    timetable.setState(0); // has been synced

    if (entity.getDeleted() || timetable.isDeleted()) {
      TimetableProviderCUD.deleteTimetableReally(context, timetable.getId(), true);
    } else {
      Cursor cursor = TimetableProviderQueries.getTimetableCursor(context, timetable.getId());
      if (cursor.getCount() == 0) {
        TimetableProviderCUD.createTimetable(context, timetable, false);
      } else {
        long updated = cursor.getLong(cursor.getColumnIndex("updated"));
        if (updated <= timetable.getUpdated()) {
          TimetableProviderCUD.updateTimetable(context, timetable, false);
        }
      }
      cursor.close();
    }
  }

  /**
   * Wraps a lesson for upload. Both server and local updated carry the row's updated value, and
   * the full lesson travels as JSON in the object field, which syncDown parses back with Gson.
   */
  private static TimetableEntity lessonToEntity(Lesson lesson) {
    TimetableEntity entity = new TimetableEntity();
    entity.setId(lesson.getId());
    entity.setTimetableId(lesson.getTimetableId());
    entity.setKind("lesson");
    entity.setServerUpdated(lesson.getUpdated());
    entity.setLocalUpdated(lesson.getUpdated());
    entity.setDeleted(lesson.isDeleted());
    entity.setObject(new Gson().toJson(lesson));
    return entity;
  }

  /**
   * A timetable uses its own id as its timetableId.
   */
  private static TimetableEntity timetableToEntity(Timetable timetable) {
    TimetableEntity entity = new TimetableEntity();
    entity.setId(timetable.getId());
    entity.setTimetableId(timetable.getId());
    entity.setKind("timetable");
    entity.setServerUpdated(timetable.getUpdated());
    entity.setLocalUpdated(timetable.getUpdated());
    entity.setDeleted(timetable.isDeleted());
    entity.setObject(new Gson().toJson(timetable));
    return entity;
  }

  /**
   * Same wrapping for tasks.
   */
  public static TimetableEntity taskToEntity(Task task) {
    TimetableEntity entity = new TimetableEntity();
    entity.setId(task.getId());
    entity.setTimetableId(task.getTimetableId());
    entity.setKind("task");
    entity.setServerUpdated(task.getUpdated());
    entity.setLocalUpdated(task.getUpdated());
    entity.setDeleted(task.isDeleted());
    entity.setObject(new Gson().toJson(task));
    return entity;
  }

  /**
   * Same wrapping for holidays.
   */
  public static TimetableEntity holidayToEntity(Holiday holiday) {
    TimetableEntity entity = new TimetableEntity();
    entity.setId(holiday.getId());
    entity.setTimetableId(holiday.getTimetableId());
    entity.setKind("holiday");
    entity.setServerUpdated(holiday.getUpdated());
    entity.setLocalUpdated(holiday.getUpdated());
    entity.setDeleted(holiday.isDeleted());
    entity.setObject(new Gson().toJson(holiday));
    return entity;
  }

  /**
   * Replaces two placeholder timetable ids in two passes. Each pass runs only if the timetable,
   * lessons, tasks or holidays hold a row for that placeholder. The first pass asks the User
   * service for the default id; if that fails it counts an IO error and returns, skipping the
   * second pass. The second pass uses a random UUID made locally. Each pass rewrites lessons,
   * tasks, holidays and subjects, then the current-timetable preference, then the timetable row,
   * and then sends one notification.
   */
  private void fixTimetableIds(User userService) {
    String placeholderId = "default_timetable_id";
    Cursor timetableCursor = TimetableProviderQueries.getTimetableCursor(context, placeholderId);
    Cursor lessonCursor = TimetableProviderQueries.getAllLessonsCursor(context, placeholderId);
    Cursor taskCursor = TimetableProviderQueries.getTasksCursor(context, 0, 1, placeholderId);
    Cursor holidayCursor = TimetableProviderQueries.getHolidayCursor(context, placeholderId);
    if (timetableCursor.moveToFirst() || lessonCursor.moveToFirst() || taskCursor.moveToFirst() || holidayCursor.moveToFirst()) {
      try {
        String newId = userService.timetableId().getDefault().execute().getId();

        ContentValues lessonValues = new ContentValues();
        // Rows whose json column equals the placeholder get the new id in that column.
        lessonValues.put("json", newId);
        lessonValues.put("state", 1);
        // A current updated value makes these rows newer than any older server copy, which the
        // strict < checks in the saveDownloaded methods then keep.
        lessonValues.put("updated", System.currentTimeMillis());
        context.getContentResolver().update(TimetableProviderContract.Lessons.CONTENT_URI, lessonValues, "json = ?", new String[]{placeholderId});

        ContentValues taskValues = new ContentValues();
        taskValues.put("json", newId);
        taskValues.put("state", 1);
        taskValues.put("updated", System.currentTimeMillis());
        context.getContentResolver().update(TimetableProviderContract.Tasks.CONTENT_URI, taskValues, "json = ?", new String[]{placeholderId});

        ContentValues holidayValues = new ContentValues();
        holidayValues.put("json", newId);
        holidayValues.put("state", 1);
        holidayValues.put("updated", System.currentTimeMillis());
        context.getContentResolver().update(TimetableProviderContract.Holidays.CONTENT_URI, holidayValues, "json = ?", new String[]{placeholderId});

        ContentValues subjectValues = new ContentValues();
        subjectValues.put("json", newId);
        context.getContentResolver().update(TimetableProviderContract.Subjects.CONTENT_URI, subjectValues, "json = ?", new String[]{placeholderId});

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // When "current_timetable" is unset the default equals the first placeholder, so this pass
        // switches it to the new id and refreshes both widgets and NoteMuteUtil.
        String current = prefs.getString("current_timetable", "default_timetable_id");
        if (current.equals(placeholderId)) {
          prefs.edit().putString("current_timetable", newId).commit();
          TimetableUpdateService.updateWidget(this.context);
          TasksUpdateService.updateWidget(this.context);
          NoteMuteUtil.initialize(context, TimetableSyncAdapter.class.toString(), true);
        }

        // For the timetable row itself the id column is timetable_id, not json, and it is updated
        // after all rows that point to it.
        ContentValues timetableValues = new ContentValues();
        timetableValues.put("timetable_id", newId);
        timetableValues.put("state", 1);
        timetableValues.put("updated", System.currentTimeMillis());
        context.getContentResolver().update(TimetableProviderContract.Timetables.CONTENT_URI, timetableValues, "timetable_id = ?", new String[]{placeholderId});

        TimetableProviderCUD.notifyTimetableUpdate(context, false);
      } catch (IOException e) {
        syncNumbers.ioException++;
        e.printStackTrace();
        timetableCursor.close();
        lessonCursor.close();
        taskCursor.close();
        holidayCursor.close();
        return;
      }
    }
    timetableCursor.close();
    lessonCursor.close();
    taskCursor.close();
    holidayCursor.close();

    placeholderId = "null-1234";
    timetableCursor = TimetableProviderQueries.getTimetableCursor(context, placeholderId);
    lessonCursor = TimetableProviderQueries.getAllLessonsCursor(context, placeholderId);
    taskCursor = TimetableProviderQueries.getTasksCursor(context, 0, 1, placeholderId);
    holidayCursor = TimetableProviderQueries.getHolidayCursor(context, placeholderId);
    if (timetableCursor.moveToFirst() || lessonCursor.moveToFirst() || taskCursor.moveToFirst() || holidayCursor.moveToFirst()) {
      // Made locally with no network call, so this pass has no failure branch.
      String id = UUID.randomUUID().toString();

      ContentValues lessonValues = new ContentValues();
      lessonValues.put("json", id);
      lessonValues.put("state", 1);
      lessonValues.put("updated", System.currentTimeMillis());
      context.getContentResolver().update(TimetableProviderContract.Lessons.CONTENT_URI, lessonValues, "json = ?", new String[]{placeholderId});

      ContentValues taskValues = new ContentValues();
      taskValues.put("json", id);
      taskValues.put("state", 1);
      taskValues.put("updated", System.currentTimeMillis());
      context.getContentResolver().update(TimetableProviderContract.Tasks.CONTENT_URI, taskValues, "json = ?", new String[]{placeholderId});

      ContentValues holidayValues = new ContentValues();
      holidayValues.put("json", id);
      holidayValues.put("state", 1);
      holidayValues.put("updated", System.currentTimeMillis());
      context.getContentResolver().update(TimetableProviderContract.Holidays.CONTENT_URI, holidayValues, "json = ?", new String[]{placeholderId});

      ContentValues subjectValues = new ContentValues();
      subjectValues.put("json", id);
      context.getContentResolver().update(TimetableProviderContract.Subjects.CONTENT_URI, subjectValues, "json = ?", new String[]{placeholderId});

      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

      // The fallback equals the first placeholder, not this one, so an unset preference is left
      // alone in this pass.
      String current = prefs.getString("current_timetable", "default_timetable_id");
      if (current.equals(placeholderId)) {
        prefs.edit().putString("current_timetable", id).commit();
        TimetableUpdateService.updateWidget(this.context);
        TasksUpdateService.updateWidget(this.context);
        NoteMuteUtil.initialize(context, TimetableSyncAdapter.class.toString(), true);
      }

      ContentValues timetableValues = new ContentValues();
      timetableValues.put("timetable_id", id);
      timetableValues.put("state", 1);
      timetableValues.put("updated", System.currentTimeMillis());
      context.getContentResolver().update(TimetableProviderContract.Timetables.CONTENT_URI, timetableValues, "timetable_id = ?", new String[]{placeholderId});

      TimetableProviderCUD.notifyTimetableUpdate(context, false);
    }
    timetableCursor.close();
    lessonCursor.close();
    taskCursor.close();
    holidayCursor.close();
  }

  /**
   * JSON-serialized record under SYNC_LOGS: syncNumbers holds totals over all runs,
   * lastSyncNumbers and the other fields describe only the latest run.
   */
  public static class SyncStats {
    public SyncNumbers syncNumbers;
    public long lastSyncDate;
    public String lastSyncDateText;
    public boolean lastSyncUploadOnly;
    public SyncNumbers lastSyncNumbers;
  }

  /**
   * Counters filled during one run. Upload counts are sync cursor sizes; download counts include
   * every entity handled, deletions too. ioException and authException decide the SyncResult error
   * type.
   */
  public static class SyncNumbers {
    public int ioException;
    public int authException;
    public int lessonUploaded;
    public int taskUploaded;
    public int holidayUploaded;
    public int timetableUploaded;
    public int lessonDownloaded;
    public int taskDownloaded;
    public int holidayDownloaded;
    public int timetableDownloaded;
  }
}
