/*
 * Holds the coded values stored on behavior log records in fpy_behavior_log: the business behavior
 * that happened and the status the archive had at that time. Both enums carry localized names and
 * a getEnumByValue lookup, so a stored code can be shown by name.
 */
package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案行为日志（fpy_behavior_log）
 */
public class FpyBehaviorLogConstant {

    /**
     * 业务行为
     */
    public enum Behavior {
        /**
         * Behavior codes start at 20, and the resource key suffixes do not follow the codes, e.g.
         * VAR_23 uses FpyBehaviorLogConstant_1.
         */
        VAR_20("20", ResManager.loadKDString("鉴定", "FpyBehaviorLogConstant_0", "eafc-fm")),
        VAR_21("21", ResManager.loadKDString("移交", "FpyBehaviorLogConstant_2", "eafc-fm")),
        VAR_22("22", ResManager.loadKDString("备份", "FpyBehaviorLogConstant_3", "eafc-fm")),
        VAR_23("23", ResManager.loadKDString("销毁", "FpyBehaviorLogConstant_1", "eafc-fm"));

        private final String value;
        private final String name;

        Behavior(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public static Behavior getEnumByValue(String value) {
            for (Behavior behavior : values()) {
                if (behavior.value.equals(value)) {
                    return behavior;
                }
            }
            return null;
        }
    }

    /**
     * 行为发生时的业务状态（eafc_data_stauts，取值同档案文件状态）
     */
    public enum DataStauts {
        /**
         * Codes 5 and 9 match the file status codes in EafcBaseBillConstant.DataStauts, which has
         * no names, so this enum supplies them.
         */
        VAR_5("5", ResManager.loadKDString("已归档", "FpyBehaviorLogConstant_4", "eafc-fm")),
        VAR_9("9", ResManager.loadKDString("已销毁", "FpyBehaviorLogConstant_5", "eafc-fm"));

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

        /**
         * Returns null for any code other than 5 or 9, including null.
         */
        public static DataStauts getEnumByValue(String value) {
            for (DataStauts status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
