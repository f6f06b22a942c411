// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper: answers from the bos_user record of
// the user (entry entryentity's dpt are the orgs it works in).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null) {
            user.getDynamicObjectCollection("entryentity").forEach(row -> orgIds.add(row.getLong("dpt")));
        }
        return orgIds;
    }
}
