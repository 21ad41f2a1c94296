/*
 * Installs itself as the process-wide uncaught exception handler. It writes the thread name and
 * stack trace through LogToFile, then passes the exception to the handler that was installed
 * before it.
 */
package com.obmenia.newphone.start;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：先写入日志文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping this step on a second init stops it from storing itself as the previous
        // handler, which would make it call itself without end.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogToFile.e("CrashHandler", "程序异常退出(" + thread.getName() + ")：" + Log.getStackTraceString(ex));
        // When no earlier handler was set, the exception is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
