/*
 * Writes timestamped log lines to per-day text files in a Logs folder under the app's external
 * files directory. init() must run first: it sets the static log path and prunes old files. Until
 * then, every write is dropped and a logcat error is printed instead. The level methods v, d, i, w
 * and e, and both log overloads, all go through writeToFile. That method appends one line per call
 * to the file for the current date.
 */
package com.obmenia.newphone.start;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志输出到文件
 */
public class LogToFile {
	public static final boolean DEBUG_FLAG = true;
	private static String TAG="LogToFile";
	private static String logPath;
	/**
	 * The day-only pattern names the file, so all entries from one calendar day share a file. The
	 * full pattern stamps each line.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * A single Date is reused for every line stamp, and writeToFile resets its time before each
	 * format.
	 */
	private static Date date = new Date();
	/* 日志等级 */
	private static final char VERBOSE = 'v';
	private static final char DEBUG = 'd';
	private static final char INFO = 'i';
	private static final char WARN = 'w';
	private static final char ERROR = 'e';

	public static void init(Context context) {
		logPath = getFilePath(context) + "/Logs";
		DeleteHistoryLog();
	}

	public static String getLogPath() {
		return logPath;
	}

	/**
	 * 删除7天前的历史日志
	 */
	private static void DeleteHistoryLog() {

		File logFile	 = new File(logPath);
		File newfile[] = logFile.listFiles();
		// listFiles returns null when the folder does not exist yet, for example before the first
		// write, so there is nothing to prune.
		if (newfile == null) return;
		Date olddata, dateNow = new Date();
		for (File fName : newfile)
		{
			olddata	  = new Date(fName.lastModified());
			// Age is counted in whole days by truncating division. A file modified 7.9 days ago
			// gives 7 and is kept; one modified 8 days ago gives 8 and is deleted. A modification
			// time in the future gives a negative interval and is also deleted.
			int nDayInterval = (int)((dateNow.getTime() - olddata.getTime()) / (1000 * 60 * 60 * 24));
			if (nDayInterval < 0 || nDayInterval > 7)
			{
				fName.delete();
			}
		}
	}

	private static String getFilePath(Context context) {
		return context.getExternalFilesDir(null).getPath();
	}

	public static void v(String tagRecord, String message) {
		writeToFile(VERBOSE, tagRecord, message);
	}

	public static void d(String tagRecord, String message) {
		writeToFile(DEBUG, tagRecord, message);
	}

	public static void i(String tagRecord, String message) {
		writeToFile(INFO, tagRecord, message);
	}

	public static void w(String tagRecord, String message) {
		writeToFile(WARN, tagRecord, message);
	}

	public static void e(String tagRecord, String message) {
		writeToFile(ERROR, tagRecord, message);
	}

	public static void log(String message) {
		i("", message);
	}

	/**
	 * Writes two error entries: first the message, then the full stack trace as text.
	 */
	public static void log(String message, Exception e) {
		LogToFile.e("", message);
		LogToFile.e("", Log.getStackTraceString(e));
	}

	/**
	 * 根据tag, msg和等级，输出日志
	 *
	 * @param level
	 * @param label
	 * @param msg
	 */
	private static void writeToFile(char level, String label, String msg) {
		if (logPath != null) {
			// The file name is rebuilt from the current date on every call, so writes after
			// midnight go to a new file without calling init again.
			String logFile = logPath + "/log_" + dateFormat.format(new Date()) + ".log";
			LogToFile.date.setTime(System.currentTimeMillis());
			String message =  dateTimeFormat.format(LogToFile.date) + " " + level + " " + label + " " + msg + "\n";
			BufferedWriter out = null;
			File file = new File(logPath);
			// The folder is created on write if it is missing, because init only lists it and
			// never creates it.
			if( !file.exists() ) {
				file.mkdirs();
			}
			try {
				// The file is opened in append mode and closed in finally on every call. I/O
				// failures are only printed and are never thrown to the caller.
				out = new BufferedWriter( new OutputStreamWriter(
						new FileOutputStream(logFile, true)));
				out.write(message);

			} catch (FileNotFoundException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.e(TAG, "logPath == null" + " ，未初始化LogToFile");
		}

}}
