/*
 * Builds a CategoryScheme from category edit rows; the default scheme reads every row of
 * eafc_category_edit with its id, category reference, code and description.
 */
package kd.eafc.common.category;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 档案分类管理
 */
public class CategoryManagerHelper {

    /**
     * @param arcOrg   档案组织，为空时不限
     * @param bookType 账簿类型，为空时不限
     */
    public CategoryManagerHelper(Object arcOrg, Object bookType) {
    }

    /**
     * 默认分类方案：全部分类编辑行
     */
    public CategoryScheme defaultScheme() {
        // An empty QFilter array puts no condition on the query, so every row is loaded, and
        // Arrays.asList wraps the loaded array as a fixed-size list.
        return new CategoryScheme(Arrays.asList(BusinessDataServiceHelper.load("eafc_category_edit",
                "id,eafc_category,eafc_category_code,eafc_category_description", new QFilter[0])));
    }
}
