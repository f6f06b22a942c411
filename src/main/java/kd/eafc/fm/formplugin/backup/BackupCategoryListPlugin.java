/*
 * Lets the category list serve as a picker for an opening form. When fpy_confirm is clicked with
 * rows selected and the page carries a parentViewId parameter, the selected primary keys are
 * returned to the parent and the page closes. setFilter limits the rows to the billNo parameter
 * passed by the opener.
 */
package kd.eafc.fm.formplugin.backup;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.eafc.common.license.LicenseListPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 添加档案分类列表插件
 */
public class BackupCategoryListPlugin extends LicenseListPlugin {


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("fpy_confirm", evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // With no row selected the click does nothing and the page stays open.
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
            // Without parentViewId the page was not opened as a picker, so the selection is
            // neither returned nor is the page closed.
            if (null != parentViewId) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                getView().returnDataToParent(primaryKeyValues);
                getView().close();
            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object billNo = getView().getFormShowParameter().getCustomParam("billNo");
        // Without a billNo parameter the list shows every category record.
        if (billNo != null) {
            e.addCustomQFilter(new QFilter("fpy_billno","=",billNo));
        }
    }
}
