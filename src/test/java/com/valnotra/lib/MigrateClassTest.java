/*
 * Robolectric tests for MigrateClass that serve a canned HTML page from a local HTTP server, point
 * the class's link at it and run migrate. Each test then checks the latest AlertDialog. The page
 * holds divs whose class is a package name, and only the div for this app should supply the
 * dialog's title, message and download URL.
 */
package com.valnotra.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The JDK's HttpServer on 127.0.0.1 stands in for the migration page's host.
@RunWith(RobolectricTestRunner.class)
public class MigrateClassTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	String app = activity.getPackageName();

	AlertDialog migrate(String page) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the link.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes();
			// The declared length is the byte count, so the Content-Length header matches what is
			// written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Running async tasks inline makes the page fetch finish inside migrate().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MigrateClass migrateClass = new MigrateClass(activity);
		migrateClass.mLink = "http://127.0.0.1:" + server.getAddress().getPort() + "/migrate.html";
		migrateClass.migrate();
		server.stop(0);
		// The dialog is posted to the paused main looper, so it only appears after idling.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The paragraphs are left unclosed, so the page's parser has to split title, message and
	 * new_url by their class alone.
	 */
	static String element(String app, String title) {
		return "<div class='" + app + "'><p class='title'>" + title + "<p class='message'>Hi " + app
				+ "<p class='new_url'>http://new.example/" + app + "</div>";
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticeShowsThisAppsElementAndDownloadOpensItsUrl() throws Exception {
		assertTrue(new MigrateClass(activity).mLink.startsWith("https://"));
		String page = element("other.app", "Other") + element(app, "Moved");
		AlertDialog dialog = migrate(page);
		assertEquals("Moved", shadowOf(dialog).getTitle());
		assertEquals("Hi " + app, shadowOf(dialog).getMessage());
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Cancel must start no activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A fresh dialog is built here because the first one was dismissed by Cancel.
		migrate(page).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://new.example/" + app, started.getDataString());
	}

	@Test
	public void nullTitleShowsAttention() throws Exception {
		// A title that is the literal text "null" is shown as "Attention".
		assertEquals("Attention", shadowOf(migrate(element(app, "null"))).getTitle());
	}

	@Test
	public void pageWithoutThisAppShowsNoDialog() throws Exception {
		// Without a matching element, getLatestAlertDialog returns null.
		assertNull(migrate(element("other.app", "Other")));
	}
}
