/*
 * Backs a receiver configuration form: a new record gets a receive number from a daily counter in
 * a shared cache. Whenever data is bound or the reception plan changes, the pack-scheme panel is
 * shown only for plan "4". Before a save, fields required by the chosen transfer type are checked.
 * The add-entry operation opens a filtered pack-scheme list, and its close callback appends one
 * entry row per selected scheme. Changing the plan while entry rows exist asks for confirmation,
 * with the previous plan held in the page cache between propertyChanged and confirmCallBack so it
 * can be restored on No.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.eafc.common.constant.fm.EafcReceiverConstant;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 接收器配置基础插件
 */
public class ReceiverConfigBasePlugin extends AbstractBasePlugIn {

    /**
     * Distributed cache that is not tied to a session, so every form instance increments the same
     * daily counter rather than one per user.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Only a prefix: the date is appended, which gives each day its own counter key.
     */
    private static final String REDIS_RECEIVE_KEY = "receive:no";

    /**
     * Operation key that afterDoOperation watches to open the pack-scheme list.
     */
    public static final String DONOTHING_ADDENTRY = "donothing_addentry";
    /**
     * Action id that links the list opened in openPackScheme to closedCallBack.
     */
    public static final String PACKSCHEME_SELECT_CALL_BACK = "packscheme_select_call_back";
    /**
     * Callback id shared by the showConfirm call in propertyChanged and the branch in
     * confirmCallBack.
     */
    public static final String CHANGE_EAFC_RECEPTION_PLAN_CALLBACK = "change_eafc_reception_plan_callback";
    /**
     * Page cache key that holds the previous reception plan while the confirm dialog is open;
     * confirmCallBack reads it and then removes it.
     */
    public static final String PAGECACHE_EAFC_RECEPTION_PLAN_OLDVALUE = "eafc_reception_plan_oldvalue";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 接收编号
        String receiveNo = this.getReceiveNo();
        // Assigned only when new data is created, so an opened existing record keeps its number.
        getModel().setValue("eafc_receive_no", receiveNo);
    }

    /**
     * 获取接收编号
     */
    private String getReceiveNo(){
        String date = DateUtils.getDate("yyyyMMdd");
        // The increment happens on the shared counter, so two forms opened on the same day get
        // different numbers; the first call of a day returns 1.
        long incr = CACHE.incrBy(REDIS_RECEIVE_KEY + date, 1);
        // The expiry is one day (24*60*60 = 86400 seconds) and is renewed on every call, so a
        // day's key is dropped once that day's numbering is no longer used.
        CACHE.expireAfter(REDIS_RECEIVE_KEY + date, 1 * 24 * 60 * 60);
        // For date string D and counter 7 the result is JS_D007; %03d only pads, so counter 1000
        // gives four digits.
        return String.format("JS_%s%03d", date, incr);
    }

    /**
     * 设置当前用户主组织、档案组织、接收人、手机
     */
    private void setUserInfo(long userId){
        Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(userId);
        // 获取当前用户的主组织
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (CollectionUtils.isNotEmpty(orgsUserJoin)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            // 主组织
            getModel().setValue("org", org.getLong("id"));
            // 档案组织
            DynamicObject[] arcOrgs = BusinessDataServiceHelper.load("eafc_arc_org", "eafc_orgfield",
                    new QFilter[]{new QFilter("eafc_orgfield", "=", org.getLong("id"))});

            if (arcOrgs != null && arcOrgs.length > 0) {
                DynamicObject arcOrg = arcOrgs[0];
                getModel().setValue("eafc_arcorg", arcOrg.getLong("id"));
            }
        }
        // 设置接收人和电话
        getModel().setValue("eafc_recipient", userId);
        getModel().setValue("eafc_recipient_mobile", userMap.get("phone"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind, so panel visibility matches the stored plan when a record is opened
        // or reloaded.
        this.initBaseData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Only save is checked, and transfer types other than VAR_1, VAR_2 and VAR_3 pass without
        // field checks.
        if ("save".equals(operationKey)){
            String transferType = (String) getModel().getValue("eafc_transfer_type");
            // 根据传输方式判断存储的数据是否完整
            if (EafcReceiverConstant.TransferType.VAR_2.getValue().equals(transferType)) {
                // 文件服务器接收
                String serverType = (String) getModel().getValue("eafc_server_type");
                String serverName = (String) getModel().getValue("eafc_server_name");
                String serverAddress = (String) getModel().getValue("eafc_server_address");
                // isAnyBlank counts null, empty and whitespace-only values as missing; any one of
                // them cancels the save.
                if (StringUtils.isAnyBlank(serverType, serverName, serverAddress)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("文件服务器类型、名称、地址不能为空", "ReceiverConfigBasePlugin_0", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                }
            } else if (EafcReceiverConstant.TransferType.VAR_1.getValue().equals(transferType)) {
                // 接口接收
                String deliverApi = (String) getModel().getValue("eafc_deliver_api");
                String mergeApi = (String) getModel().getValue("eafc_merge_api");
                if (StringUtils.isAnyBlank(deliverApi, mergeApi)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("移交信息包接口和合并压缩包接口不能为空", "ReceiverConfigBasePlugin_1", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                }
            } else if (EafcReceiverConstant.TransferType.VAR_3.getValue().equals(transferType)) {
                // 自定义实现
                String customizeClass = (String) getModel().getValue("eafc_customize_class");
                // Unlike the other branches, only null or empty is rejected here, so a
                // whitespace-only class name passes.
                if (StringUtils.isEmpty(customizeClass)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("自定义实现类不能为空", "ReceiverConfigBasePlugin_2", "eafc-fm", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "eafc_reception_plan":
                // 封装方案类型变更后询问框
                DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
                // With no entry rows nothing would be lost, so the panel is updated at once
                // without asking.
                if (collection != null && !collection.isEmpty()) {
                    // 存在封装方案数据，变更后提示是否清空数据
                    String oldValue = e.getChangeSet()[0].getOldValue().toString();
                    IPageCache pageCache = getView().getPageCache();
                    pageCache.put(PAGECACHE_EAFC_RECEPTION_PLAN_OLDVALUE, oldValue);
                    getView().showConfirm("切换“封装方案类型”后，将清空封装方案的所有数据，是否继续？",
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_EAFC_RECEPTION_PLAN_CALLBACK, this));
                } else {
                    this.initBaseData();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Only this operation key opens the list; all other operations pass through untouched.
        if (DONOTHING_ADDENTRY.equals(operationKey)) {
            this.openPackScheme();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (PACKSCHEME_SELECT_CALL_BACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return leaves the entry unchanged.
            if (returnData == null) {
                return;
            }
            setEntryValue(returnData);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (CHANGE_EAFC_RECEPTION_PLAN_CALLBACK.equals(callBackId)) {
            // Yes keeps the new plan and clears the rows; any other answer restores the old plan
            // and keeps the rows.
            if (result.getValue() == MessageBoxResult.Yes.getValue()) {
                // 确认，封装方案类型变更后，清空封装方案数据
                getModel().deleteEntryData("entryentity");
            } else {
                // 取消，恢复原封装方案类型
                IPageCache pageCache = getView().getPageCache();
                String eafcReceptionPlan = pageCache.get(PAGECACHE_EAFC_RECEPTION_PLAN_OLDVALUE);
                pageCache.remove(PAGECACHE_EAFC_RECEPTION_PLAN_OLDVALUE);
                // Between beginInit and endInit the model does not raise property-change events,
                // so restoring the old value does not re-enter propertyChanged and reopen the
                // dialog.
                getModel().beginInit();
                getModel().setValue("eafc_reception_plan", eafcReceptionPlan);
                getModel().endInit();
                // Changes made in init mode are not pushed to the client by themselves, so the
                // field is refreshed explicitly.
                getView().updateView("eafc_reception_plan");
            }
            // Runs after either answer, so the panel follows whichever plan is now in the model.
            this.initBaseData();
        }
    }

    /**
     * 设置封装方案分录的值
     */
    private void setEntryValue(Object returnData) {
        // Return data of any other type is ignored and no rows are added.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

            // The setter has a single packscheme column with one row per selected primary key;
            // choosing three schemes appends three rows in one batch.
            TableValueSetter setter = new TableValueSetter(new String[0]);
            setter.addField("packscheme", new Object[0]);
            for(ListSelectedRow listSelectedRow : returnColl) {
                setter.addRow(new Object[]{listSelectedRow.getPrimaryKeyValue()});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
        }
    }

    /**
     * 打开封装方案列表
     */
    private void openPackScheme(){
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("eafc_pack_scheme",true);
        listShowParameter.setHasRight(true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, PACKSCHEME_SELECT_CALL_BACK));
        // 过滤掉已添加的封装方案
        DynamicObjectCollection coll = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Only enabled schemes are listed, and already added ids are excluded so the list never
        // offers a scheme twice.
        QFilter filter = new QFilter("enable", "=", "1");
        if (!coll.isEmpty()) {
            Set<Long> packSchemeIds = coll.stream().map(packScheme -> packScheme.getLong("packscheme.id")).collect(Collectors.toSet());
            filter.and("id", "not in", packSchemeIds);
        }
        listShowParameter.getListFilterParameter().setFilter(filter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 根据封装方案类型控制封装方案面板的显示
     */
    private void initBaseData(){
        DynamicObject dataEntity = getModel().getDataEntity();
        // 封装方案类型
        String receptionPlan = dataEntity.getString("eafc_reception_plan");
        // Only plan "4" shows the panel; any other value, including null, hides it.
        if ("4".equals(receptionPlan)) {
            this.getView().setVisible(true, new String[]{"packschemepanel"});
        } else {
            this.getView().setVisible(false, new String[]{"packschemepanel"});
        }
    }
}
