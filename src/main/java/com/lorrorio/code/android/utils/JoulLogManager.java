/*
 * Configures java.util.logging from a properties stream. It optionally adds a rotating file
 * handler to the root logger, then sets the root level and records whether debug-level logging is
 * on. Each call with file logging enabled adds one more handler, so configure belongs at startup.
 * FileFormatter renders each record as a timestamped line followed by any stack trace.
 */
package com.lorrorio.code.android.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lorrorio.code.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JoulLogManager
{
	protected static boolean isDebug;

	public static void configure(InputStream propertiesStream, Context context)
	{
		Properties properties = new Properties();

		// If loading fails, the properties stay empty and every setting below falls back to its
		// default.
		try { properties.load(propertiesStream); }
		catch (Throwable e) {
			Log.w(JoulLogManager.class.getName(), "");
		}
		Logger rootLogger = Logger.getLogger("");

		if (properties.getProperty("logInFile", "true").equals("true"))
		{
			try {
				String appName;
				if (context.getString(R.string.app_name) != null) {
					appName = context.getString(R.string.app_name);
				} else {
					appName = context.getApplicationInfo().className;
				}

				// get the log directory, either app-specific or on the sd card
				String logDirectoryName = properties.getProperty("logDirectoryName", appName);
				// %g is the FileHandler generation number, so with the default name the files
				// rotate as <appName>-0.log, <appName>-1.log and so on.
				String logFileName = properties.getProperty("logFileName", appName + "-%g.log");

				File logDir = logDir(logDirectoryName, context);
				if (logDir == null) {
					Log.w(JoulLogManager.class.getName(), "Unable to access a log directory");
					return;
				}

				File logFile = new File(logDir, logFileName);
				if (!logFile.exists())
					logFile.createNewFile();

				// Each file holds at most 20971520 bytes (20 MiB), and 10 generations are kept.
				FileHandler fileHandler = new FileHandler(logFile.getAbsolutePath(), 20971520, 10);
				fileHandler.setFormatter(new FileFormatter());
				rootLogger.addHandler(fileHandler);
			}
			catch (IOException e) { Log.w(JoulLogManager.class.getName(), e); }
		}
		// An unknown level name throws IllegalArgumentException out of configure. isDebug is true
		// for FINE (500) and anything finer, such as FINEST (300), and false for INFO (800).
		Level logLevel = Level.parse(properties.getProperty("logLevel", "FINE"));
		rootLogger.setLevel(logLevel);
		isDebug = logLevel.intValue() <= Level.FINE.intValue();
	}

	public static File logDir(String logDirectoryName, Context context) throws IOException
	{
		// From Android 11 (API R) on, the app-specific external directory is used and the name is
		// ignored. Earlier versions use a named folder under the public Documents directory, or
		// null when external storage is not mounted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return appSpecificLogDir(context);
		else
			return legacyLogDir(logDirectoryName);
	}

	public static File legacyLogDir(String logDirectoryName) throws IOException
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File logDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
					+ "/" + logDirectoryName);
			logDir.mkdirs();
			return logDir;
		}
		return null;
	}

	public static File appSpecificLogDir(Context context)
	{
		return context.getExternalFilesDir(null);
	}

	public static boolean isDebug() { return isDebug; }


	public static class FileFormatter extends Formatter
	{
		final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		@Override
		public String format(LogRecord rec) {
			// Produces "yyyy/MM/dd HH:mm:ss, [LEVEL] message" from the raw message text, without
			// parameter substitution. If an exception is attached, its simple class name and
			// message follow, then one "\tat method(File:line)" line per stack frame.
			StringBuilder buf = new StringBuilder(dateFormat.format(new Date(rec.getMillis())));

			buf.append(", [");
			buf.append(rec.getLevel().toString());
			buf.append("] ");
			buf.append(rec.getMessage());
			buf.append("\n");

			Throwable exc = rec.getThrown();
			if (exc != null)
			{
				buf.append(exc.getClass().getSimpleName());
				buf.append(": ");
				buf.append(exc.getMessage());
				buf.append("\n");
				for (StackTraceElement ste: exc.getStackTrace())
				{
					buf.append("\tat ");
					buf.append(ste.getMethodName());
					buf.append("(");
					buf.append(ste.getFileName());
					buf.append(":");
					buf.append(ste.getLineNumber());
					buf.append(")\n");
				}
			}
			return buf.toString();
		}
	}
}
