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
        VAR_C("C", ResManager.loadKDString("已审核", "EafcAppraiseInfoConstant_0", "eafc-fm")),
        SUBMITTED("A", ResManager.loadKDString("待提交", "EafcAppraiseInfoConstant_1", "eafc-fm")),
        AUDITING("B", ResManager.loadKDString("审核中", "EafcAppraiseInfoConstant_2", "eafc-fm")),
        AUDITED("C", ResManager.loadKDString("已审核", "EafcAppraiseInfoConstant_3", "eafc-fm"));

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

    /**
     * 鉴定维度
     */
    public enum Dimension {
        VAR_1("1", ResManager.loadKDString("案卷", "EafcAppraiseInfoConstant_4", "eafc-fm"));

        private final String value;
        private final String name;

        Dimension(String value, String name) {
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
     * 鉴定结果：1 延期，2 销毁
     */
    public enum Result {
        VAR_1("1", ResManager.loadKDString("延期", "EafcAppraiseInfoConstant_5", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("销毁", "EafcAppraiseInfoConstant_6", "eafc-fm"));

        private final String value;
        private final String name;

        Result(String value, String name) {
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
     * 新保管期限，取值与卷、件的保管期限一致：1 十年，2 三十年，3 永久
     */
    public enum StoragePeriodN {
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
