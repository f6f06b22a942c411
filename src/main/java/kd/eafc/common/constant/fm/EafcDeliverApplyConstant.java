package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 移交申请（eafc_deliver_apply）
 */
public class EafcDeliverApplyConstant {

    /**
     * 单据状态（eafc_status）
     */
    public enum Status {
        VAR_1("1", ResManager.loadKDString("暂存", "EafcDeliverApplyConstant_0", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("已提交", "EafcDeliverApplyConstant_1", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("已审核", "EafcDeliverApplyConstant_2", "eafc-fm"));

        private final String value;
        private final String name;

        Status(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 移交类型（eafc_deliver_type）
     */
    public enum DeliverType {
        VAR_1("1", ResManager.loadKDString("系统外移交", "EafcDeliverApplyConstant_3", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("系统内移交", "EafcDeliverApplyConstant_4", "eafc-fm"));

        private final String value;
        private final String name;

        DeliverType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 包含实体档案（eafc_contain_entity）
     */
    public enum ContainEntity {
        YES("2", ResManager.loadKDString("是", "EafcDeliverApplyConstant_5", "eafc-fm")),
        NO("1", ResManager.loadKDString("否", "EafcDeliverApplyConstant_6", "eafc-fm"));

        private final String value;
        private final String name;

        ContainEntity(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
