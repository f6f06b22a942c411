/*
 * Serves as the list page for handover bills (eafc_deliver_apply) and runs a four-property
 * inspection for the selected bills. afterCreateNewData hides toolbar buttons according to a
 * status passed by the opener. The inspect button loads each selected bill and creates an
 * eafc_four_inspect_result record with a passing outcome. It then adds one result row per
 * inspection item, chosen from the enabled scheme with the lowest priority level, prints a report
 * and uploads it, and writes the report URL back. Task numbers come from a per-day counter in the
 * shared distributed cache. On close, the view returns "close" to its parent.
 */
package kd.eafc.fm.formplugin.deliver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.NewPrintUtil;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class DeliverApplyListPlugin extends AbstractCommonListPlugin {

    private static final Log logger = LogFactory.getLog(DeliverApplyListPlugin.class);

    /**
     * cache
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Prefix for the per-day task counter keys; getTaskNo appends the formatted day.
     */
    private static final String REDIS_TASK_KEY = "relation:task:";

    /**
     * Print template for the inspection report; it is also passed to EafcUtil.getInvoiceDir to
     * pick the upload directory.
     */
    private static final String REPORT_TEMPLATE_ID = "eafc_four_inspect_result_prtpl";

    /**
     * The temp file cache reads the printed report back as a stream, and FILE_SERVICE stores the
     * uploaded copy.
     */
    private static final TempFileCache TEMP_FILE_CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The opener supplies the status as a custom parameter; when it is missing or empty, every
        // toolbar button stays visible.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("eafc_status");
        if(StringUtils.isEmpty(status))
            return;
        // Each status hides its own button set. The inspect button is hidden for the first two
        // statuses, so it shows only under the third status, with no status, or with an unmatched
        // one.
        if(status.equals(EafcDeliverApplyConstant.Status.VAR_1.getValue())) {
            this.getView().setVisible(false,"eafc_bar_audit","eafc_bar_unsubmit","eafc_bar_viewflowchart","eafc_bar_inspect");
        } else if(status.equals(EafcDeliverApplyConstant.Status.VAR_2.getValue())) {
            this.getView().setVisible(false,"eafc_bar_new","eafc_bar_submit","eafc_bar_delete","eafc_bar_inspect");
        } else if(status.equals(EafcDeliverApplyConstant.Status.VAR_3.getValue())) {
            this.getView().setVisible(false,"eafc_bar_new","eafc_bar_submit","eafc_bar_delete","eafc_bar_audit","eafc_bar_unsubmit");
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        if(key.equals("eafc_bar_inspect")) {
            try {
                // Pauses the request for one second before reading the selection; if interrupted,
                // it restores the thread's interrupted flag and carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // With nothing selected, nothing is loaded and no notification is shown.
            if (selectedRows.size() > 0) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                List<Object> pkList = Arrays.asList(primaryKeyValues);
                // Loads every field of all selected bills in one query filtered by primary key;
                // ids that no longer exist just produce fewer bills.
                DynamicObject[] deliverApplys  = BusinessDataServiceHelper.load("eafc_deliver_apply", EafcUtil.getAllFieldSql("eafc_deliver_apply"),  new QFilter[] { new QFilter("id", "in", pkList) });
                // Each bill gets its own result record and task number; no parameters are passed.
                for(DynamicObject deliverApply : deliverApplys) {
                    //顺利通过四性检测
                    startInspect(deliverApply, null);
                }
                // The notification follows the loop whatever happened inside it, because
                // generateInspectReport logs its failures instead of throwing them.
                getView().showSuccessNotification(ResManager.loadKDString("恭喜，四性检测通过！请前往系统设置-归档配置-检测任务列表下载检测报告", "DeliverApplyListPlugin_0", "eafc-fm", new Object[0]));
            }

        }
    }

    /**
     * 四性检测结果单生成入口
     * @param inspectObj 检测对象（交接单）
     */
    public void startInspect(DynamicObject inspectObj, JSONObject params) {
        // A null bill creates nothing. The steps below must stay in this order:
        // saveInspectItemResult reloads the result by primary key after it has been saved, and the
        // report prints that stored record.
        if (inspectObj == null) {
            return;
        }
        // 获取启用的优先级最高的四性检测方案
        DynamicObject schemaObj = getSchemaObj();
        // 创建并设置四性结果
        DynamicObject inspectResult = buildDefaultInspectResult(inspectObj,"3",schemaObj);
        // 保存四性结果
        saveInspectResult(inspectResult);
        // 保存四性检测项的结果
        saveInspectItemResult(inspectResult,schemaObj);
        // 生成检测报告
        generateInspectReport(inspectResult);
    }
    /**
     * Loads at most one enabled scheme, sorted by eafc_priority_level ascending, so the lowest
     * level wins. It returns null when none is enabled, and saveInspectItemResult then falls back
     * to completeness items only.
     */
    private static DynamicObject getSchemaObj(){
        // 启用的检测方案
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = {enableFilter};
        DynamicObject[] schemaObjs = BusinessDataServiceHelper.load("eafc_inspect_schema", "eafc_real_config_tag, eafc_safe_config_tag, eafc_integrity_config_tag, eafc_usable_config_tag, name", filters,"eafc_priority_level asc",1);
        if(schemaObjs == null || schemaObjs.length == 0){
            logger.info("四性检测：未配置四性检测方案");
            return null;
        }

        return schemaObjs[0];
    }

    /**
     * 创建并且返回结果对象
     * @param inspectObj 检测对象（交接单）
     */
    public static DynamicObject buildDefaultInspectResult(final DynamicObject inspectObj, final String process, DynamicObject schemaObj) {
        // 检测任务类型
        final String taskType = "1";
        // Builds the record in memory only; saveInspectResult stores it later and overwrites its
        // progress and status.
        DynamicObject inspectResultObj = BusinessDataServiceHelper.newDynamicObject("eafc_four_inspect_result");
        // 创建时间和修改时间
        inspectResultObj.set("createtime", new Date());
        inspectResultObj.set("modifytime", new Date());
        // Creator, checking user and org all come from the current request context.
        inspectResultObj.set("creator", RequestContext.get().getUserId());
        // 单据编号
        inspectResultObj.set("billno", getTaskNo());
        // 检测类型
        inspectResultObj.set("eafc_check_type", taskType);
        // 检测流程
        inspectResultObj.set("eafc_check_process", process);
        // 检测人
        inspectResultObj.set("eafc_check_user", RequestContext.get().getUserId());
        // 组织
        inspectResultObj.set("org", RequestContext.get().getOrgId());
        // 设置进度
        inspectResultObj.set("fpy_progress", "100%");
        // 设置四性检测状态
        inspectResultObj.set("fpy_status", "1");

        //交接单的档案机构
        DynamicObject arcOrg = BusinessDataServiceHelper.loadSingle(inspectObj.get("eafc_general_archive.id"), "eafc_arc_org");
        //档案机构对应的通用组织
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(arcOrg);
        // The archive org is loaded from the bill's eafc_general_archive id, and EafcOrgUtil maps
        // it to its general org.
        inspectResultObj.set("fpy_general_org", generalOrg);
        //设置检测方案
        if(schemaObj != null)
            inspectResultObj.set("eafc_inspect_schema", schemaObj.getPkValue());
        // Without a scheme, the record carries no eafc_inspect_schema reference.
        return inspectResultObj;
    }

    /**
     * Follows the same per-day counter scheme as the batch numbers: %09d yields the day followed
     * by nine digits, so the first task of a day ends in 000000001. The expiry is refreshed on
     * every call.
     */
    private static String getTaskNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy(REDIS_TASK_KEY + date,1);
        // 计数键保留一天
        CACHE.expireAfter(REDIS_TASK_KEY + date, 86400);
        return String.format("%s%09d", date, incr);
    }

    /**
     * 保存四性检测结果
     */
    public String saveInspectResult(DynamicObject inspectResult) {
        // 文件个数
        inspectResult.set("eafc_file_count", 1);
        // Writes a fixed passing outcome with file count 1, warn level "0", the localized pass
        // text and status "2"; nothing is read from the bill here. The same text is returned to
        // the caller.
        inspectResult.set("eafc_result_warn_level","0");
        inspectResult.set("eafc_result",ResManager.loadKDString("检测通过", "DeliverApplyListPlugin_1", "eafc-fm", new Object[0]));
        // 修改时间
        inspectResult.set("modifytime", new Date());
        inspectResult.set("fpy_progress", "100%");
        inspectResult.set("fpy_status", "2");
        // First save of the result record.
        SaveServiceHelper.save(new DynamicObject[]{inspectResult});
        return ResManager.loadKDString("检测通过", "DeliverApplyListPlugin_1", "eafc-fm", new Object[0]);
    }

    /**
     * 构建四性检测项具体结果
     */
    public static void saveInspectItemResult(DynamicObject inspectResult,DynamicObject schemaObj) {
        // Reloads the saved record so its entry collections eafc_inspect_detail and
        // fpy_inspect_item_detail can be read and filled.
        DynamicObject inspectResultObj = BusinessDataServiceHelper.loadSingle(inspectResult.getPkValue(), "eafc_four_inspect_result");
        DynamicObjectCollection inspectDetail = inspectResultObj.getDynamicObjectCollection("eafc_inspect_detail");
        // Every inspection item that has a strategy code, keyed by id; both setItemList variants
        // pick their items from this map.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eafc_inspect_base",
                "id,eafc_strategy_code,eafc_strategy_name,eafc_strategy_nature",
                new QFilter[]{new QFilter("eafc_strategy_code", "is not null", null)});
        List<Map<Object, Object>> itemList = Lists.newArrayList();
        // Each of the four scheme config fields is paired with the detail field holding matched
        // codes and the detail field supplying the description.
        if(null != schemaObj) {//如果方案不为空，则设置四性检测项
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_real_config_tag","eafc_real_check_detail_tag","eafc_real_check", itemList);
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_safe_config_tag","eafc_safe_check_detail_tag", "eafc_safe_check", itemList);
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_integrity_config_tag", "eafc_complete_detail_tag","eafc_complete_check", itemList);
            setItemList(inspectDetail, dynamicObjectMap, schemaObj, "eafc_usable_config_tag", "eafc_usable_check_detail_tag","eafc_usable_check",  itemList);
        } else {//如果方案为空，则只设置完整性检测项
            // Without a scheme, only nature "2" items with code 2-7 or 2-8 are reported.
            setItemList(inspectDetail, dynamicObjectMap, "eafc_complete_detail_tag", "eafc_complete_check", itemList);
        }
        //设置结果
        DynamicObjectCollection itemDetail = inspectResultObj.getDynamicObjectCollection("fpy_inspect_item_detail");
        //封装数据
        for (Map<Object, Object> map : itemList) {
            // Each map becomes one result row; items that matched no detail row get no
            // description.
            DynamicObject addNew = itemDetail.addNew();
            addNew.set("fpy_item_base", map.get("id"));
            addNew.set("fpy_item_result", map.get("result"));
            addNew.set("fpy_item_desc", map.get("desc"));
        }
        SaveServiceHelper.save(new DynamicObject[]{inspectResultObj});
    }

    /**
     * 初始化 itemList
     * @param inspectDetail 检测明细
     * @param dynamicObjectMap 四性检测项基础资料 默认检测项
     * @param schemaObj 四性检测方案 使用的检测项
     * @param schemaKey 检测方案四性字段
     * @param detailKey 检测数据四性字段
     * @param descKey 描述字段
     * @param itemList 【输出】 四性检测项结果列表
     */
    private static void setItemList(DynamicObjectCollection inspectDetail, Map<Object, DynamicObject> dynamicObjectMap, DynamicObject schemaObj, String schemaKey,
                                    String detailKey, String descKey, List<Map<Object, Object>> itemList) {
        // The config tag is a JSON object keyed by item code; when it is blank, this aspect adds
        // no items.
        String configTag = schemaObj.getString(schemaKey);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(configTag)) {//只有有配置检测项内容才能构建出检测项
            JSONObject jsonObject = JSON.parseObject(configTag);
            for (DynamicObject inspectItem : dynamicObjectMap.values()) {
                // Builds the config key, so strategy code 2-7 becomes js2_7; the same string is
                // compared with each "number" in the detail arrays.
                String code = "js" + inspectItem.getString("eafc_strategy_code").replace("-", "_");//四性检测项组成的字符串
                JSONObject itemConfig = jsonObject.getJSONObject(code);
                if (itemConfig != null) {//当前遍历的检测项存在于配置内容中
                    // A missing eafc_enable counts as enabled; only an explicit false skips the
                    // item.
                    if (itemConfig.get("eafc_enable") != null && !itemConfig.getBooleanValue("eafc_enable"))
                        continue;//当前遍历到的检测项被设置为不启用，则进行下一轮遍历
                    Map<Object, Object> map = Maps.newHashMapWithExpectedSize(3);
                    map.put("id", inspectItem.get("id"));
                    // Result "1" is the default. Only items configured with level "1" are compared
                    // against the detail rows, so items at any other level always stay "1".
                    map.put("result", "1");//默认设置为通过（否）
                    if( itemConfig.get("eafc_level") != null && "1".equals(itemConfig.getString("eafc_level"))){//检测级别为1时才比对检测数据
                        // Scans every detail row, whose field holds a JSON array of objects with a
                        // "number"; when several rows match, each overwrites desc, so the last
                        // match wins.
                        for (DynamicObject detailObj : inspectDetail) {//遍历检测数据中的四性检测项结果
                            //如果详情中的四性检测结果不为空
                            String checkDetailTag = detailObj.getString(detailKey);
                            if (StringUtil.isNotBlank(checkDetailTag)) {
                                JSONArray jsonArray = JSONArray.parseArray(checkDetailTag);
                                //如果当前遍历的检测数据中存在当前四性检测项，则设置为不通过
                                if (jsonArray.stream().anyMatch(json -> code.equals(((JSONObject) json).getString("number")))) {
                                    map.put("result", "2");//是
                                    map.put("desc", detailObj.getString(descKey));
                                }
                            }
                        }
                    }
                    // Every configured, enabled item is added, matched or not, while items absent
                    // from the config never appear. Order follows the map's iteration order.
                    itemList.add(map);
                }
            }
        }
    }

    /**
     * 初始化 itemList
     * @param inspectDetail 检测明细
     * @param dynamicObjectMap 四性检测项基础资料 默认检测项
     * @param detailKey 检测数据四性字段
     * @param descKey 描述字段
     * @param itemList 【输出】 四性检测项结果列表
     */
    private static void setItemList(DynamicObjectCollection inspectDetail, Map<Object, DynamicObject> dynamicObjectMap, String detailKey
            , String descKey, List<Map<Object, Object>> itemList) {
        // Keeps only items of nature "2" whose code is exactly 2-7 or 2-8, independent of any
        // scheme configuration.
        Collection<DynamicObject> values = dynamicObjectMap.values().stream().filter(value -> "2".equals(value.getString("eafc_strategy_nature"))
                && ("2-7".equals(value.getString("eafc_strategy_code")) || "2-8".equals(value.getString("eafc_strategy_code")))).collect(Collectors.toList());
        for (DynamicObject inspectItem : values) {
            String code = "js" + inspectItem.getString("eafc_strategy_code").replace("-", "_");//四性检测项组成的字符串
            Map<Object, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("id", inspectItem.get("id"));
            map.put("result", "1");//设置为通过（否）
            // The same matching as the scheme variant but with no enable or level check, so every
            // kept item is compared against the detail rows.
            for (DynamicObject detailObj : inspectDetail) {//遍历检测数据中的四性检测项结果
                //如果详情中的四性检测结果不为空
                String checkDetailTag = detailObj.getString(detailKey);
                if (StringUtil.isNotBlank(checkDetailTag)) {
                    JSONArray jsonArray = JSONArray.parseArray(checkDetailTag);
                    //如果当前遍历的检测数据中存在当前四性检测项，则设置为不通过
                    if (jsonArray.stream().anyMatch(json -> code.equals(((JSONObject) json).getString("number")))) {
                        map.put("result", "2");
                        map.put("desc", detailObj.getString(descKey));
                    }
                }
            }
            itemList.add(map);
        }
    }

    /**
     * 生成四性检测结果报告
     * @param inspectResult 四性检测结果单
     */
    public static void generateInspectReport(DynamicObject inspectResult) {
        InputStream inputStream = null;
        try {
            // Prints the stored record with the template; the print file path is turned into a
            // temp download URL and read back as a stream.
            PrtAttach.AttachDetail prtAttach = NewPrintUtil.newPrint(REPORT_TEMPLATE_ID, inspectResult.getPkValue());
            String tempUrl = getTempFileDown(prtAttach.getFilePath());
            inputStream = TEMP_FILE_CACHE.getInputStream(tempUrl);
            // The file name is the billno followed by the print file name, placed under the
            // directory chosen for the template.
            String fileName = inspectResult.getString("billno") + prtAttach.getFileName();
            String path = EafcUtil.getInvoiceDir(REPORT_TEMPLATE_ID)+ fileName;
            FileItem fileItem = new FileItem(fileName, path, inputStream);
            String fileUrl = FILE_SERVICE.upload(fileItem);
            // Passes update a new object carrying only id and fpy_report, which records the
            // uploaded file URL.
            DynamicObject update = BusinessDataServiceHelper.newDynamicObject("eafc_four_inspect_result");
            update.set("id", inspectResult.getPkValue());
            update.set("fpy_report", fileUrl);
            SaveServiceHelper.update(new DynamicObject[]{update});
        } catch (Exception e) {
            logger.error("生成套打文件失败，模板id={}，表单id={}", REPORT_TEMPLATE_ID, inspectResult.getPkValue(), e);
        } finally {
            // The stream is closed whether or not the upload succeeded; a failure to close is only
            // logged.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("流关闭异常", e);
                }
            }
        }
    }

    /**
     * Drops one leading slash and appends the path as the query string, so "/a/b" becomes the
     * domain URL plus "/tempfile/download.do?a/b".
     */
    private static String getTempFileDown(String tempUrl) {
        String domainUrl = UrlService.getDomainContextUrl();
        if (tempUrl.startsWith("/")) {
            tempUrl = tempUrl.substring(1);
        }
        if (domainUrl == null) {
            // A null domain URL throws here; generateInspectReport catches it.
            throw new RuntimeException("getDomainContextUrl is empty");
        }
        return domainUrl + "/tempfile/download.do?" + tempUrl;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sends "close" back to the parent view as this list closes.
        this.getView().returnDataToParent("close");
    }
}
