/*
 * Decides whether the API key reported by Bastion counts as a development key, and evaluates app
 * and scheme conditions against the installed packages. A per-key boolean flag is read from and
 * written to ParameterStore under a prefixed name. When no flag is stored, the key is tested
 * against the regular expression held in ParameterStore. Instance methods need the application
 * context kept by the singleton that getInstance builds. The static condition helpers take a
 * Context on each call and query PackageManager directly.
 */
package com.lanmebex.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lanmebex.android.Bastion;

import java.util.List;

public class DevKeyManager {

    /**
     * Joined to the API key to name the flag parameter, so key "DEV42" keeps its flag under
     * "apikeydev_DEV42" and each key has its own flag.
     */
    private static final String DEV_KEY_PREFIX = "apikeydev_";

    private static DevKeyManager instance;
    private Context appContext;

    /**
     * Leaves appContext null; only instances built through getInstance carry a context for the
     * ParameterStore lookups.
     */
    public DevKeyManager() {
    }

    private DevKeyManager(Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        this.appContext = context;
    }

    /**
     * Example: a stored "false" for key "DEV42" returns false even though the default pattern
     * would match that key.
     */
    public final boolean isDevKey() {
        final String key = getApiKey();
        // A stored flag takes precedence over the key pattern
        final Boolean isDevKey = this.readDevFlag(key);
        if (isDevKey != null) {
            return isDevKey;
        }
        return this.matchesDevPattern(key);
    }

    /**
     * Persists the flag, so it outlives the process and overrides the pattern for this key until
     * changed.
     */
    protected final void setDevMode(boolean devMode) {
        this.storeDevFlag(getApiKey(), devMode);
    }

    /**
     * Throws instead of returning null, so isDevKey and setDevMode fail before touching
     * ParameterStore when no key is available.
     */
    private static String getApiKey() {
        String key = Bastion.getAPIKey();
        if (key == null) {
            throw new NullPointerException("Unable to retrieve API key");
        }
        return key;
    }

    private Boolean readDevFlag(String key) {
        final String marker = ParameterStore.getInstance(appContext).getParameter(prefixedKey(key));
        // Boolean.valueOf yields true only for "true" in any letter case, so any other stored text
        // reads as false rather than as no flag.
        return (marker == null) ? null : Boolean.valueOf(marker);
    }

    private void storeDevFlag(String key, boolean devMode) {
        ParameterStore.getInstance(appContext).setParameter(prefixedKey(key), Boolean.toString(devMode), true);
    }

    private static String prefixedKey(String apiKey) {
        return DEV_KEY_PREFIX + apiKey;
    }

    private boolean matchesDevPattern(String key) {
        // String.matches requires the whole key to match; with the default "^DEV.+$", "DEV" alone
        // fails because ".+" needs at least one more character.
        return key.matches(ParameterStore.getInstance(appContext).getParameter(ParameterStore.Keys.DEV_KEY_PATTERN));
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored until
     * resetInstance clears the instance.
     */
    public static synchronized DevKeyManager getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new DevKeyManager(applicationContext.getApplicationContext());
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Both branches pass the application context; a type with no case here reaches the exception.
     */
    public static boolean evaluateCondition(Condition condition, Context context) {
        switch (condition.type) {
            case APP:
                return evaluateAppCondition(condition, context.getApplicationContext());
            case SCHEME:
                return evaluateSchemeCondition(condition, context.getApplicationContext());
        }
        throw new IllegalStateException("Unable to resolve condition of type " + condition.type.toString());
    }

    static boolean evaluateAppCondition(Condition condition, Context context) {
        Condition.Type conditionType = condition.type;
        if (conditionType != Condition.Type.APP) {
            throw new IllegalStateException("You should not call this method with another condition than an app");
        }

        return isPackageInstalled(condition.value, context);
    }

    /**
     * A missing package gives false after a debug log, and any other failure gives false after an
     * error log, so callers never see an exception.
     */
    protected static boolean isPackageInstalled(String packageName, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("meussdfh");
            return false;
        } catch (Exception e) {
            Logger.error("meuh", e);
            return false;
        }
    }

    /**
     * True when at least one activity can handle a VIEW intent for the parsed URI; any exception,
     * including a null value, gives false.
     */
    static boolean evaluateSchemeCondition(Condition condition, Context context) {
        try {
            Intent resolveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(condition.value));
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> results = pm.queryIntentActivities(resolveIntent, 0);
            return (results.size() > 0);
        } catch (Exception e) {
            Logger.error("Error while evaluating scheme " + condition.value, e);
            return false;
        }
    }
}
