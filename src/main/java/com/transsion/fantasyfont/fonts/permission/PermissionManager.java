/*
 * Checks and requests runtime permissions and sends each result back to the caller's callback.
 * setContext must be called first, because on Android 6.0 and later both checks and requests fail
 * without a context. A request that needs the system dialog is queued as a PendingRequest under a
 * new request code. The Activity must forward the system result to onRequestPermissionsResult,
 * which takes that entry out of the queue and reports 1 or 0.
 */
package com.transsion.fantasyfont.fonts.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager{
    private static PermissionManager instance = null;

    private final List<PendingRequest> callbacks = new ArrayList<PendingRequest>();
    /**
     * Missing permissions from the latest multi-permission request; each such request overwrites
     * it.
     */
    private String[] pendingPermissions;
    private Context context = null;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void setContext(Context ctx) {
        // Keeps the application context so that this singleton holds no short-lived Activity.
        if (ctx != null) context = ctx.getApplicationContext();
    }

    public boolean hasPermission(String permission) {
        // Runtime permission checks start at Android 6.0 (M); on earlier versions every permission
        // counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (context == null) {
            return false;
        }
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, permission);
    }


    /**
     * Always asks as type 1, and returns true only when nothing has to be asked; in that case the
     * callback has already run.
     */
    public boolean requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        return requestPermissionsInternal(activity, 1, permissions, callback);
    }

    /**
     * 申请权限
     *
     * @param activity       用于申请权限的Activity，必须不为空
     * @param permissionType 申请权限的类型，1：普通权限
     * @param permissions    权限列表
     * @param callback       申请权限后的回调接口
     * @return true: 已经有权限，无需申请；false：需要申请权限
     */
    private boolean requestPermissionsInternal(Activity activity, int permissionType, String[] permissions, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onPermissionResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            return true;
        }

        if (context == null) {
            // Without a context the callback gets 0 with null arrays, and no dialog is shown.
            if (callback != null) callback.onPermissionResult(0, null, null);
            return false;
        }

        // Codes start at 100 and follow the last pending one: pending 100 and 101 give 102, and
        // once the queue is empty the next request gets 100 again.
        int requestCode = callbacks.size() > 0 ? callbacks.get(callbacks.size() - 1).requestCode + 1 : 100;
        // With two or more permissions only the missing ones go to the dialog; a single
        // permission, or null, is passed on as given without a check.
        if (permissions != null && permissions.length > 1) {
            List<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    list.add(permission);
                }
            }
            if (list.size() > 0) {
                pendingPermissions = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    pendingPermissions[i] = list.get(i);
                }
            } else {
                // All already held: nothing to ask, reported as granted (0 is PERMISSION_GRANTED).
                if (callback != null) callback.onPermissionResult(1, permissions, new int[permissions.length]);
                return true;
            }

            ActivityCompat.requestPermissions(activity, pendingPermissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        // The stored array is the full one passed in, not the filtered one, so the callback can
        // fall back to it.
        PendingRequest request = new PendingRequest(requestCode, permissionType, permissions, callback);
        callbacks.add(request);
        return false;
    }

    /**
     * 申请权限回调
     *
     * @param activity 用于回调的Activity
     * @param requestCode 申请权限的ID
     * @param permissions 申请的权限
     * @param grantResults 申请权限的结果
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PendingRequest pendingRequest = null;
        // The matching entry is taken out of the queue, so each result reaches its callback only
        // once.
        for (int i = 0; i < callbacks.size(); i++) {
            if (requestCode == callbacks.get(i).requestCode) {
                pendingRequest = callbacks.get(i);
                callbacks.remove(i);
            }
        }
        // Stays 0 when no request matches or grantResults is null or empty (the request was
        // cancelled). One denied result is enough to report 0.
        int isGranted = 0;
        if (pendingRequest != null) {
            // 普通权限申请
            if (pendingRequest.permissionType == 1 && grantResults != null && grantResults.length > 0) {
                isGranted = 1;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isGranted = 0;
                        // 用户拒绝申请权限
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                            // 如果勾选了“不再提示”, 记录权限已被拒绝
                            SharedPrefsUtil.putBoolean(context, "isPermissionDeny", true);
                        }
                        break;
                    }
                }
            }
            PermissionCallback callback = pendingRequest.callback;
            if (callback != null) {
                // A cancelled request comes back with no permissions; the callback gets the ones
                // it asked for.
                callback.onPermissionResult(isGranted, permissions != null && permissions.length > 0 ? permissions : pendingRequest.permissions, grantResults);
            }
        }
    }

    /** 待申请权限的中间存储类 */
    class PendingRequest {

        /**
         * Matches the code given to ActivityCompat.requestPermissions, which the system returns
         * with the result.
         */
        final int requestCode;
        final int permissionType;
        String[] permissions;
        final PermissionCallback callback;

        public PendingRequest(int requestCode, int permissionType, String[] permissions, PermissionCallback callback) {
            this.requestCode = requestCode;
            this.permissionType = permissionType;
            this.permissions = permissions;
            this.callback = callback;
        }
    }

}
