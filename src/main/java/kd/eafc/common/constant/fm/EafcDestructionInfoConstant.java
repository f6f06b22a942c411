/*
 * Holds the coded values of the destruction bill eafc_destruction_info: bill status, disposal
 * status and destruction dimension, each constant mapping to its stored string code with no
 * reverse lookup.
 */
package kd.eafc.common.constant.fm;

/**
 * 销毁单（eafc_destruction_info）
 */
public class EafcDestructionInfoConstant {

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

    /**
     * 处置状态：销毁单状态，也是鉴定单明细的处置结果
     */
    public enum Status {
        /**
         * Per the enum comment, these codes are written both to the destruction bill and as the
         * disposal result on appraisal detail rows, so changing one changes both.
         */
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
     * 销毁维度：1 案卷，2 文件
     */
    public enum Dimension {
        VAR_1("1"),
        VAR_2("2");

        private final String value;

        Dimension(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
