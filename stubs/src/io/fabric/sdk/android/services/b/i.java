package io.fabric.sdk.android.services.b;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Stand-in for Fabric's common utilities, under the short name the project imports. Only the
 * root check that the project calls is here.
 */
public class i {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /**
     * Whether the device is rooted: a test-keys build, a Superuser app, or an su binary.
     */
    public static boolean g(Context context) {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
