/*
 * Resolves named configuration values through three layers: an in-memory cache, persisted
 * preferences stored under a prefixed name, and built-in defaults. getParameter checks these in
 * that order and returns null when none holds the key. setParameter always writes the cache and
 * writes preferences only when asked. Writes to the start URL key are refused. One shared
 * instance, created by getInstance, keeps the application context that the PreferenceStore calls
 * need.
 */
package com.lanmebex.android.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class ParameterStore {

    /**
     * Names of every parameter that has a built-in default; other keys, such as the prefixed dev
     * flags, work but resolve to null until set.
     */
    public static final class Keys {

        public static final String WS_START_URL = "ws.start.url";
        public static final String WS_CODE_URL = "ws.code.url";
        public static final String WS_CALLBACK_URL = "ws.callback.url";
        public static final String WS_CODE_CALLBACK_URL = "ws.codecallback.url";
        public static final String WS_RESTORE_URL = "ws.restore.url";

        public static final String WS_START_READ_CRYPTOR_TYPE = "ws.start.readcryptor.type";
        public static final String WS_START_POST_CRYPTOR_TYPE = "ws.start.postcryptor.type";

        public static final String WS_CODE_READ_CRYPTOR_TYPE = "ws.code.readcryptor.type";
        public static final String WS_CODE_POST_CRYPTOR_TYPE = "ws.code.postcryptor.type";

        public static final String WS_CALLBACK_READ_CRYPTOR_TYPE = "ws.callback.readcryptor.type";
        public static final String WS_CALLBACK_POST_CRYPTOR_TYPE = "ws.callback.postcryptor.type";

        public static final String WS_CODE_CALLBACK_READ_CRYPTOR_TYPE = "ws.codecallback.readcryptor.type";
        public static final String WS_CODE_CALLBACK_POST_CRYPTOR_TYPE = "ws.codecallback.postcryptor.type";

        public static final String WS_RESTORE_READ_CRYPTOR_TYPE = "ws.restore.readcryptor.type";
        public static final String WS_RESTORE_POST_CRYPTOR_TYPE = "ws.restore.postcryptor.type";

        public static final String WS_DEFAULT_CONNECT_TIMEOUT = "ws.defaultconnectTimeout";
        public static final String WS_DEFAULT_READ_TIMEOUT = "ws.defaultreadTimeout";

        public static final String WS_DEFAULT_RETRY = "ws.defaultRetry";

        public static final String EXECUTOR_MIN_POOL = "app.executor.minpool";
        public static final String EXECUTOR_MAX_POOL = "app.executor.maxpool";
        public static final String EXECUTOR_THREAD_TTL = "app.executor.threadttl";

        public static final String DEV_KEY_PATTERN = "app.key.devpattern";
        public static final String SCHEME_CODE_PATTERN = "app.scheme.codepattern";
        public static final String IDS_PATTERN = "app.ids.pattern";

        private Keys() {
        }
    }
    /**
     * Keeps parameters apart from other preference entries, e.g. "ws.defaultRetry" is persisted as
     * "bastion_parameter_ws.defaultRetry".
     */
    private static final String PARAM_PREFIX = "bastion_parameter_";

    private static ParameterStore instance;
    /**
     * Shared by all instances and filled only by the static block at class load, so reads need no
     * lock.
     */
    private static Map<String, String> defaults;
    private Context context;
    /**
     * Guarded by synchronizing on the map itself; holds values set during this process, including
     * ones never persisted.
     */
    private Map<String, String> cache;


    private static String encodedPartA = "Rkt2Qg==";
    private static String encodedPartB = "d2dIRA==";

    private static String sdkVersion = "0.1";
    private static int schemaVersion = 1;
    private static String sdkPackage = "com.lanmebex.android";

    private ParameterStore(Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("Null applicationContext");
        }
        this.context = appContext.getApplicationContext();
        this.cache = new HashMap<String, String>();
    }

    /**
     * A cache hit returns at once; on a miss the lock is released before the preference read, and
     * the value found is not put back in the cache, so each miss reads PreferenceStore again.
     */
    public final String getParameter(String key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        String ret;
        synchronized (this.cache) {
            ret = this.cache.get(key);
            if (ret != null) {
                return ret;
            }
        }

        ret = PreferenceStore.getInstance(context).getString(PARAM_PREFIX + key);
        if (ret == null) {
            String dflt = defaults.get(key);
            ret = (dflt != null) ? dflt : null;
        }

        return ret;
    }

    /**
     * An empty string counts as missing, so a stored "" returns def just as an absent key does.
     */
    public final String getParameterOrDefault(String key, String def) {
        String ret = this.getParameter(key);
        return (ret == null || ret.length() == 0) ? def : ret;
    }

    /**
     * Both arguments must be non-null; the check runs before the start URL guard, so a null value
     * throws even for that key.
     */
    public final void setParameter(String key, String value, boolean persist) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }
        if (value == null) {
            throw new NullPointerException("Null value");
        }

        // The start URL can't be changed through this method; the call is dropped with only a
        // warning.
        if (Keys.WS_START_URL.equals(key)) {
            Logger.warn("Try to change start ws url, kicked");
            return;
        }

        synchronized (this.cache) {
            this.cache.put(key, value);
        }

        // Without persist the value lives only in this instance's cache, is lost on resetInstance
        // or process end, and still shadows any persisted value.
        if (persist) {
            PreferenceStore.getInstance(context).putString(PARAM_PREFIX + key, value);
        }
    }

    /**
     * Clears both the cache and preferences, after which getParameter falls through to the
     * default.
     */
    private void removeParameter(String key) {
        if (key == null) {
            throw new NullPointerException("Null key");
        }

        synchronized (this.cache) {
            this.cache.remove(key);
        }

        PreferenceStore.getInstance(context).remove(PARAM_PREFIX + key);
    }

    /**
     * Synchronized so concurrent first calls build one instance; the first context wins.
     */
    public static synchronized ParameterStore getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new ParameterStore(applicationContext);
        }
        return instance;
    }

    /**
     * Drops cached values that were never persisted, while persisted ones stay readable through a
     * new instance.
     */
    public static void resetInstance() {
        instance = null;
    }

    static {
        defaults = new HashMap<String, String>();

        // These templates hold "%s" placeholders, one or two each, to be filled by callers.
        defaults.put(Keys.WS_START_URL, "https://api.service.example/a/1.0/s/%s");
        defaults.put(Keys.WS_CODE_URL, "https://api.service.example/a/1.0/p/%s/%s");
        defaults.put(Keys.WS_CALLBACK_URL, "https://api.service.example/a/1.0/a/%s");
        defaults.put(Keys.WS_CODE_CALLBACK_URL, "https://api.service.example/a/1.0/ap/%s/%s");
        defaults.put(Keys.WS_RESTORE_URL, "https://api.service.example/a/1.0/r/%s");

        defaults.put(Keys.WS_START_READ_CRYPTOR_TYPE, "4");
        defaults.put(Keys.WS_START_POST_CRYPTOR_TYPE, "4");

        defaults.put(Keys.WS_CODE_READ_CRYPTOR_TYPE, "4");
        defaults.put(Keys.WS_CODE_POST_CRYPTOR_TYPE, "4");

        defaults.put(Keys.WS_CALLBACK_READ_CRYPTOR_TYPE, "4");
        defaults.put(Keys.WS_CALLBACK_POST_CRYPTOR_TYPE, "4");

        defaults.put(Keys.WS_CODE_CALLBACK_READ_CRYPTOR_TYPE, "4");
        defaults.put(Keys.WS_CODE_CALLBACK_POST_CRYPTOR_TYPE, "4");

        defaults.put(Keys.WS_RESTORE_READ_CRYPTOR_TYPE, "4");
        defaults.put(Keys.WS_RESTORE_POST_CRYPTOR_TYPE, "4");

        // Every default is a string, so numeric settings such as these must be parsed by whoever
        // reads them.
        defaults.put(Keys.WS_DEFAULT_CONNECT_TIMEOUT, "10000");
        defaults.put(Keys.WS_DEFAULT_READ_TIMEOUT, "10000");
        defaults.put(Keys.WS_DEFAULT_RETRY, "2");

        defaults.put(Keys.EXECUTOR_MIN_POOL, "0");
        defaults.put(Keys.EXECUTOR_MAX_POOL, "3");
        defaults.put(Keys.EXECUTOR_THREAD_TTL, "1000");

        defaults.put(Keys.DEV_KEY_PATTERN, "^DEV.+$");
        // Group 1 captures the path segment after "/ba/code/" up to the next "/" or "?", e.g.
        // "/ba/code/X12?y=1" captures "X12".
        defaults.put(Keys.SCHEME_CODE_PATTERN, "/ba/code/([^/\\?]+)");

        // A single comma-separated string; readers must split it to get the individual names.
        defaults.put(Keys.IDS_PATTERN, "lvl,pl,pid,dla,dre,dtz,osv,dty,brd,da,de,ntn,ntc,ssn,son,sop,sco,apv,bid,di,i,aid,idv,cifa,mac1,mac5,acs");
    }
}
