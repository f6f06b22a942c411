/*
 * Holds the coded values of the transfer task eafc_deliver_task: a four-step task status with
 * localized names and a reverse lookup, plus one transfer type code and one transfer mode code.
 */
package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 移交任务（eafc_deliver_task）
 */
public class EafcDeliverTaskConstant {

    /**
     * 任务状态（eafc_status）
     */
    public enum Status {
        /**
         * Codes run from 0 to 3 in declaration order, so ordinal() equals the numeric code; names
         * are loaded once at enum initialization.
         */
        VAR_0("0", ResManager.loadKDString("待移交", "EafcDeliverTaskConstant_0", "eafc-fm")),
        VAR_1("1", ResManager.loadKDString("移交中", "EafcDeliverTaskConstant_1", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("移交成功", "EafcDeliverTaskConstant_2", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("移交失败", "EafcDeliverTaskConstant_3", "eafc-fm"));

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

        /**
         * Returns null for a null or unknown code such as "4".
         */
        public static Status getEnumByValue(String value) {
            for (Status item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 移交类型（eafc_deliver_type）
     */
    public enum DeliverType {
        VAR_1("1");

        private final String value;

        DeliverType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 移交方式（eafc_deliver_mode）
     */
    public enum DeliverMode {
        /**
         * The only mode defined stores code "2"; no constant exists for code 1.
         */
        VAR_2("2");

        private final String value;

        DeliverMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
