/*
 * Checks a permission item on an entity within an app for the current request's user, whose id is
 * parsed from the request context string into a long.
 */
package kd.eafc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 页面工具
 */
public class PageUtils {

    /**
     * 当前用户是否有该应用下实体的权限项
     */
    public static boolean checkPerm(String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), appId,
                entityNumber, permItemId);
    }
}
