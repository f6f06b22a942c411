/*
 * Print plugin that fills the custom data source named dateRange. When that source arrives with a
 * primary key, it loads the eafc_appraise_info record and finds the earliest and latest
 * eafc_archivetime among its entry rows. It then adds one row whose date_range field holds the
 * formatted span. Other sources and missing records add nothing.
 */
package kd.eafc.fm.formplugin;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.DateUtils;

public class AppraiseOpinionPrintPlugin extends AbstractPrintPlugin {

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();
        // Other data source names fall through untouched, and a null key leaves no record to read.
        if ("dateRange".equals(dataSource.getDsName()) && pkId != null) {
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eafc_appraise_info");
            if (dynamicObject != null) {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("eafc_entryentity");
                String dateRange = this.getDateRange(entryEntity);
                // When no entry row has an archive time, no row is added for the template.
                if (dateRange != null) {
                    DataRowSet dataRowSet = new DataRowSet();
                    dataRowSet.put("date_range", new TextField(dateRange));
                    customDataRows.add(dataRowSet);
                }
            }
        }

    }

    public String getDateRange(DynamicObjectCollection entryEntity) {
        // Entry rows without an archive time are dropped first, so min and max only compare real
        // dates.
        List<Date> archiveTimes = entryEntity.stream()
                .map(item -> item.getDate("eafc_archivetime"))
                .filter(date -> date != null)
                .collect(Collectors.toList());

        if (!archiveTimes.isEmpty()) {
            Date minArchiveTime = Collections.min(archiveTimes);
            Date maxArchiveTime = Collections.max(archiveTimes);
            String minDateStr = DateUtils.format(minArchiveTime);
            String maxDateStr = DateUtils.format(maxArchiveTime);

            // With archive times A < B < C, the result is format(A), then the localized " 至 "
            // ("to") separator, then format(C). A single dated row produces the same date on both
            // sides.
            return minDateStr + ResManager.loadKDString(" 至 ",
                    "AppraiseOpinionPrintPlugin_0",
                    "eafc-fm", new Object[0]) + maxDateStr;
        }

        return null;
    }

}
