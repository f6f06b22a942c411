/*
 * Lists the coded values used on the appraisal bill eafc_appraise_info: bill status, appraisal
 * dimension, result and new retention period. Only the retention period carries localized names
 * and a reverse lookup; the others expose just the stored code.
 */
package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 鉴定单（eafc_appraise_info）
 */
public class EafcAppraiseInfoConstant {

    /**
     * 单据状态：A 暂存（待提交），B 已提交（审核中），C 已审核
     */
    public enum Billstatus {
        VAR_C("C"),
        SUBMITTED("A"),
        AUDITING("B"),
        AUDITED("C");

        private final String value;

        Billstatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 鉴定维度
     */
    public enum Dimension {
        VAR_1("1");

        private final String value;

        Dimension(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 鉴定结果：1 延期，2 销毁
     */
    public enum Result {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        Result(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 新保管期限，取值与卷、件的保管期限一致：1 十年，2 三十年，3 永久
     */
    public enum StoragePeriodN {
        /**
         * The code is stored as is, and the names are loaded once when the enum initializes.
         */
        VAR_1("1", ResManager.loadKDString("10年", "EafcAppraiseInfoConstant_7", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("30年", "EafcAppraiseInfoConstant_8", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("永久", "EafcAppraiseInfoConstant_9", "eafc-fm"));

        private final String value;
        private final String name;

        StoragePeriodN(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for an empty, null or unknown code such as "4", so callers must check
         * before using getName.
         */
        public static StoragePeriodN getEnumByValue(String value) {
            for (StoragePeriodN period : values()) {
                if (period.value.equals(value)) {
                    return period;
                }
            }
            return null;
        }
    }
}
