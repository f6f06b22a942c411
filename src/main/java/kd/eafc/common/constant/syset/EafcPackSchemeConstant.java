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
        VAR_A("A", ResManager.loadKDString("整卷", "EafcPackSchemeConstant_0", "eafc-fm")),
        VAR_B("B", ResManager.loadKDString("整件", "EafcPackSchemeConstant_1", "eafc-fm"));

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
     * 启用状态（enable）
     */
    public enum Enable {
        VAR_1("1", ResManager.loadKDString("可用", "EafcPackSchemeConstant_2", "eafc-fm"));

        private final String value;
        private final String name;

        Enable(String value, String name) {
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
     * 封装格式
     */
    public enum Packtype {
        VAR_1("1", ResManager.loadKDString("zip", "EafcPackSchemeConstant_3", "eafc-fm"));

        private final String value;
        private final String name;

        Packtype(String value, String name) {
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
     * 签名方式
     */
    public enum Signmethod {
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
        VAR_1("1", ResManager.loadKDString("文件夹", "EafcPackSchemeConstant_6", "eafc-fm"));

        private final String value;
        private final String name;

        Type(String value, String name) {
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
     * 命名方式
     */
    public enum Namingmethod {
        VAR_A("A", ResManager.loadKDString("按命名逻辑", "EafcPackSchemeConstant_7", "eafc-fm"));

        private final String value;
        private final String name;

        Namingmethod(String value, String name) {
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
     * 命名逻辑
     */
    public enum Naminglogic {
        VAR_1("1", ResManager.loadKDString("年度", "EafcPackSchemeConstant_8", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("月份", "EafcPackSchemeConstant_9", "eafc-fm")),
        VAR_4("4", ResManager.loadKDString("案卷ID", "EafcPackSchemeConstant_10", "eafc-fm")),
        VAR_5("5", ResManager.loadKDString("单据ID", "EafcPackSchemeConstant_11", "eafc-fm")),
        VAR_7("7", ResManager.loadKDString("档案类型编号", "EafcPackSchemeConstant_12", "eafc-fm")),
        VAR_8("8", ResManager.loadKDString("门类编号", "EafcPackSchemeConstant_13", "eafc-fm")),
        VAR_9("9", ResManager.loadKDString("业务类型编号", "EafcPackSchemeConstant_14", "eafc-fm")),
        VAR_10("10", ResManager.loadKDString("案卷档号", "EafcPackSchemeConstant_15", "eafc-fm")),
        VAR_11("11", ResManager.loadKDString("文件档号", "EafcPackSchemeConstant_16", "eafc-fm")),
        VAR_12("12", ResManager.loadKDString("全宗名称+年度+档案类型名称", "EafcPackSchemeConstant_17", "eafc-fm"));

        private final String value;
        private final String name;

        Naminglogic(String value, String name) {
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
     * 文件后缀
     */
    public enum Extension {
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
