/*
 * Snapshots volume records into the backup log entity under a batch number that is fixed for each
 * helper instance. backVolume loads each requested volume, skips volumes already logged for the
 * batch, and copies every value except the primary key onto a new log record. It then stamps the
 * batch, the source volume id, the time and the user, and saves all new logs in one call.
 */
package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷备份日志：按批次（如鉴定单号）记下案卷变更前的数据，每卷一条（eafc_volume_backlog）
 */
public class VolumeBackLogHelper {

    private static final String ENTITY = "eafc_volume_backlog";
    private static final String VOLUME = "eafc_volume";
    private static final String BATCH_NUM = "eafc_back_batchnum";
    private static final String VOLUME_ID = "eafc_volumeid";
    private static final String BACK_TIME = "eafc_back_time";
    private static final String BACK_USER_ID = "eafc_back_userid";

    private final String batchNum;

    public VolumeBackLogHelper(String batchNum) {
        this.batchNum = batchNum;
    }

    /**
     * 备份案卷当前数据；同一批次已备份过的案卷不重复备份，保留最早的数据
     */
    public void backVolume(List<Long> volumeIds) {
        // Ids that match no volume produce no log; the list is passed to the in filter as given.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME, "id",
                new QFilter[]{new QFilter("id", "in", volumeIds)});
        // Every log written in this call shares one timestamp.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(volumes.length);
        for (DynamicObject volume : volumes) {
            long volumeId = volume.getLong("id");
            // One existence query per volume against saved logs, so running the same batch again
            // keeps the first snapshot, because the second run finds the pair and skips it.
            if (QueryServiceHelper.exists(ENTITY, new QFilter(BATCH_NUM, "=", batchNum)
                    .and(VOLUME_ID, "=", volumeId).toArray())) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            for (Map.Entry<String, Object> entry : volume.getValues().entrySet()) {
                // The primary key is left out so the log gets its own id; the volume's id goes
                // into eafc_volumeid instead.
                if (!"id".equals(entry.getKey())) {
                    log.set(entry.getKey(), entry.getValue());
                }
            }
            log.set(BATCH_NUM, batchNum);
            log.set(VOLUME_ID, volumeId);
            log.set(BACK_TIME, now);
            // The user id is stored as the context's string value.
            log.set(BACK_USER_ID, RequestContext.get().getUserId());
            logs.add(log);
        }
        // Nothing is saved when every volume was already backed up or none was found.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
