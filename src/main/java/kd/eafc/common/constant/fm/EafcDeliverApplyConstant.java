/*
 * Holds the coded values of the transfer apply bill eafc_deliver_apply for its status, transfer
 * type and contains-physical-archive fields, each as a constant with its stored string code and no
 * reverse lookup.
 */
package kd.eafc.common.constant.fm;

/**
 * 移交申请（eafc_deliver_apply）
 */
public class EafcDeliverApplyConstant {

    /**
     * 单据状态（eafc_status）
     */
    public enum Status {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 移交类型（eafc_deliver_type）
     */
    public enum DeliverType {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        DeliverType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 包含实体档案（eafc_contain_entity）
     */
    public enum ContainEntity {
        /**
         * Only the yes case is defined, and its stored code is "2", not "1".
         */
        YES("2");

        private final String value;

        ContainEntity(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
