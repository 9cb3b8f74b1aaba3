// Stand-in for Calligraphy's CalligraphyFactory.getDefaultTypeface (no published release has it),
// for this project: loads a typeface from the app's assets, once per path.
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class CalligraphyFactory {
    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    /** The typeface at an assets path such as "fonts/arial.ttf", or null if it cannot be loaded. */
    public static Typeface getDefaultTypeface(Context context, String path) {
        if (path == null) return null;
        synchronized (sCache) {
            if (sCache.containsKey(path)) return sCache.get(path);
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sCache.put(path, typeface);
            return typeface;
        }
    }
}
