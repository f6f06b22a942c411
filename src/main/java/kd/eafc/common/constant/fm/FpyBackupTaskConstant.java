/*
 * Holds the status codes A to D of backup tasks in fpy_backup_task with localized names, plus
 * getEnumByValue to map a stored code back to its constant.
 */
package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 备份任务（fpy_backup_task）：每个备份案卷一条
 */
public class FpyBackupTaskConstant {

    /**
     * 任务状态
     */
    public enum Billstatus {
        /**
         * Declaration order runs from waiting, through in progress, to success and failure; names
         * are loaded once at enum initialization.
         */
        VAR_A("A", ResManager.loadKDString("待备份", "FpyBackupTaskConstant_0", "eafc-fm")),
        VAR_B("B", ResManager.loadKDString("备份中", "FpyBackupTaskConstant_1", "eafc-fm")),
        VAR_C("C", ResManager.loadKDString("备份成功", "FpyBackupTaskConstant_2", "eafc-fm")),
        VAR_D("D", ResManager.loadKDString("备份失败", "FpyBackupTaskConstant_3", "eafc-fm"));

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

        public static Billstatus getEnumByValue(String value) {
            for (Billstatus status : values()) {
                // getValue is never null here, so a null argument just fails the match and the
                // method returns null.
                if (status.getValue().equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
