/*
 * Stores app settings and session values in one private SharedPreferences file. Every getter
 * reopens it through p and reads with a fixed key and default, so a key that was never set yields
 * that default rather than null. Setters write with apply, which saves in the background but
 * updates the in-memory values at once, so a read right after a set sees the new value. Input
 * modes per scope fall back to the global mode. The PIN is kept only as a salted SHA-256 hex
 * digest next to its salt.
 */
package ru.welvivel.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.UUID;

public class Prefs {
    private static final String NAME = "welvivel";

    /**
     * Every accessor goes through this one file name, so changing NAME would leave all previously
     * stored values unreachable.
     */
    private static SharedPreferences p(Context c) { return c.getSharedPreferences(NAME, Context.MODE_PRIVATE); }

    public static String server(Context c) { return p(c).getString("server", "http://203.0.113.10:6666"); }
    public static void setServer(Context c, String v) { p(c).edit().putString("server", v).apply(); }

    /**
     * An empty string is the not-set value for token, baseCode, userName and login.
     */
    public static String token(Context c) { return p(c).getString("token", ""); }
    public static void setToken(Context c, String v) { p(c).edit().putString("token", v).apply(); }

    public static String baseCode(Context c) { return p(c).getString("baseCode", ""); }
    public static void setBaseCode(Context c, String v) { p(c).edit().putString("baseCode", v).apply(); }

    public static String userName(Context c) { return p(c).getString("userName", ""); }
    public static void setUserName(Context c, String v) { p(c).edit().putString("userName", v).apply(); }

    public static String login(Context c) { return p(c).getString("login", ""); }
    public static void setLogin(Context c, String v) { p(c).edit().putString("login", v).apply(); }

    /** дата последней синхронизации, строкой */
    public static String lastSync(Context c) { return p(c).getString("lastSync", ""); }
    public static void setLastSync(Context c, String v) { p(c).edit().putString("lastSync", v).apply(); }

    /** версия данных после последней синхронизации */
    public static int syncVersion(Context c) { return p(c).getInt("syncVersion", 0); }
    public static void setSyncVersion(Context c, int v) { p(c).edit().putInt("syncVersion", v).apply(); }

    /** общий способ ввода по умолчанию: camera | scanner | manual */
    public static String inputMode(Context c) { return p(c).getString("inputMode", "camera"); }
    public static void setInputMode(Context c, String v) { p(c).edit().putString("inputMode", v).apply(); }

    /** способ ввода конкретного режима с откатом к общему */
    public static String inputMode(Context c, String scope) {
        return p(c).getString("inputMode_" + scope, inputMode(c));
    }
    public static void setInputMode(Context c, String scope, String v) {
        p(c).edit().putString("inputMode_" + scope, v).apply();
    }

    public static boolean soundFound(Context c) { return p(c).getBoolean("soundFound", true); }
    public static void setSoundFound(Context c, boolean v) { p(c).edit().putBoolean("soundFound", v).apply(); }
    public static boolean soundError(Context c) { return p(c).getBoolean("soundError", true); }
    public static void setSoundError(Context c, boolean v) { p(c).edit().putBoolean("soundError", v).apply(); }
    public static boolean vibration(Context c) { return p(c).getBoolean("vibration", true); }
    public static void setVibration(Context c, boolean v) { p(c).edit().putBoolean("vibration", v).apply(); }

    /** версия 1С-конфигурации */
    public static String onecVersion(Context c) { return p(c).getString("onecVersion", ""); }
    public static void setOnecVersion(Context c, String v) { p(c).edit().putString("onecVersion", v).apply(); }

    /** права текущего пользователя */
    public static String permissions(Context c) { return p(c).getString("permissions", ""); }
    /**
     * A null argument is stored as "", so the stored value always matches the getter's empty
     * default.
     */
    public static void setPermissions(Context c, String v) { p(c).edit().putString("permissions", v == null ? "" : v).apply(); }

    /** непрерывное сканирование */
    public static boolean continuousScan(Context c) { return p(c).getBoolean("continuousScan", true); }
    public static void setContinuousScan(Context c, boolean v) { p(c).edit().putBoolean("continuousScan", v).apply(); }

    public static String theme(Context c) { return p(c).getString("theme", "auto"); }
    public static void setTheme(Context c, String v) { p(c).edit().putString("theme", v).apply(); }

    public static boolean biometric(Context c) { return p(c).getBoolean("biometric", true); }
    public static void setBiometric(Context c, boolean v) { p(c).edit().putBoolean("biometric", v).apply(); }

    /**
     * Whether a PIN exists is judged by the hash alone. The salt is not checked.
     */
    public static boolean hasPin(Context c) { return !p(c).getString("pinHash", "").isEmpty(); }
    public static void setPin(Context c, String pin) {
        // Each call draws a fresh random UUID salt, so the same PIN gives a different hash every
        // time it is set. Salt and hash go in one edit so they are stored as a pair.
        String salt = UUID.randomUUID().toString();
        p(c).edit().putString("pinSalt", salt).putString("pinHash", sha256(salt + pin)).apply();
    }
    public static void clearPin(Context c) { p(c).edit().remove("pinSalt").remove("pinHash").apply(); }
    /**
     * The digest is recomputed from the stored salt plus the candidate and compared as text. With
     * no PIN set the hash is empty, so the result is false whatever is typed.
     */
    public static boolean checkPin(Context c, String pin) {
        String salt = p(c).getString("pinSalt", "");
        String hash = p(c).getString("pinHash", "");
        return !hash.isEmpty() && hash.equals(sha256(salt + pin));
    }
    /**
     * Each byte becomes two lowercase hex digits with "%02x", so the 32-byte digest gives 64
     * characters. A negative byte such as -1 prints as "ff". Any exception returns "".
     */
    private static String sha256(String s) {
        try {
            byte[] b = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
