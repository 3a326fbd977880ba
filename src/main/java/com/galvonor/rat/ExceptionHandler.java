/*
 * Installs itself as the default handler for uncaught exceptions on every thread. When a thread
 * dies with one, it prints the stack trace into a string and starts the given report activity with
 * that text in the EXTRA_STACK_TRACE extra. register has to run before a crash can be caught.
 */
package com.galvonor.rat;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Catches uncaught exceptions and opens the report screen with the stack trace. */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Key under which the report activity reads the trace text.
	 */
	public static final String EXTRA_STACK_TRACE = "stackTrace";

	private final Context context;
	private final Class<?> reportActivity;
	private final Thread.UncaughtExceptionHandler previous;

	private ExceptionHandler(Context context, Class<?> reportActivity, Thread.UncaughtExceptionHandler previous) {
		this.context = context;
		this.reportActivity = reportActivity;
		this.previous = previous;
	}

	public static void register(Context ctx, Class<?> reportActivity) {
		// If a handler of this class is already installed, its saved predecessor is kept instead,
		// so calling register twice does not wrap one ExceptionHandler in another.
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ExceptionHandler)
			current = ((ExceptionHandler) current).previous;
		// Only the application context is kept, so an activity passed as ctx is not held by the
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(
				new ExceptionHandler(ctx.getApplicationContext(), reportActivity, current));
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Intent intent = new Intent(context, reportActivity);
		intent.putExtra(EXTRA_STACK_TRACE, trace.toString());
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
