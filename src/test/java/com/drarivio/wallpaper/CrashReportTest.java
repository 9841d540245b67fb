/*
 * Checks that the application installs CustomExceptionHandler as the default handler. When
 * onCreate runs again on top of another handler, a crash is written as a report file under
 * external storage and still reaches that earlier handler.
 */
package com.drarivio.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashWritesReportAndReachesPreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof CustomExceptionHandler);
		Throwable[] passed = new Throwable[1];
		// The recording lambda becomes the "previous" handler that the second onCreate wraps, so
		// the pass-through can be observed without a real default handler ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
		try {
			((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
			RuntimeException crash = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passed[0]);
			// Exactly one report is expected in the drarivio directory, holding the stack trace
			// and a "Root:" line with the package name.
			File[] reports = new File(Environment.getExternalStorageDirectory(), "drarivio").listFiles();
			assertEquals(1, reports.length);
			String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
			assertTrue(report.contains("java.lang.RuntimeException: boom"));
			assertTrue(report.contains("Root: com.drarivio.wallpaper"));
		} finally {
			// Restoring the handler found at the start keeps the lambda from leaking into later
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}
}
