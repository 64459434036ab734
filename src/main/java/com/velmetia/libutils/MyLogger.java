/*
 * Writes Android log entries under one shared tag, prefixing each message with a description of
 * the calling code found by walking the current thread's stack. Two lazily created shared
 * instances carry fixed labels that start each prefix. A table caches instances by name. Each
 * level method builds the prefix first and falls back to the bare message text when no caller
 * frame is found.
 */
package com.velmetia.libutils;

import android.util.Log;

import java.util.Hashtable;

public class MyLogger {

    private final static boolean logFlag = true;

    private final static int logLevel = Log.VERBOSE;

    /**
     * Every instance logs under this tag, so entries are told apart only by their prefix.
     */
    public final static String tag = "VELMETIA";

    private static final String JAMES = "@ALPHA@";

    private static final String KESEN = "@BETA@";

    private String mClassName; // 类名

    private static MyLogger jlog;

    private static MyLogger klog;

    private static Hashtable<String, MyLogger> sLoggerTable = new Hashtable<String, MyLogger>();

    private MyLogger(String name) {
        mClassName = name;
    }

    /**
     * Returns the cached instance for a repeated name instead of creating a second one.
     */
    private static MyLogger getLogger(String className) {
        MyLogger classLogger = sLoggerTable.get(className);
        if (classLogger == null) {
            classLogger = new MyLogger(className);
            sLoggerTable.put(className, classLogger);
        }

        return classLogger;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static MyLogger kLog() {
        if (klog == null) {
            klog = new MyLogger(KESEN);
        }
        return klog;
    }

    public static MyLogger jLog() {
        if (jlog == null) {
            jlog = new MyLogger(JAMES);
        }
        return jlog;
    }

    /**
     * 获取打印信息所在方法名
     */
    private String getFunctionName() {
        // The array starts with the frames of getStackTrace itself and of this class's own
        // methods. Skipping those leaves the first frame of the code that called the logger.
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();

        if (sts == null) {
            return null;
        }

        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }

            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }

            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }

            // For example, jLog().d("x") called from bar() at Foo.java:42 on thread "main" builds
            // "@ALPHA@[ main: Foo.java:42 bar ]" and logs it followed by " - x".
            return mClassName + "[ " + Thread.currentThread().getName() + ": " + st.getFileName() + ":"
                    + st.getLineNumber() + " " + st.getMethodName() + " ]";

        }

        return null;
    }

    public void i(Object msg) {
        String name = getFunctionName();
            if (name != null) {
                Log.i(tag, name + " - " + msg);
            } else {
                Log.i(tag, msg.toString());
            }
    }

    public void d(Object msg) {
        String name = getFunctionName();
            if (name != null) {
                Log.d(tag, name + " - " + msg);
            } else {
                Log.d(tag, msg.toString());
            }
    }

    public void v(Object msg) {
        String name = getFunctionName();
            if (name != null) {
                Log.v(tag, name + " - " + msg);
            } else {
                Log.v(tag, msg.toString());
            }
    }

    public void w(Object msg) {
        String name = getFunctionName();
            if (name != null) {
                Log.w(tag, name + " - " + msg);
            } else {
                Log.w(tag, msg.toString());
            }
    }

    public void e(Object msg) {
        String name = getFunctionName();
            if (name != null) {
                Log.e(tag, name + " - " + msg);
            } else {
                Log.e(tag, msg.toString());
            }
    }

    public void e(Exception ex) {
            // Log prints the exception's stack trace after the fixed text "error", with no caller
            // prefix.
            Log.e(tag, "error", ex);
    }

    public void e(String log, Throwable tr) {
        String line = getFunctionName();
            Log.e(tag, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + mClassName + line + ":] " + log + "\n", tr);
    }
}
