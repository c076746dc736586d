package cloud.landator.infinity.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved session: the Gson JSON of a Token (an empty string when none is saved) and the user
 * UUID that forgot-password returns for the password change.
 */
public class PrefManager {
    private static final String TOKEN = "token";
    private static final String USER = "user";
    private final SharedPreferences preferences;

    public PrefManager(Context context) {
        preferences = context.getSharedPreferences("infinity", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return preferences.getString(TOKEN, "");
    }

    public void saveToken(String token) {
        preferences.edit().putString(TOKEN, token).apply();
    }

    public void deleteToken() {
        preferences.edit().remove(TOKEN).apply();
    }

    public String getUser() {
        return preferences.getString(USER, "");
    }

    public void saveUser(String user) {
        preferences.edit().putString(USER, user).apply();
    }
}
