/*
 * Shows short or long toasts from a string resource or literal text, swallowing any exception,
 * such as a bad resource id, so a failed toast never crashes the caller.
 */
package free.vpn.unblock.proxy.turbo2020.d;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, int resId) {
        try {
            Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void showToast(Context context, String content) {
        try {
            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public static void showLongToast(Context context, int resId) {
        try {
            Toast.makeText(context, context.getResources().getString(resId), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }
}
