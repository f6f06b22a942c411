/*
 * Writes one behavior log row per archive. It copies identifying fields from the archive, stamps
 * the behavior, the current user and the time, then saves all rows in one batch.
 */
package kd.eafc.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 档案行为日志（fpy_behavior_log）：每个档案一条，记下档案、行为、操作人和时间
 */
public class BehaviorSaveService {

    private static final String ENTITY = "fpy_behavior_log";

    /**
     * 从档案上带到日志的字段
     */
    private static final String[] ARCHIVE_FIELDS = {"eafc_arcorg", "eafc_book_type", "eafc_business", "eafc_uniqueid",
            "eafc_file_code", "eafc_file_sign", "eafc_data_stauts"};

    /**
     * 保存行为日志
     *
     * @param archives 档案（文件、发票、回单等）
     * @param behavior 行为，见 FpyBehaviorLogConstant.Behavior
     */
    public static void saveBehavior(DynamicObject[] archives, String behavior) {
        // Context and timestamp are taken once, so every row in a batch carries the same user and
        // the same time.
        RequestContext context = RequestContext.get();
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(archives.length);
        for (DynamicObject archive : archives) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // 档案主键
            log.set("eafc_bill_relationid", archive.getLong("id"));
            // The entity name is stored next to the id, so the log records which archive table
            // that id belongs to.
            log.set("eafc_bill_entity", archive.getDataEntityType().getName());
            for (String field : ARCHIVE_FIELDS) {
                // Each listed field is read from the archive and written under the same name in
                // the log.
                log.set(field, archive.get(field));
            }
            log.set("eafc_behavior", behavior);
            log.set("eafc_behavior_time", now);
            log.set("eafc_userid", context.getUserId());
            log.set("eafc_user_name", context.getUserName());
            logs.add(log);
        }
        // An empty archive array produces no rows and no save call.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
