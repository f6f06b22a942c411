/*
 * Holds a list of category edit rows and finds the one whose category reference matches a business
 * id, falling back to a blank new row so callers never receive null.
 */
package kd.eafc.common.category;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 档案分类方案：分类编辑行（eafc_category_edit）的列表
 */
public class CategoryScheme {

    /**
     * Kept as given to the constructor; lookups scan it in order, so the first matching row wins.
     */
    private final List<DynamicObject> categoryRows;

    public CategoryScheme(List<DynamicObject> categoryRows) {
        this.categoryRows = categoryRows;
    }

    /**
     * 业务类型（或类别、档案类型）对应的分类行；方案中没有时返回空行
     */
    public DynamicObject getCategoryDyObjByBusId(Long busId) {
        for (DynamicObject row : categoryRows) {
            // The null check must come first, because comparing a null Long with the primitive
            // long from getLong would unbox it and throw.
            if (busId != null && busId == row.getLong("eafc_category.id")) {
                return row;
            }
        }
        // No match, or a null busId, yields a fresh unsaved eafc_category_edit object rather than
        // null.
        return BusinessDataServiceHelper.newDynamicObject("eafc_category_edit");
    }
}
