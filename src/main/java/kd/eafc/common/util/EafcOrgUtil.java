/*
 * Resolves an archive organization to its general organization: a proxy organization of type "1"
 * is reloaded through its general-org reference, and any other organization maps to itself.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 档案组织工具
 */
public class EafcOrgUtil {

    /**
     * 档案组织对应的总档组织：代档组织（eafc_type 为 1）取其总档组织，其他组织即为总档组织本身
     *
     * @param arcOrg 档案组织（eafc_arc_org）
     */
    public static DynamicObject queryGeneralOrg(DynamicObject arcOrg) {
        if (arcOrg == null) {
            return null;
        }
        if ("1".equals(arcOrg.getString("eafc_type"))) {
            DynamicObject generalOrg = arcOrg.getDynamicObject("eafc_general_org");
            // Reloads the full eafc_arc_org record by primary key instead of returning the
            // referenced object; a missing reference gives null.
            return generalOrg == null ? null : BusinessDataServiceHelper.loadSingle(generalOrg.getPkValue(), "eafc_arc_org");
        }
        return arcOrg;
    }
}
