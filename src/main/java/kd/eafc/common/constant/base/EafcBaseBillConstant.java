/*
 * Collects the coded values of fields on the archive file entity eafc_base_bill: file status,
 * security level, month, open state and carrier form. Each enum maps a constant to the string code
 * stored in its field. All but DataStauts also keep a localized display name and a getEnumByValue
 * lookup that turns a stored code back into its constant, so a caller can read the field, look up
 * the enum and show getName. Constant names only mirror the stored codes, e.g. VAR_3 holds "3".
 */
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
        /**
         * Only codes 5 and 9 are listed, and the enum has no reverse lookup, so callers compare
         * field values against getValue.
         */
        VAR_5("5"),
        VAR_9("9");

        private final String value;

        DataStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 密级（eafc_encrypt_type）
     */
    public enum EncryptType {
        /**
         * Levels are declared in code order from 1 to 5, and names are fetched once at class
         * initialization; EncryptType has no getValue, so its codes are reachable only through
         * getEnumByValue.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcBaseBillConstant_2", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("内部", "EafcBaseBillConstant_3", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("秘密", "EafcBaseBillConstant_4", "eafc-fm")),
        VAR_4("4", ResManager.loadKDString("机密", "EafcBaseBillConstant_5", "eafc-fm")),
        VAR_5("5", ResManager.loadKDString("绝密", "EafcBaseBillConstant_6", "eafc-fm"));

        private final String value;
        private final String name;

        EncryptType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Calls equals on the stored code, so a null argument matches nothing and yields null
         * instead of throwing.
         */
        public static EncryptType getEnumByValue(String value) {
            for (EncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 月份（eafc_arc_month）
     */
    public enum ArcMonth {
        /**
         * Codes are unpadded month numbers, so "01" finds nothing while "1" finds VAR_1.
         */
        VAR_1("1", ResManager.loadKDString("1月", "EafcBaseBillConstant_7", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("2月", "EafcBaseBillConstant_8", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("3月", "EafcBaseBillConstant_9", "eafc-fm")),
        VAR_4("4", ResManager.loadKDString("4月", "EafcBaseBillConstant_10", "eafc-fm")),
        VAR_5("5", ResManager.loadKDString("5月", "EafcBaseBillConstant_11", "eafc-fm")),
        VAR_6("6", ResManager.loadKDString("6月", "EafcBaseBillConstant_12", "eafc-fm")),
        VAR_7("7", ResManager.loadKDString("7月", "EafcBaseBillConstant_13", "eafc-fm")),
        VAR_8("8", ResManager.loadKDString("8月", "EafcBaseBillConstant_14", "eafc-fm")),
        VAR_9("9", ResManager.loadKDString("9月", "EafcBaseBillConstant_15", "eafc-fm")),
        VAR_10("10", ResManager.loadKDString("10月", "EafcBaseBillConstant_16", "eafc-fm")),
        VAR_11("11", ResManager.loadKDString("11月", "EafcBaseBillConstant_17", "eafc-fm")),
        VAR_12("12", ResManager.loadKDString("12月", "EafcBaseBillConstant_18", "eafc-fm"));

        private final String value;
        private final String name;

        ArcMonth(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for codes outside 1 to 12 or in any other format.
         */
        public static ArcMonth getEnumByValue(String value) {
            for (ArcMonth item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 开放状态（eafc_open_log）
     */
    public enum OpenLog {
        /**
         * Only two states exist: code 1 for open and code 2 for controlled.
         */
        VAR_1("1", ResManager.loadKDString("开放", "EafcBaseBillConstant_19", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("控制", "EafcBaseBillConstant_20", "eafc-fm"));

        private final String value;
        private final String name;

        OpenLog(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static OpenLog getEnumByValue(String value) {
            for (OpenLog item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 载体状态（eafc_entity_status）
     */
    public enum EntityStatus {
        /**
         * Code 3 stands for the combined electronic and paper form, not for a third separate
         * carrier.
         */
        VAR_1("1", ResManager.loadKDString("电子", "EafcBaseBillConstant_21", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("纸质", "EafcBaseBillConstant_22", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("电子+纸质", "EafcBaseBillConstant_23", "eafc-fm"));

        private final String value;
        private final String name;

        EntityStatus(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Unknown codes give null, so a display built on getName must check first.
         */
        public static EntityStatus getEnumByValue(String value) {
            for (EntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
