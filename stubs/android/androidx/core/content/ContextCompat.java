/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: the two calls the app
 * makes, handed on to the framework's own Context methods.
 */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
