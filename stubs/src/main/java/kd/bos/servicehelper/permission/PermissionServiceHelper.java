// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    private static final List<Object[]> APPENDED = new CopyOnWriteArrayList<>();
    private static volatile RuntimeException failure;

    /**
     * Decides only from a comma-separated permitems text on the bos_user record, unlike the
     * platform permission service.
     */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        String items = user == null ? null : user.getString("permitems");
        return items != null && Arrays.asList(items.split(",")).contains(entityNumber + ":" + permItemId);
    }

    /**
     * Returns every dpt on the user's entryentity; app, entity and item are ignored.
     */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            user.getDynamicObjectCollection("entryentity").forEach(row -> orgIds.add(row.getLong("dpt")));
        }
        return orgIds;
    }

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
