// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper: records the
// permission items appended; a run may make the permission service fail.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PermissionServiceHelper {

    private static final List<Object[]> APPENDED = new CopyOnWriteArrayList<>();
    private static volatile RuntimeException failure;

    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, String appId) {
        if (failure != null) {
            throw failure;
        }
        APPENDED.addAll(oldEntPerItem2NewMapList);
    }

    public static List<Object[]> getAppended() {
        return APPENDED;
    }

    /** Makes the next appends throw this (null: work again). */
    public static void setFailure(RuntimeException e) {
        failure = e;
    }
}
