/*
 * Names the fields of the eafc_archive_intent entity and the codes stored in them: which archive,
 * volume or file, an intent covers, the kind of intent, which apply bill raised it, and its phase.
 * Each enum pairs a constant with the string code saved in the field. ApplyBillType also carries a
 * localized name and is the only one here with a reverse lookup.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案操作意图（eafc_archive_intent）：管理类单据在档案上登记的意图
 */
public class EafcArchiveIntentConstant {

    /**
     * Entity and field keys used when querying or building intent records.
     */
    public static final String ENTITY = "eafc_archive_intent";
    public static final String ARCHIVE_ID = "eafc_archiveid";
    public static final String ARCHIVE_TYPE = "eafc_archive_type";
    public static final String OP_TYPE = "eafc_op_type";
    public static final String BILL_ID = "eafc_billid";
    public static final String APPLY_BILL_TYPE = "eafc_apply_bill_type";
    public static final String BILL_NO = "eafc_billno";
    public static final String PHASE = "eafc_phase";

    /**
     * 档案类型
     */
    public enum ArchiveType {
        VOLUME("VOLUME"),
        FILE("FILE");

        private final String value;

        ArchiveType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 意图类型
     */
    public enum OpType {
        MGMT("MGMT");

        private final String value;

        OpType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 申请单据类型，名称用于冲突提示“存在审批中的%s单”
     */
    public enum ApplyBillType {
        /**
         * Each name is resolved through ResManager once, when the enum class initializes, and is
         * then reused.
         */
        APPRAISE("APPRAISE", ResManager.loadKDString("鉴定", "EafcArchiveIntentConstant_3", "eafc-fm")),
        DESTRUCTION("DESTRUCTION", ResManager.loadKDString("销毁", "EafcArchiveIntentConstant_4", "eafc-fm")),
        DELIVER("DELIVER", ResManager.loadKDString("移交", "EafcArchiveIntentConstant_5", "eafc-fm")),
        BACKUP("BACKUP", ResManager.loadKDString("备份", "EafcArchiveIntentConstant_6", "eafc-fm"));

        private final String value;
        private final String name;

        ApplyBillType(String value, String name) {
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
         * Linear scan over all constants; an unknown or null code returns null, so callers must
         * check before calling getName.
         */
        public static ApplyBillType getEnumByValue(String value) {
            for (ApplyBillType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 意图阶段：保存登记为待提交，提交升级为审批中
     */
    public enum Phase {
        PENDING("PENDING"),
        APPROVING("APPROVING");

        private final String value;

        Phase(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
