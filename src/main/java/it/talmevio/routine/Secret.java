package it.talmevio.routine;

import android.content.Context;

/**
 * The account's secret, kept under the prefs key "secret" that Engine.disconnect() removes.
 */
final class Secret {
    static String get(Context c) { return Engine.prefs(c).getString("secret", ""); }
    static void put(Context c, String secret) { Engine.prefs(c).edit().putString("secret", secret).apply(); }
}
