/*
 * Keeps the current user's rights as the server sends them, {"menu":[keys…],"documents":[types…]},
 * in Prefs as text, and tells the screens whether a menu entry or a document type is allowed.
 * With nothing stored, or with one of the lists missing, everything of that list is allowed; a
 * stored list allows only what it names.
 */
package ru.welvivel.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Права пользователя: пункты меню и виды документов. */
public class Permissions {

    /** A null object clears the stored rights, so everything is allowed again. */
    public static void save(Context ctx, JSONObject permissions) {
        Prefs.setPermissions(ctx, permissions == null ? null : permissions.toString());
    }

    /** Keys: catalog, documents, settings, stock, doc_requests, price_check. */
    public static boolean hasMenu(Context ctx, String key) {
        return allows(ctx, "menu", key);
    }

    /** Types: receipt, writeoff, transfer, inventory, surplus, customer_order, sale, kkm_*. */
    public static boolean hasDocument(Context ctx, String type) {
        return allows(ctx, "documents", type);
    }

    private static boolean allows(Context ctx, String list, String value) {
        String stored = Prefs.permissions(ctx);
        if (stored.isEmpty()) return true;
        try {
            JSONArray allowed = new JSONObject(stored).optJSONArray(list);
            if (allowed == null) return true;
            for (int i = 0; i < allowed.length(); i++) {
                if (allowed.optString(i).equals(value)) return true;
            }
            return false;
        } catch (JSONException e) {
            // Unreadable text counts as nothing stored.
            return true;
        }
    }
}
