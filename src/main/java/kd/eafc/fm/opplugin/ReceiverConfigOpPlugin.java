/*
 * Operation plugin for the receiver configuration bill. It passes the operation's properties
 * through EafcUtil.addFields and attaches ReceiverConfigValidator, so each data entity of the
 * operation is validated.
 */
package kd.eafc.fm.opplugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.opplugin.validator.ReceiverConfigValidator;

public class ReceiverConfigOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entity type of the bill this operation runs on is what EafcUtil.addFields receives
        // along with the event.
        MainEntityType billEntityType = this.billEntityType;
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 接收配置校验
        e.addValidator(new ReceiverConfigValidator());
    }


}
