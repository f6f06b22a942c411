/*
 * Holds the single bill status code "A" of the offline backup apply bill fpy_offline_backup, read
 * through getValue.
 */
package kd.eafc.common.constant.fm;

/**
 * 脱机备份申请（fpy_offline_backup）
 */
public class FpyBackupConstant {

    /**
     * 单据状态
     */
    public enum Billstatus {
        VAR_A("A");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
