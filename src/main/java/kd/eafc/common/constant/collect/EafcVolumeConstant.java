/*
 * Describes the volume entity eafc_volume: its metadata type and the coded values of its status,
 * security level, month and carrier form fields. The metadata type is looked up once, when this
 * outer class initializes; using a nested enum alone does not trigger that lookup, because nested
 * enums are separate classes. Enums with names load them once through ResManager and offer
 * getEnumByValue, which returns null when nothing matches. The security level, month and carrier
 * codes match those on the file entity but are separate enums with their own resource keys.
 */
package kd.eafc.common.constant.collect;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 案卷（eafc_volume）
 */
public class EafcVolumeConstant {

    /**
     * 案卷实体类型
     */
    public static final MainEntityType DT = EntityMetadataCache.getDataEntityType("eafc_volume");

    /**
     * 案卷状态（eafc_volume_stauts）
     */
    public enum VolumeStauts {
        /**
         * Only codes 8 and 9 are listed, and there is no reverse lookup, so callers compare
         * against getValue.
         */
        VAR_8("8"),
        VAR_9("9");

        private final String value;

        VolumeStauts(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 密级（eafc_eafc_encrypt_type）
     */
    public enum EafcEncryptType {
        /**
         * Uses the same codes 1 to 5 as the file security level; EafcEncryptType has no getValue,
         * so codes come back only through getEnumByValue.
         */
        VAR_1("1", ResManager.loadKDString("公开", "EafcVolumeConstant_2", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("内部", "EafcVolumeConstant_3", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("秘密", "EafcVolumeConstant_4", "eafc-fm")),
        VAR_4("4", ResManager.loadKDString("机密", "EafcVolumeConstant_5", "eafc-fm")),
        VAR_5("5", ResManager.loadKDString("绝密", "EafcVolumeConstant_6", "eafc-fm"));

        private final String value;
        private final String name;

        EafcEncryptType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * A null argument matches nothing because equals is called on the stored code, so null is
         * returned.
         */
        public static EafcEncryptType getEnumByValue(String value) {
            for (EafcEncryptType item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 月份（eafc_month）
     */
    public enum Month {
        /**
         * Codes are plain month numbers without padding, e.g. "12" resolves to VAR_12.
         */
        VAR_1("1", ResManager.loadKDString("1月", "EafcVolumeConstant_7", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("2月", "EafcVolumeConstant_8", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("3月", "EafcVolumeConstant_9", "eafc-fm")),
        VAR_4("4", ResManager.loadKDString("4月", "EafcVolumeConstant_10", "eafc-fm")),
        VAR_5("5", ResManager.loadKDString("5月", "EafcVolumeConstant_11", "eafc-fm")),
        VAR_6("6", ResManager.loadKDString("6月", "EafcVolumeConstant_12", "eafc-fm")),
        VAR_7("7", ResManager.loadKDString("7月", "EafcVolumeConstant_13", "eafc-fm")),
        VAR_8("8", ResManager.loadKDString("8月", "EafcVolumeConstant_14", "eafc-fm")),
        VAR_9("9", ResManager.loadKDString("9月", "EafcVolumeConstant_15", "eafc-fm")),
        VAR_10("10", ResManager.loadKDString("10月", "EafcVolumeConstant_16", "eafc-fm")),
        VAR_11("11", ResManager.loadKDString("11月", "EafcVolumeConstant_17", "eafc-fm")),
        VAR_12("12", ResManager.loadKDString("12月", "EafcVolumeConstant_18", "eafc-fm"));

        private final String value;
        private final String name;

        Month(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static Month getEnumByValue(String value) {
            for (Month item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * 载体状态（eafc_eafc_eafc_entity_status）
     */
    public enum EafcEafcEntityStatus {
        /**
         * Code 3 marks the combined electronic plus paper form.
         */
        VAR_1("1", ResManager.loadKDString("电子", "EafcVolumeConstant_19", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("纸质", "EafcVolumeConstant_20", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("电子+纸质", "EafcVolumeConstant_21", "eafc-fm"));

        private final String value;
        private final String name;

        EafcEafcEntityStatus(String value, String name) {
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
         * Returns null for unknown codes; unlike the file entity's EntityStatus, this enum also
         * exposes getValue for writing codes.
         */
        public static EafcEafcEntityStatus getEnumByValue(String value) {
            for (EafcEafcEntityStatus item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
