/*
 * Drives the app's DashClock extension service end to end under Robolectric, with the test acting
 * as the DashClock host. bindAsDashClock checks the service's manifest entry, makes the binder
 * caller look like the DashClock package, binds the service and calls onInitialize with the host
 * stub. Each test then calls update, which triggers onUpdate and takes the next published item
 * from the shared queue. Lessons and holidays go in through the content-provider helpers. Before
 * each test, the helpers from NoteMuteReceiverTest keep the real clock clear of midnight and reset
 * the database singleton.
 */
package com.dorderex.timetable.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;

import com.dorderex.timetable.data.TimetableProviderCUD;
import com.dorderex.timetable.data.TimetableProviderQueries;
import com.dorderex.timetable.data.model.Holiday;
import com.dorderex.timetable.data.model.Lesson;
import com.dorderex.timetable.notemute.NoteMuteReceiverTest;
import com.dorderex.timetable.ui.MainActivity;
import com.dorderex.timetable.utils.TimeUtil;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An example host that finds and binds the extension the way DashClock does and records what it
 * publishes.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableDashClockExtensionTest {
    /**
     * Package name given to the fake installed package; the calling UID is mapped to it, so the
     * service sees its caller as DashClock.
     */
    private static final String DASHCLOCK = "net.nurik.roman.dashclock";
    /**
     * Queued in place of a null publish, because a LinkedBlockingQueue rejects null elements.
     * Tests compare against it to mean that nothing is shown.
     */
    private static final Object NOTHING = new Object();

    private Application app;
    private Calendar now;
    private ServiceController<TimetableDashClockExtension> controller;
    private IExtension extension;
    /**
     * Filled by the host stub, which may run on the extension's own thread, and drained one item
     * per update call.
     */
    private final BlockingQueue<Object> published = new LinkedBlockingQueue<>();

    /**
     * Stands in for DashClock's side of the binder. Only publishUpdate records anything; the
     * watch-URI and screen-on requests are accepted and dropped.
     */
    private final IExtensionHost.Stub host = new IExtensionHost.Stub() {
        @Override
        public void publishUpdate(ExtensionData data) {
            published.add(data == null ? NOTHING : data);
        }

        @Override
        public void addWatchContentUris(String[] contentUris) {
        }

        @Override
        public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
        }

        @Override
        public void removeAllWatchContentUris() {
        }
    };

    @Before
    public void setUp() throws Exception {
        NoteMuteReceiverTest.awayFromMidnight();
        NoteMuteReceiverTest.freshDatabase();
        app = RuntimeEnvironment.getApplication();
        now = Calendar.getInstance();
        // The query creates the database and the active timetable before lessons are inserted.
        // Idling the main looper lets any work it posted finish first.
        TimetableProviderQueries.getLessonCount(app, TimetableProviderQueries.getActiveTimetableId(app));
        shadowOf(Looper.getMainLooper()).idle();
        bindAsDashClock();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void publishesCurrentLessonToHost() throws Exception {
        createLessonNow("101", "Lecture");

        // The cast throws ClassCastException if the extension published null, because update then
        // returns NOTHING.
        ExtensionData data = (ExtensionData) update();

        assertTrue(data.visible());
        assertEquals("Bio", data.status());
        assertEquals("Biology", data.expandedTitle());
        Calendar start = (Calendar) now.clone();
        // The body starts with the lesson's start time in the device's time format. now is the
        // start minute and the short format shows no seconds, so both sides match.
        String time = android.text.format.DateFormat.getTimeFormat(app).format(start.getTime());
        assertEquals(time + ", Lecture in room 101", data.expandedBody());
        Intent click = data.clickIntent();
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        // The click opens MainActivity with navigation 1 and the lesson serialized as a byte
        // array.
        assertEquals(1, click.getIntExtra("navigation", 0));
        assertNotNull(click.getByteArrayExtra("lessonobject"));
    }

    // On a holiday, or with no lesson left today, nothing is shown.
    @Test
    public void publishesNothingOnHolidayOrWithoutLesson() throws Exception {
        // With no lesson stored yet, the extension publishes null, which arrives here as NOTHING.
        assertEquals(NOTHING, update());

        createLessonNow("101", "Lecture");
        // The holiday spans today's UTC date from its start through one millisecond before the
        // next day. The lesson is still stored, so the holiday alone must hide it.
        Calendar day = TimeUtil.getUTCCalendar();
        TimeUtil.setCalToTime(day, 0);
        TimetableProviderCUD.createHoliday(app, new Holiday(0, null,
                TimetableProviderQueries.getActiveTimetableId(app), "Summer",
                day.getTimeInMillis(), day.getTimeInMillis() + TimeUnit.DAYS.toMillis(1) - 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(NOTHING, update());
    }

    private void bindAsDashClock() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(DashClockExtension.ACTION_EXTENSION);
        ServiceInfo info = null;
        // Every service answering the extension action is returned; only those in this app's
        // package are kept, and the last match wins.
        for (ResolveInfo ri : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (ri.serviceInfo.packageName.equals(app.getPackageName())) {
                info = ri.serviceInfo;
            }
        }
        assertNotNull(info);
        assertEquals(DashClockExtension.PERMISSION_READ_EXTENSION_DATA, info.permission);
        // DashClock reads these from the resolved service: protocol version 2, the read
        // permission, a description, a label and an icon.
        assertEquals(2, info.metaData.getInt("protocolVersion"));
        assertEquals("Shows the current or next lesson", info.metaData.getString("description"));
        assertEquals("Timetable", info.loadLabel(pm).toString());
        assertTrue(info.getIconResource() != 0);

        // DashClock's own package and signature, so the extension accepts the caller.
        Field field = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        // The expected signature sits in a private static field of the library class, so the fake
        // package carries exactly the value the extension compares with.
        field.setAccessible(true);
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = DASHCLOCK;
        dashClock.signatures = new Signature[]{(Signature) field.get(null)};
        shadowOf(pm).installPackage(dashClock);
        // UID 10123 is tied to the fake package and then set as the binder caller, so a lookup of
        // the calling UID resolves to DashClock's package name.
        shadowOf(pm).setPackagesForUid(10123, DASHCLOCK);
        ShadowBinder.setCallingUid(10123);

        ComponentName component = new ComponentName(info.packageName, info.name);
        intent.setComponent(component);
        controller = Robolectric.buildService(TimetableDashClockExtension.class, intent).create();
        // Robolectric does not perform a real bind. Registering the binder returned by onBind for
        // this intent lets bindService hand it to the connection below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                controller.get().onBind(intent));
        IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so bound[0] is set only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        extension = IExtension.Stub.asInterface(bound[0]);
        // Handing over the host stub is what routes publishUpdate into the queue; without it,
        // every update would wait out its timeout.
        extension.onInitialize(host, false);
    }

    private Object update() throws Exception {
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        // Waits up to ten seconds, because the publish may come from another thread. A timeout
        // returns null and fails the assertion.
        Object data = published.poll(10, TimeUnit.SECONDS);
        assertNotNull(data);
        return data;
    }

    private void createLessonNow(String room, String type) {
        // Start in minutes of the day: for example, 14:05 gives 845, and the lesson ends three
        // minutes later at 848. The weekday is Calendar's value, with Sunday as 1, minus one.
        int start = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        TimetableProviderCUD.createLesson(app, new Lesson(0, null,
                TimetableProviderQueries.getActiveTimetableId(app), "Biology", "Bio", 0xff4caf50,
                0, now.get(Calendar.DAY_OF_WEEK) - 1, 1, start, start + 3, room, type, ""));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
