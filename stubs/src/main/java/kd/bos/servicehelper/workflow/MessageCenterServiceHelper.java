// Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper.
package kd.bos.servicehelper.workflow;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static Long sendMessage(MessageInfo message) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_message");
        record.set("type", message.getType());
        record.set("title", message.getTitle());
        record.set("content", message.getContent());
        record.set("sendername", message.getSenderName());
        record.set("tag", message.getTag());
        record.set("userids", message.getUserIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record.getLong("id");
    }
}
