/*
 * Runs the delivery of all tasks belonging to one apply number. Tasks in status VAR_0 are loaded
 * in batches and sorted by id. Each is handed to FileDeliverToInSystemTask on a thread pool
 * whenever DeliverUtil.canAdd allows, and releaseCache reclaims slots as tasks reach VAR_2 or
 * VAR_3. After a batch is dispatched, the code waits for tasks still in VAR_1 and then clears the
 * per-apply cache. DeliverUtil.isClosed is polled throughout and stops the run by throwing; any
 * exception clears the cache and marks remaining tasks VAR_3 with the error as reason.
 */
package kd.eafc.fm.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.fm.task.FileDeliverToInSystemTask;
import kd.eafc.fm.utils.DeliverUtil;

public class FileDeliverToInSystemService {

    private final static Log LOGGER = LogFactory.getLog(FileDeliverToInSystemService.class);

    private static final int MAX_NUM = 2000;

    public static FileDeliverToInSystemService getInstance() {
        return new FileDeliverToInSystemService();
    }

    /**
     * 执行档案移交
     *
     * @param applyNo
     */
    public void execute(String applyNo) {
        try {
            // Each pass handles one batch of at most 1000 tasks. The loop ends when no VAR_0 task
            // remains or when DeliverUtil.isClosed reports the apply closed.
            do {
                Map<Long, DynamicObject> deliverTaskMap = getDeliverTaskData(applyNo);
                if (deliverTaskMap.isEmpty()) {
                    return;
                }
                DynamicObject deliverApplyDy = getDeliverApplyData(applyNo);
                executeDeliver(deliverTaskMap, deliverApplyDy);


            } while (!DeliverUtil.isClosed(applyNo));
        } catch (Exception e) {
            // Every exception lands here, including the KDBizException thrown when the apply is
            // closed mid-run. So a termination also clears the cache and marks the apply's VAR_0
            // and VAR_1 tasks as VAR_3, using the message cut to 500 characters.
            LOGGER.error("档案移交执行报错，日志信息：", e);
            removeCache(applyNo);
            //更新任务状态
            updateTaskFail(applyNo, DeliverUtil.truncateString(e.getMessage(), 500));
        }

    }

    /**
     * 执行移交
     *
     * @param deliverTaskMap
     * @param deliverApplyDy
     */
    private void executeDeliver(Map<Long, DynamicObject> deliverTaskMap, DynamicObject deliverApplyDy) {
        String applyNo = deliverApplyDy.getString("eafc_apply_no");
        Set<Long> taskIds = deliverTaskMap.keySet();
        // TreeSet orders the ids ascending, so tasks are dispatched lowest id first even though
        // the query returned them by id descending; for example, ids 9, 5, 3 become 3, 5, 9.
        List<Long> sortedList = new ArrayList<>(new TreeSet<>(taskIds));

        //需要移交的任务单
        List<DynamicObject> executingItem = Lists.newArrayListWithExpectedSize(taskIds.size());
        while (!sortedList.isEmpty()) {
            // A task is dispatched only when canAdd allows another for this apply. addCache is
            // called for each dispatch before the task is queued.
            if (DeliverUtil.canAdd(applyNo)) {
                //执行
                Long taskId = sortedList.get(0);
                DynamicObject deliverTask = deliverTaskMap.get(taskId);
                sortedList.remove(0);
                executingItem.add(deliverTask);
                //异步移交

                FileDeliverToInSystemTask task = new FileDeliverToInSystemTask(deliverTask, deliverApplyDy);
                DeliverUtil.addCache(applyNo);
                ThreadPools.executeOnceIncludeRequestContext("FileDeliverToInSystemService", task);
            } else {
                //获取不到缓存等待
                try {
                    // The wait length is DeliverUtil.getSleepSeconds converted to milliseconds.
                    // Afterwards, releaseCache hands back slots for dispatched tasks now in VAR_2
                    // or VAR_3, so canAdd can succeed on a later pass.
                    Thread.sleep(1000L * DeliverUtil.getSleepSeconds(applyNo));
                } catch (InterruptedException e) {
                    LOGGER.info("档案移交sleep报错了");
                    Thread.currentThread().interrupt();
                }
                //释放多余发放额度
                releaseCache(executingItem, applyNo);
            }
            // Closure is checked after every dispatch or wait, so closing the apply stops further
            // dispatches within one iteration.
            if (DeliverUtil.isClosed(applyNo)) {
                throw new KDBizException(ResManager.loadKDString("移交任务终止", "VolumeDeliverService_0", "eafc-fm"));
            }
        }

        int count = 0;
        // Polls the status held on the dispatched objects once per second, at most MAX_NUM (2000)
        // times, so this wait lasts roughly 2000 seconds at most.
        while (executingItem.stream().anyMatch(v ->
                EafcDeliverTaskConstant.Status.VAR_1.getValue().equals(v.getString("eafc_status")))
                && count < MAX_NUM) {
            //等待执行中的任务单，限制次数防止卡死
            count++;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                LOGGER.info("档案移交sleep报错了");
                Thread.currentThread().interrupt();
            }
            if (DeliverUtil.isClosed(applyNo)) {
                throw new KDBizException(ResManager.loadKDString("移交任务终止", "VolumeDeliverService_0", "eafc-fm"));
            }
        }
        // Only reached on normal completion. The error path clears the cache in execute.
        removeCache(applyNo);
    }

    private DynamicObject getDeliverApplyData(String applyNo) {
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject deliverObject = BusinessDataServiceHelper.loadSingle(
                "eafc_deliver_apply",
                "id, eafc_apply_no, eafc_general_archive, eafc_mul_book_type," +
                        "eafc_start_time,eafc_end_time,eafc_contain_entity," +
                        "eafc_org_select ,eafc_org_select.eafc_type, eafc_org_select.eafc_general_org",
                new QFilter[]{applyQf});
        return deliverObject;
    }

    /**
     * 获取任务单
     *
     * @param applyNo
     * @return
     */
    private static Map<Long, DynamicObject> getDeliverTaskData(String applyNo) {
        // Only VAR_0 tasks are picked up, so a task comes back in a later batch only while its
        // stored status is still VAR_0.
        QFilter statusQf = new QFilter("eafc_status", "in",
                Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_0.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);

        // Returns at most 1000 rows, by id descending. The resulting map is keyed by task id and
        // is empty when nothing matches.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task",
                "id, eafc_business.eafc_fcategory_code, eafc_business.eafc_billid, eafc_status, eafc_execution_time, eafc_reason, eafc_start_time",
                new QFilter[]{statusQf, applyQf}, "id desc", 1000);


        if (tasks == null || tasks.length == 0) {
            return new HashMap<>();
        }
        Map<Long, DynamicObject> tasksMap = new HashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            tasksMap.put(task.getLong("id"), task);
        }
        return tasksMap;
    }

    public void updateTaskFail(String applyNo, String reason) {
        // The apply's tasks in VAR_0 or VAR_1, at most 1000, are found by id and then reloaded
        // with the full deliver task type, so status and reason can be set and saved together.
        QFilter statusQf = new QFilter("eafc_status", "in",
                Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_1.getValue(),
                        EafcDeliverTaskConstant.Status.VAR_0.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);

        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task",
                "id",
                new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        if (tasks.length == 0) {
            return;
        }
        tasks = BusinessDataServiceHelper.load(
                Arrays.stream(tasks).map(v -> v.get("id")).toArray(),
                BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task").getDynamicObjectType());
        for (DynamicObject task : tasks) {
            task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_3.getValue());
            task.set("eafc_reason", reason);
        }
        SaveServiceHelper.save(tasks);
    }

    /**
     * 移除缓存
     *
     * @param applyNo
     */
    public void removeCache(String applyNo) {
        // Both DeliverUtil removals are keyed by the apply number and cover the slot entry and the
        // dealt count that releaseCache reads.
        DeliverUtil.remove(applyNo);
        DeliverUtil.clearDealNumCache(applyNo);
    }

    private void releaseCache(List<DynamicObject> entityList, String applyNo) {
        int totalNum = 0;
        for (DynamicObject entity : entityList) {
            if (EafcDeliverTaskConstant.Status.VAR_2.getValue().equals(entity.getString("eafc_status"))
                    || EafcDeliverTaskConstant.Status.VAR_3.getValue().equals(entity.getString("eafc_status"))) {
                totalNum++;
            }
        }
        int hasDealNum = DeliverUtil.getDealNumCache(applyNo);
        // Releases only the increase since the last call. For example, with 5 dispatched tasks, 3
        // of them in VAR_2 or VAR_3 and a cached count of 1, two slots are released and 3 is
        // stored. A zero or negative difference releases nothing.
        int dealNum = totalNum - hasDealNum;
        for (int i = 0; i < dealNum; i++) {
            DeliverUtil.releaseCache(applyNo);
        }
        DeliverUtil.putDealNumCache(totalNum, applyNo);

    }
}
