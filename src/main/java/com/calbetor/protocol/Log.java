/*
 * Static helpers that send messages to the Android log under one tag; the Throwable overloads
 * first turn the full stack trace into text, then log it at error level (Error) or debug level
 * (Debug).
 */
package com.calbetor.protocol;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log操作
 */
public class Log {
	private static final String TAG = "JPProtocol";

	public static void Error(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void Error(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		Error(sw.toString());
	}

	public static void Debug(Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		android.util.Log.d(TAG, sw.toString());
	}

	public static void Info(String msg) {
		android.util.Log.i(TAG, msg);
	}
}
