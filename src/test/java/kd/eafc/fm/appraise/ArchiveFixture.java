/*
 * Builds a fresh store of archive records for the appraisal tests: two organisations, a signed-in
 * user, a voucher business type, two volumes of two files each, and one loose file. ORM.clear runs
 * first, so every test starts from these records alone. Each record is saved before a later one
 * refers to it.
 */
package kd.eafc.fm.appraise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.eafc.fm.Records;

/**
 * Archives a test saves first: an archive unit with two volumes of two files each, one loose file, a
 * voucher business type, and a signed-in user who works in the unit and may query volumes.
 */
class ArchiveFixture extends Records {

    /**
     * The unit every volume and file belongs to and the user signs in to; otherOrg has no
     * archives.
     */
    final DynamicObject org;
    final DynamicObject otherOrg;
    final DynamicObject user;
    final DynamicObject voucherType;
    final DynamicObject volume1;
    final DynamicObject volume2;
    final DynamicObject[] volume1Files;
    final DynamicObject[] volume2Files;
    final DynamicObject looseFile;

    ArchiveFixture() {
        this(true);
    }

    /**
     * When mayQueryVolumes is false, the user signs in with an empty permission string.
     */
    ArchiveFixture(boolean mayQueryVolumes) {
        ORM.clear();
        org = save(record("bos_org", "name", "档案室"));
        otherOrg = save(record("bos_org", "name", "分公司"));
        user = Records.signIn(org, mayQueryVolumes ? "eafc_volume:47150e89000000ac" : "");
        voucherType = save(record("eafc_business_type", "number", "PZ"));
        volume1 = volume("JZ-2015-001", date(2015, 3, 1));
        volume2 = volume("JZ-2016-001", date(2016, 5, 1));
        volume1Files = new DynamicObject[]{file("PZ-2015-001", volume1, date(2015, 4, 2)), file("PZ-2015-002", volume1, date(2015, 6, 9))};
        volume2Files = new DynamicObject[]{file("PZ-2016-001", volume2, date(2016, 7, 1)), file("PZ-2016-002", volume2, date(2016, 8, 1))};
        looseFile = file("PZ-2017-001", null, date(2017, 1, 15));
    }

    /**
     * Both volumes start with storage period 1 and expiry 2030-01-01, which appraisal audits
     * overwrite; the period date doubles as the registration time.
     */
    private DynamicObject volume(String archiveNum, Date period) {
        DynamicObject volume = record("eafc_volume", "eafc_archivenum", archiveNum);
        volume.set("eafc_volume_name", "凭证 " + archiveNum);
        volume.set("eafc_arcorg", org);
        volume.set("eafc_org", org);
        volume.set("eafc_eafc_period", period);
        volume.set("eafc_volume_stauts", "8");
        volume.set("eafc_eafc_storage_period", "1");
        volume.set("eafc_expire_time", date(2030, 1, 1));
        volume.set("eafc_register_time", period);
        // Two files are saved under each volume, matching this count.
        volume.set("eafc_filecount", 2);
        return save(volume);
    }

    /**
     * The archive time also fills the period, the new period and the registration time of the
     * file.
     */
    private DynamicObject file(String archiveNum, DynamicObject volume, Date archiveTime) {
        DynamicObject file = record("eafc_base_bill", "eafc_archivenum", archiveNum);
        file.set("eafc_file_sign", "记-" + archiveNum);
        file.set("eafc_arcorg", org);
        file.set("org", org);
        file.set("eafc_business", voucherType);
        file.set("eafc_data_stauts", "5");
        file.set("eafc_period", archiveTime);
        file.set("eafc_period_new", archiveTime);
        file.set("eafc_archive_time", archiveTime);
        file.set("eafc_register_time", archiveTime);
        file.set("eafc_storage_period", "1");
        file.set("eafc_fexpire_time", date(2030, 1, 1));
        // A loose file gets relation id 0 and a null volume number.
        file.set("eafc_volume_relationid", volume == null ? 0L : volume.getLong("id"));
        file.set("eafc_volume", volume == null ? null : volume.getString("eafc_archivenum"));
        return save(file);
    }
}
