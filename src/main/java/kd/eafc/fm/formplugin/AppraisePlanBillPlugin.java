/*
 * Bill plugin for a dialog in which the user picks an appraisal plan from a radio group and
 * returns the choice to the opener. Each new record is given a fresh id. Clicking eafc_btn_ok
 * checks the selection, requiring eafc_storage for plan 3 and eafc_expire_time for plan 4. It then
 * returns planResult with both extra fields and closes. A save returns planResult with the id and
 * hides the success message.
 */
package kd.eafc.fm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.id.ID;
import kd.eafc.common.util.StringUtil;

/**
 * <p>前端选择鉴定方案插件</p>
 */
public class AppraisePlanBillPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The id is generated up front so the save handler can hand the same id back to the
        // parent.
        long id = ID.genLongId();
        this.getModel().setValue("id", id);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btn = this.getControl("eafc_btn_ok");
        // Without this registration, click never receives the OK button's events.
        btn.addClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        String opKey = evt.getOperateKey();
        switch (opKey) {
            case  "save":
                Map<String,Object> resMap = new HashMap<>();
                resMap.put("planResult",this.getModel().getValue("eafc_radiogroupfield"));
                resMap.put("id",this.getModel().getValue("id"));
                // Data goes back to the parent before the result is checked, so it is returned
                // even when the save fails.
                this.getView().returnDataToParent(resMap);

                if( evt.getOperationResult().isSuccess()) {
                    // Only the success message is hidden. A failed save keeps its message.
                    evt.getOperationResult().setShowMessage(false);
                }

                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("eafc_btn_ok".equals(control.getKey())){
            String radio = (String)this.getModel().getValue("eafc_radiogroupfield");
            // A blank choice stops here with a tip, and the dialog stays open.
            if (StringUtil.isBlank(radio)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择鉴定方案",
                        "AppraisePlanBillPlugin_0", "eafc-fm", new Object[0]));
                return;
            }
            // Plans 3 and 4 each require one extra field. Any other non-blank code passes straight
            // through.
            if ("3".equals(radio)){
                Object value = this.getModel().getValue("eafc_storage");
                if (StringUtil.isEmpty(value)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择保管期限",
                            "AppraisePlanBillPlugin_1", "eafc-fm", new Object[0]));
                    return;
                }
            }else if ("4".equals(radio)){
                Object value = this.getModel().getValue("eafc_expire_time");
                if (StringUtil.isEmpty(value)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择到期时间",
                            "AppraisePlanBillPlugin_2", "eafc-fm", new Object[0]));
                    return;
                }
            }

            Map<String,Object> resMap = new HashMap<>();
            resMap.put("planResult",radio);
            // Both extra fields are returned whatever plan was chosen, so the parent may receive a
            // value left over from another option.
            resMap.put("eafc_expire_time",this.getModel().getValue("eafc_expire_time"));
            resMap.put("eafc_storage",this.getModel().getValue("eafc_storage"));
            this.getView().returnDataToParent(resMap);
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the dialog close without prompting about unsaved
        // edits, including right after the OK click closes it.
        e.setCheckDataChange(false);
    }
}
