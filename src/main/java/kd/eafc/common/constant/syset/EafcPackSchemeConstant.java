/*
 * Holds the coded values of the packaging scheme eafc_pack_scheme: dimension, enable state,
 * package format, signing method, node type, naming method, naming logic and file extension. Each
 * constant maps to the string code stored in its field. Only Signmethod and Extension carry
 * display names and a getEnumByValue lookup, and their names are fixed text loaded through
 * ResManager once, when the enum initializes.
 */
package kd.eafc.common.constant.syset;

import kd.bos.dataentity.resource.ResManager;

/**
 * 封装方案（eafc_pack_scheme）
 */
public class EafcPackSchemeConstant {

    /**
     * 封装维度（dimension）
     */
    public enum Dimension {
        /**
         * Dimension codes are the letters A and B, unlike most other fields here, which use
         * digits.
         */
        VAR_A("A"),
        VAR_B("B");

        private final String value;

        Dimension(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 启用状态（enable）
     */
    public enum Enable {
        /**
         * Only code "1" is defined for this field.
         */
        VAR_1("1");

        private final String value;

        Enable(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 封装格式
     */
    public enum Packtype {
        VAR_1("1");

        private final String value;

        Packtype(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 签名方式
     */
    public enum Signmethod {
        /**
         * The name is the digest algorithm label, e.g. code "2" resolves to the name SM3, so each
         * stored code and its label must stay paired.
         */
        VAR_1("1", ResManager.loadKDString("MD5", "EafcPackSchemeConstant_4", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("SM3", "EafcPackSchemeConstant_5", "eafc-fm"));

        private final String value;
        private final String name;

        Signmethod(String value, String name) {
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
         * Returns null for unknown codes, so a caller choosing the digest from a stored code must
         * handle null.
         */
        public static Signmethod getEnumByValue(String value) {
            for (Signmethod item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 节点类型
     */
    public enum Type {
        VAR_1("1");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 命名方式
     */
    public enum Namingmethod {
        VAR_A("A");

        private final String value;

        Namingmethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 命名逻辑
     */
    public enum Naminglogic {
        /**
         * The listed codes skip 3 and 6, so only these ten values have constants.
         */
        VAR_1("1"),
        VAR_2("2"),
        VAR_4("4"),
        VAR_5("5"),
        VAR_7("7"),
        VAR_8("8"),
        VAR_9("9"),
        VAR_10("10"),
        VAR_11("11"),
        VAR_12("12");

        private final String value;

        Naminglogic(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 文件后缀
     */
    public enum Extension {
        /**
         * Codes start at 2, and each name is the suffix with its leading dot, e.g. code "8" gives
         * .pdf.
         */
        VAR_2("2", ResManager.loadKDString(".xml", "EafcPackSchemeConstant_18", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString(".eep", "EafcPackSchemeConstant_19", "eafc-fm")),
        VAR_4("4", ResManager.loadKDString(".docx", "EafcPackSchemeConstant_20", "eafc-fm")),
        VAR_5("5", ResManager.loadKDString(".doc", "EafcPackSchemeConstant_21", "eafc-fm")),
        VAR_6("6", ResManager.loadKDString(".xlsx", "EafcPackSchemeConstant_22", "eafc-fm")),
        VAR_7("7", ResManager.loadKDString(".xls", "EafcPackSchemeConstant_23", "eafc-fm")),
        VAR_8("8", ResManager.loadKDString(".pdf", "EafcPackSchemeConstant_24", "eafc-fm"));

        private final String value;
        private final String name;

        Extension(String value, String name) {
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
         * Returns null for any code without a constant, including "1", which is not defined.
         */
        public static Extension getEnumByValue(String value) {
            for (Extension item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
