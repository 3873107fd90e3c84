/*
 * Robolectric tests that run MainActivity against a local MockWebServer and check which update
 * dialog appears and what its buttons do. start queues a versions JSON body, sets the
 * okulaile.update.url system property to the server, builds the activity and waits for the check
 * to settle. dialog then checks the latest AlertDialog's texts, and click presses a button and
 * runs the work it posts.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import okhttp3.mockwebserver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final String APP = "com.elnedor.okulaile.erseegitimkurumlari";
    private final MockWebServer server = new MockWebServer();

    private Activity start(String versions) {
        if (versions != null)
            server.enqueue(new MockResponse().setBody("{\"android\":{\"" + APP + "\":{" + versions + "}}}"));
        System.setProperty("okulaile.update.url", server.url("/").toString());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request runs on OkHttp threads, so the main looper is idled until it is empty and no
        // "OkHttp http" thread remains, or until 10 seconds pass; do-while guarantees at least one
        // pass.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && (!shadowOf(Looper.getMainLooper()).isIdle()
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"))));
        return activity;
    }

    private static AlertDialog dialog(int title, int message) {
        // Returns the most recently created dialog; tests that expect no dialog check it for null
        // instead.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Compares the resolved resource strings, not the ids, with what the dialog shows.
        assertEquals(dialog.getContext().getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs anything the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void optionalUpdateCanBeCancelled() {
        // Latest 9.0 with minimum 7.0 expects the optional dialog; a minimum of 8.5 expects the
        // forced one.
        Activity activity = start("\"version\":9.0,\"minversion\":7.0");
        AlertDialog dialog = dialog(R.string.update_dialog_title, R.string.update_dialog_message);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Cancelling must not launch the store.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateHasNoCancelAndStaysOnBack() {
        start("\"version\":9.0,\"minversion\":8.5");
        AlertDialog dialog = dialog(R.string.forceupdate_dialog_title, R.string.forceupdate_dialog_message);
        // The forced dialog hides its cancel button rather than removing it.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Neither back nor the update button may dismiss the forced dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void updateOpensStorePageInMarketOrElseBrowser() {
        // Without minversion, only the optional dialog is expected.
        Activity activity = start("\"version\":9.0");
        AlertDialog dialog = dialog(R.string.update_dialog_title, R.string.update_dialog_message);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP));
        // filterEquals compares action and URI, ignoring extras.
        assertTrue(market.filterEquals(shadowOf(activity).getNextStartedActivity()));

        // Makes startActivity throw when no activity resolves the intent; the market intent has
        // none, so the next click must fall back to the browser URL registered below.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(browser.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void noDialogWhenUpToDateUnlistedOrServerFails() throws Exception {
        // Equal version and minversion must show nothing.
        start("\"version\":8.0,\"minversion\":8.0");
        // An empty android map lacks APP; the check must log a NullPointerException under the
        // Crashlytics tag instead of showing a dialog.
        server.enqueue(new MockResponse().setBody("{\"android\":{}}"));
        start(null);
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(0).throwable instanceof NullPointerException);
        // Covers a 500 reply, then a refused connection after shutdown.
        server.enqueue(new MockResponse().setResponseCode(500));
        start(null);
        server.shutdown();
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
