/*
 * Pushes selected source bill rows into a target bill type through one conversion rule and saves
 * the result, by filling a PushArgs and handing it to ConvertServiceHelper.pushAndSave.
 */
package kd.eafc.business.botp;

import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertServiceHelper;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 单据下推
 */
public class BillPushHelper {

    /**
     * 按转换规则将选中的源单（分录）下推生成目标单并保存
     */
    public static ConvertOperationResult pushBill(String sourceEntity, String targetEntity, List<ListSelectedRow> rows,
                                                  String ruleId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setSelectedRows(rows);
        pushArgs.setRuleId(ruleId);
        // Push and save happen in one call, and the result comes back unchanged for the caller to
        // inspect.
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }
}
