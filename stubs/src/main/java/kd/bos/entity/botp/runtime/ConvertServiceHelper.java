// Stand-in for the platform's conversion service.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Metadata;

public class ConvertServiceHelper {

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        // The rule comes from a properties resource in this stub, while the platform runs the
        // conversion rule designed for the source and target bills.
        Properties rule = Metadata.load("/botp/" + args.getRuleId() + ".properties", "conversion rule");
        String source = rule.getProperty("source", args.getSourceEntityNumber());
        String target = rule.getProperty("target", args.getTargetEntityNumber());
        String sourceEntry = rule.getProperty("sourceentry");
        String targetEntry = rule.getProperty("targetentry", sourceEntry);
        QFilter entryFilter = parseFilter(rule.getProperty("entryfilter"));

        Map<Object, List<Object>> entriesByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Object> entries = entriesByBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(row.getEntryPrimaryKeyValue());
            }
        }
        ConvertOperationResult result = new ConvertOperationResult();
        List<DynamicObject> targets = new ArrayList<>();
        for (Map.Entry<Object, List<Object>> bill : entriesByBill.entrySet()) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(bill.getKey(), source);
            if (sourceBill == null) {
                result.getBillReports().add(new SourceBillReport(bill.getKey(), false, "源单不存在"));
                continue;
            }
            DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(target);
            map(rule, "header.", sourceBill, targetBill);
            int rows = 0;
            if (sourceEntry != null) {
                for (DynamicObject entry : sourceBill.getDynamicObjectCollection(sourceEntry)) {
                    boolean selected = bill.getValue().isEmpty() || bill.getValue().stream()
                            .anyMatch(pk -> QFilter.eq(pk, entry.getPkValue()));
                    if (selected && (entryFilter == null || entryFilter.matches(entry))) {
                        map(rule, "entry.", entry, targetBill.getDynamicObjectCollection(targetEntry).addNew());
                        rows++;
                    }
                }
            }
            if (sourceEntry != null && rows == 0) {
                result.getBillReports().add(new SourceBillReport(bill.getKey(), false, "没有满足转换规则条件的分录"));
                continue;
            }
            result.getBillReports().add(new SourceBillReport(bill.getKey(), true, null));
            targets.add(targetBill);
        }
        if (targets.isEmpty()) {
            return result;
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < targets.size(); i++) {
            set.add(target, new ExtendedDataEntity(targets.get(i), i));
        }
        for (String pluginClass : Metadata.list(rule, "plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Metadata.newInstance(pluginClass);
            plugin.initialize(EntityMetadataCache.getDataEntityType(source), EntityMetadataCache.getDataEntityType(target));
            // Only afterConvert is raised here, while the platform also calls a plugin's other
            // conversion events.
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        targets.forEach(t -> result.getTargetBillIds().add(t.getPkValue()));
        return result;
    }

    private static void map(Properties rule, String prefix, DynamicObject from, DynamicObject to) {
        for (String key : rule.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String value = rule.getProperty(key).trim();
                to.set(key.substring(prefix.length()), value.startsWith("'") && value.endsWith("'")
                        ? value.substring(1, value.length() - 1) : from.get(value));
            }
        }
    }

    /** "field op value", the value a number or 'text'. */
    private static QFilter parseFilter(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String[] parts = text.trim().split("\\s+", 3);
        String value = parts[2];
        return new QFilter(parts[0], parts[1], value.startsWith("'") ? value.substring(1, value.length() - 1) : value);
    }
}
