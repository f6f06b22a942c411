package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 脱机备份申请（fpy_offline_backup）
 */
public class FpyBackupConstant {

    /**
     * 单据状态
     */
    public enum Billstatus {
        VAR_A("A", ResManager.loadKDString("暂存", "FpyBackupConstant_0", "eafc-fm"));

        private final String value;
        private final String name;

        Billstatus(String value, String name) {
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
