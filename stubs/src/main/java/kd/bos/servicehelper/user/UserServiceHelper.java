// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /** The org of the user's first post that is not part-time, or 0. */
    public static long getUserMainOrgId(long userId) {
        for (DynamicObject post : posts(userId)) {
            if (!post.getBoolean("ispartjob")) {
                return post.getLong("dpt");
            }
        }
        return 0L;
    }

    /** The orgs of all the user's posts. */
    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject post : posts(userId)) {
            orgIds.add(post.getLong("dpt"));
        }
        return orgIds;
    }

    private static List<DynamicObject> posts(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? new ArrayList<>() : user.getDynamicObjectCollection("entryentity");
    }

    /** The user's id, number, name and phone; empty when there is no such user. */
    public static java.util.Map<String, Object> getUserInfoByID(long userId) {
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            info.put("id", user.getPkValue());
            info.put("number", user.get("number"));
            info.put("name", user.get("name"));
            info.put("phone", user.get("phone"));
        }
        return info;
    }
}
