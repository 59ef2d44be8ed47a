// Stand-in for the Presage SDK's PermissionUtils (io.presage.utils): the permissions the app asks for, read from
// the package manager for the context the SDK was set up with.
package io.presage.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import io.presage.Presage;

public final class PermissionUtils {

    private static final PermissionUtils INSTANCE = new PermissionUtils();

    private PermissionUtils() {
    }

    public static PermissionUtils getInstance() {
        return INSTANCE;
    }

    public String[] getPermissions() {
        Context context = Presage.getInstance().getContext();
        try {
            String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return permissions != null ? permissions : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }
}
