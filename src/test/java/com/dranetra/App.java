package com.dranetra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dranetra.activities.BaseActivity;
import com.dranetra.activities.DataBaseActivity;
import com.dranetra.activities.JoinShowActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.manateeworks.cameraDemo.ActivityCapture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app the way a user does: taps, typed text, and the screens that each step opens. */
public final class App {
    private App() {
    }

    /**
     * Sets the statics that outlive a test in Robolectric's shared class loader to what a new
     * process starts with: the app's sync and lookup state, and FileProvider's cached roots, which
     * name the previous test's files directory.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        BaseActivity.lastEventToken = "";
        setStatic(DataBaseActivity.class, "leadSyncFailCount", 0);
        setStatic(DataBaseActivity.class, "lastLeadSyncAttemptTime", 0L);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** AsyncTasks run at once on the calling thread; their results post to the main looper. */
    public static void inlineTasks() {
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on the app's own threads. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Starts the screen that the given one opened last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened from " + from.getClass().getSimpleName(), intent);
        try {
            return (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Leaves a show's sessions page once its first room poll is shown, so that no poll runs on:
     * each poll reopens the show's database, and would create a deleted database file anew.
     */
    public static void leave(SessionsPageActivity page) {
        waitFor(() -> !text(page, R.id.sessions_page_occupancy_text)
                .equals(page.getString(R.string.layout_sessions_page_occupancy_unknown)));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
    }

    /** Hands the result of a screen opened for a result back to its opener once it has finished. */
    public static void returnResult(Activity opener, Activity opened) {
        waitFor(opened::isFinishing);
        shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(),
                shadowOf(opened).getResultIntent());
        idle();
    }

    /** The token of the show a screen is opened for; it names the show's database file. */
    public static String token(Activity activity) {
        return activity.getIntent().getStringExtra("DataBaseToken");
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a TextView inside a view such as a list row. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Taps a scan button and hands back what the scanner stand-in reads: the given text. */
    public static void scan(Activity screen, int button, String text) {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(screen, button);
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no scanner was opened from " + screen.getClass().getSimpleName(), request);
        Activity scanner = Robolectric.buildActivity(ActivityCapture.class,
                request.putExtra(ActivityCapture.EXTRA_SCAN_TEXT, text)).create().get();
        shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    public static AlertDialog dialog() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog is showing", dialog);
        return dialog;
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The dialog's message, or null when it has none. */
    public static String message(AlertDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /** Connects the device to Wi-Fi, or leaves it with no network. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The first column of every row the query gives, read from an SQLite file such as a show's database. */
    public static List<String> query(File database, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** The first column of the query's first row, as a number: a COUNT(*), say. */
    public static long queryLong(File database, String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    /** Runs a statement that changes an SQLite file. */
    public static void execute(File database, String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    /**
     * Joins a show as a new device does: the registration code, the nickname and terms, the
     * database download, and the first room of the list. Returns the sessions page it ends on.
     */
    public static SessionsPageActivity joinShow(String code, String nickname) {
        inlineTasks();
        JoinShowActivity join = start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        type(join, R.id.join_show_activation_code_edittext, code);
        click(join, R.id.join_show_activation_code_btn);
        Activity result = next(join);
        click(result, R.id.join_show_result_done_btn);
        Activity profile = next(result);
        type(profile, R.id.join_show_profile_device_nickname, nickname);
        click(profile, R.id.join_show_profile_terms_checkbox);
        click(profile, R.id.join_show_profile_done_btn);
        Activity download = next(profile);
        Activity room = next(download);
        AlertDialog rooms = dialog();
        ListView list = rooms.findViewById(R.id.sessions_select_room_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        press(rooms, DialogInterface.BUTTON_POSITIVE);
        return next(room);
    }
}
