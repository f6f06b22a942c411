package kd.eafc.common.constant.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案文件（eafc_base_bill）
 */
public class EafcBaseBillConstant {

    /**
     * 文件状态（eafc_data_stauts）
     */
    public enum DataStauts {
        VAR_5("5", ResManager.loadKDString("已归档", "EafcBaseBillConstant_0", "eafc-fm")),
        VAR_9("9", ResManager.loadKDString("已销毁", "EafcBaseBillConstant_1", "eafc-fm"));

        private final String value;
        private final String name;

        DataStauts(String value, String name) {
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
