package de.valrenor.dankbarkeit;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * generische Basis-Klasse für Cordova-Plugins.
 *
 * Konkrete Plugins erben von dieser Klasse und überschreiben
 * <code>dispatch()</code>.
 */
public abstract class BasicPlugin extends CordovaPlugin {

    /**
     * Klassenname des konkreten Plugins; wird für Log-Meldungen verwendet.
     */
    protected final String TAG;

    /**
     * pro Plugin-Klasse nur einmalig zu rufen aus dem
     * default-Konstruktor der Klasse (der implizit der Konstruktor
     * des BasicPlugin ist).
     */
    protected BasicPlugin() {
        super();
        // Keeps only the simple class name after the last dot, e.g.
        // de.valrenor.dankbarkeit.Mobigate gives Mobigate; with no dot, lastIndexOf is -1 and the
        // whole name is kept.
        final String className = getClass().getName();
        final int i = className.lastIndexOf('.');
        TAG = className.substring(i + 1);
    }

    /**
     * Methode aus {@link CordovaPlugin} überschrieben. Die hier implementierte
     * Variante erledigt die Aktionen, die bei jedem Aufruf erfolgen müssen;
     * die plugin-spezifische Verarbeitung übernimmt dann {@link #dispatch}
     * der konkreten Plugin-Klasse.
     *
     * @param action         the action to execute.
     * @param data           the exec() arguments.
     * @param callbackContext the callback context used when calling back into
     *                       JavaScript.
     * @return true if the action was valid or false otherwise.
     */
    @Override
    public final boolean execute(String action, JSONArray data,
            CallbackContext callbackContext) {
        // Logged before dispatch, so unknown actions and failing calls also appear in logcat.
        log(action, data);
        try {
            if (!dispatch(action, data, callbackContext)) {
                final String msg = "unsupported or unknown action <" + action + ">";
                callbackContext.error(msg);
                Log.e(TAG, msg);
                return false;
            }
        } catch (Exception ex) {
            // Any exception from dispatch is sent to JavaScript as an error, yet execute still
            // returns true; only an unknown action returns false.
            ex.printStackTrace();
            callbackContext.error(ex.getMessage());
        }
        return true;
    }

    /**
     * Überschrieben in der konkreten Plugin-Klasse. Wird von {@link #execute}
     * aufgerufen und bearbeitet die einzelnen Aktionen (<code>action</code>).
     * Antwort bitte via {@link CallbackContext#success()} bzw.
     * {@link CallbackContext#error}.
     *
     * @param action the action to execute.
     * @param data the exec() arguments.
     * @param callbackContext the callback context used when calling back into
     *     JavaScript.
     *
     * @return true, if the action was known (and hopefully executed), or
     *     false otherwise.
     */
    protected abstract boolean dispatch(String action, JSONArray data,
            CallbackContext callbackContext) throws Exception;

    /**
     * Log-Meldung in die Logcat-Console.
     *
     * @param action Bezeichnung der Plugin-Funktion, die aufgerufen wurde
     * @param data Parameter der Funktion
     */
    private void log(String action, JSONArray data) {
        StringBuilder msg = new StringBuilder();
        msg.append("PLUGIN CALLED: ")
                .append(action).append('(');
        for (int i = 0; i < data.length(); i++) {
            if (i > 0) msg.append(", ");
            // A failing get or toString marks only this argument as unknown; the remaining ones
            // are still logged.
            try {
                String s = data.get(i).toString();
                // Arguments over 80 characters are cut to 79 plus "...", so a 100-character string
                // logs as 82 characters.
                if (s.length() > 80) s = s.substring(0, 79) + "...";
                msg.append(s);
            } catch (Exception e) {
                msg.append("unknown parameter");
            }
        }
        msg.append(')');
        Log.d(TAG, msg.toString());
    }
}
