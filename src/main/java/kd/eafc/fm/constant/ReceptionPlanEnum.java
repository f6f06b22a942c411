/*
 * Lists the reception plans, each with a numeric code string from 1 to 4 and a display name.
 */
package kd.eafc.fm.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ReceptionPlanEnum {

    /**
     * 服务配置
     */
    ZI_GUANG("1", ResManager.loadKDString("紫光","ReceptionPlanEnum_0",
            "eafc-fm", new Object[0])),
    LIANG_ZI_WEI_YE("2",ResManager.loadKDString("量子伟业","ReceptionPlanEnum_1",
            "eafc-fm", new Object[0])),
    /**
     * These two names are plain literals rather than resource lookups, so their text never varies.
     */
    TAI_YU("3","泰宇"),
    CUSTOM("4","自定义");

    private final String code;
    private final String name;

    ReceptionPlanEnum(String code, String name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
