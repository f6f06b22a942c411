/*
 * Handles delivery feedback from an open API call. It finds the delivery task whose file entry
 * carries the request id, stores the feedback model as JSON on the matching file entries, saves
 * the task and then queues a system message to the applicant. The returned map holds only a code
 * and name from ErrorType. A failed lookup returns the DEAL_SERVER_1002 pair without saving
 * anything.
 */
package kd.eafc.fm.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.constant.ErrorType;
import kd.eafc.fm.openapi.v2.model.DeliverFeeBackModel;
import kd.eafc.fm.utils.DeliverUtil;

public class DeliverOpenApiService {


    private final static Log logger = LogFactory.getLog(DeliverOpenApiService.class);

    public Map<String, Object> feedback(DeliverFeeBackModel model) {
        Map<String, Object> resultMap = new HashMap<>();
        String reqId = model.getReqid();
        QFilter reqQf = new QFilter("eafc_entryentity_file.eafc_req_id", "=", reqId);
        // The first query loads only the id, filtering on the child entry's request id. The full
        // task is then loaded by primary key, so its entries can be changed and saved as a whole.
        DynamicObject idOnlyTask = BusinessDataServiceHelper.loadSingle("eafc_deliver_task", "id", new QFilter[]{reqQf});
        if (idOnlyTask == null) {
            resultMap.put("code", ErrorType.DEAL_SERVER_1002.getCode());
            resultMap.put("name", ErrorType.DEAL_SERVER_1002.getName());
            logger.error("根据reqid未获取到数据，reqId={}", reqId);
            return resultMap;
        }
        DynamicObject deliverTask = BusinessDataServiceHelper.loadSingle(idOnlyTask.getPkValue(), "eafc_deliver_task");
        DynamicObjectCollection fileCollection = deliverTask.getDynamicObjectCollection("eafc_entryentity_file");
        // Every file entry with the same request id gets the JSON, so repeated ids in one task are
        // all updated; entries with other ids keep their previous value.
        for (DynamicObject file : fileCollection) {
            String fileReqId = file.getString("eafc_req_id");
            if (fileReqId.equals(reqId)) {
                file.set("eafc_feedback_detail_tag", JSONObject.toJSONString(model));
            }
        }
        // The save happens before the message is queued, so the feedback is stored even if the
        // message step later fails.
        SaveServiceHelper.save(new DynamicObject[]{deliverTask});

        //异步发送系统消息
        ThreadPools.executeOnceIncludeRequestContext("sendSysMsg", () -> sendSysMsg(deliverTask.getString("eafc_apply_no"), deliverTask.getString("eafc_task_no")));

        resultMap.put("code", ErrorType.SUCCESS.getCode());
        resultMap.put("name", ErrorType.SUCCESS.getName());
        return resultMap;
    }

    /**
     * 发送系统消息
     *
     * @param applyNo
     * @param taskNo
     */
    public void sendSysMsg(String applyNo, String taskNo) {
        logger.info("DeliverOpenApiService 发送系统消息，applyNo={}，taskNo={}", applyNo, taskNo);
        // Nothing is sent if either number is missing or if no apply matches the apply number.
        if (applyNo == null || taskNo == null) {
            return;
        }
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject deliverObject = BusinessDataServiceHelper.loadSingle(
                "eafc_deliver_apply",
                EafcUtil.getAllFieldSql("eafc_deliver_apply"),
                new QFilter[]{applyQf});
        if (deliverObject == null) {
            return;
        }
        Long userId = deliverObject.getDynamicObject("eafc_deliver_user").getLong("id");
        String receiver = deliverObject.getDynamicObject("eafc_receiver").getString("eafc_receive_name");
        // The localized template takes, in order, the apply number, the receive name from the
        // apply's receiver, and the task number.
        String content = String.format(ResManager.loadKDString("移交申请单：%s，%s已完成接收，任务单号：%s，可到档案云-档案管理-档案移交-移交任务监控中查看接收详情！", "DeliverOpenApiService_0", "eafc-fm", new Object[0])
                , applyNo, receiver, taskNo);
        String title = ResManager.loadKDString("档案移交消息通知", "DeliverOpenApiService_1", "eafc-fm", new Object[0]);
        DeliverUtil.sendSysMsg(title, Collections.singletonList(userId), content);
    }

}
