/*
 * Removes the serial number records of given archives, optionally limited to one archive
 * organization.
 */
package kd.eafc.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 档案流水号（eafc_serial）：每个档案一条，记下业务类型、档案、归档组织和所取的流水号
 */
public class SerialHelper {

    private static final String ENTITY = "eafc_serial";

    private final Long arcOrgId;

    /**
     * 归档组织为空时不限组织
     */
    public SerialHelper(Long arcOrgId) {
        this.arcOrgId = arcOrgId;
    }

    /**
     * 删除业务类型 busNum 下这些档案的流水号
     */
    public void delSerial(String busNum, List<Long> ids) {
        QFilter filter = new QFilter("eafc_business_num", "=", busNum).and("eafc_billid", "in", ids);
        // With a null organization the org condition is left out, so matching records are removed
        // across all organizations.
        if (arcOrgId != null) {
            filter = filter.and("eafc_arcorg.id", "=", arcOrgId);
        }
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }
}
