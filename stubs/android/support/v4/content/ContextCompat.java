/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat: hands on to the
 * platform's own Context calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        // This stub always makes the foreground call, whereas the library uses startService below
        // API 26.
        context.startForegroundService(intent);
    }
}
