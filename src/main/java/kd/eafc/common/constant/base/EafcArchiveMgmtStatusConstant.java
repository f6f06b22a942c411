/*
 * Names the fields of eafc_archive_mgmt_status, which records for each archive its type, its
 * current management status and a borrow count, and lists the status codes with localized names.
 * According to the class comment, an empty status means the archive is simply filed, so no
 * constant exists for that case.
 */
package kd.eafc.common.constant.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案管理状态（eafc_archive_mgmt_status）；状态为空即已归档
 */
public class EafcArchiveMgmtStatusConstant {

    public static final String ENTITY = "eafc_archive_mgmt_status";
    public static final String ARCHIVE_ID = "eafc_archiveid";
    public static final String ARCHIVE_TYPE = "eafc_archive_type";
    public static final String MGMT_STATUS = "eafc_mgmt_status";
    public static final String BORROW_COUNT = "eafc_borrow_count";

    public enum MgmtStatus {
        /**
         * Each stored code equals its constant name, and the names are loaded once when the enum
         * initializes.
         */
        BORROWED("BORROWED", ResManager.loadKDString("借阅中", "EafcArchiveMgmtStatusConstant_0", "eafc-fm")),
        PENDING_DISPOSAL("PENDING_DISPOSAL", ResManager.loadKDString("待处置", "EafcArchiveMgmtStatusConstant_1", "eafc-fm")),
        DESTROYED("DESTROYED", ResManager.loadKDString("已销毁", "EafcArchiveMgmtStatusConstant_2", "eafc-fm")),
        TRANSFERRING("TRANSFERRING", ResManager.loadKDString("移交中", "EafcArchiveMgmtStatusConstant_3", "eafc-fm")),
        BACKING_UP("BACKING_UP", ResManager.loadKDString("备份中", "EafcArchiveMgmtStatusConstant_4", "eafc-fm"));

        private final String value;
        private final String name;

        MgmtStatus(String value, String name) {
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
         * Returns null for a null, empty or unknown code, which includes the empty filed status,
         * so callers must handle null.
         */
        public static MgmtStatus getEnumByValue(String value) {
            for (MgmtStatus status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
