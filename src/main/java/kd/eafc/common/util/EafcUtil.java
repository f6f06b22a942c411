/*
 * Archive helpers for loading fields, saving grouped records, checking paths, printing stack
 * traces and showing combo display names. getAllFieldSql builds an entity's field list by loading
 * its stored records and reading their value maps. addFields puts that list into an operation's
 * field keys, so the operation loads every field, with entry fields written as entry.field.
 */
package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 档案通用工具
 */
public class EafcUtil {

    /**
     * 档案文件所在目录名
     */
    private static final String ARCHIVE_DIR = "eafc";

    /**
     * 操作加载单据的全部字段（含分录字段）
     */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType entityType) {
        // The field list is rebuilt with a full load on every call; a field that is already
        // requested is not added again.
        for (String field : getAllFieldSql(entityType.getName()).split(",")) {
            if (!e.getFieldKeys().contains(field)) {
                e.getFieldKeys().add(field);
            }
        }
    }

    /**
     * 保存数据，可混合不同实体：按实体分组后逐组保存
     */
    public static void save(List<DynamicObject> dataList) {
        Map<String, List<DynamicObject>> entityMap = new LinkedHashMap<>();
        for (DynamicObject data : dataList) {
            // Grouping by entity name keeps the order in which entities first appear, and records
            // keep their input order within a group: A1, B1, A2 saves [A1, A2] and then [B1].
            entityMap.computeIfAbsent(data.getDataEntityType().getName(), k -> new ArrayList<>()).add(data);
        }
        for (List<DynamicObject> entityDataList : entityMap.values()) {
            // Each group is saved in its own call, so groups saved before a failing group stay
            // saved unless an enclosing transaction covers the calls.
            SaveServiceHelper.save(entityDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 实体全部字段，逗号分隔（含分录字段“分录.字段”）；字段取自该实体已有的数据
     */
    public static String getAllFieldSql(String entityNumber) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        // Fields are found from the records actually loaded, so with no stored records the result
        // is just "id", and entry fields come only from rows that exist in some record.
        for (DynamicObject data : BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[0])) {
            for (Map.Entry<String, Object> entry : data.getValues().entrySet()) {
                // An entry collection adds entry.id plus entry.field for every key seen in its
                // rows.
                if (entry.getValue() instanceof DynamicObjectCollection) {
                    fields.add(entry.getKey() + ".id");
                    for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                        for (String rowField : row.getValues().keySet()) {
                            fields.add(entry.getKey() + "." + rowField);
                        }
                    }
                } else {
                    fields.add(entry.getKey());
                }
            }
        }
        return String.join(",", fields);
    }

    /**
     * 文件路径是否在档案目录下（路径中含 eafc）
     */
    public static boolean isArchiveDir(String realPath) {
        // Matches eafc anywhere in the string, not only as a whole directory name;
        // /data/eafc_tmp/a.pdf also matches.
        return StringUtil.isNotBlank(realPath) && realPath.contains(ARCHIVE_DIR);
    }

    /**
     * 异常及其原因链的堆栈信息
     */
    public static String collectExceptionStackMsg(Throwable e) {
        // printStackTrace also writes the Caused by and Suppressed sections.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 附件文件服务中按业务存放文件的目录：/eafc/业务标识/年月日/，以 / 结尾
     */
    public static String getInvoiceDir(String key) {
        // The date part is the current day as yyyyMMdd digits, so key voucher gives /eafc/voucher/
        // followed by those eight digits and a final slash.
        return "/" + ARCHIVE_DIR + "/" + key + "/" + DateUtils.getDate("yyyyMMdd") + "/";
    }

    /**
     * 下拉字段取值对应的显示名称，无对应项时返回原值
     */
    public static Object getComboItemProp(ComboProp comboProp, String value) {
        // The combo items are read as a map from item value to display name; a value with no item
        // comes back as passed in, so the result may be the raw string.
        return comboProp.getComboItems().getOrDefault(value, value);
    }
}
