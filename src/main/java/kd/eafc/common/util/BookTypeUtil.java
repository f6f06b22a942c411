/*
 * Collects the distinct book type ids used by archive records of the given archive organizations,
 * in the order the query returns them, optionally capped at a limit. One query against the base
 * bill entity supplies the rows, and a linked set removes duplicates while keeping that order.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.perm.PermCollection;

/**
 * 账簿类型工具
 */
public class BookTypeUtil {

    /**
     * 取归档组织下档案所用的账簿类型
     *
     * @param permCollection 有权限的归档组织
     * @param arcOrgIds 限定的归档组织，为空时取全部有权限的归档组织
     * @param limit 最多返回的个数，-1 不限
     * @return 账簿类型id
     */
    public static List<Long> getPermBookTypeIds(PermCollection permCollection, List<Object> arcOrgIds, int limit) {
        // Only null falls back to every permitted organization; an empty list is passed to the
        // filter unchanged.
        List<?> orgIds = arcOrgIds == null ? permCollection.getPermOrgIds() : arcOrgIds;
        Set<Long> bookTypeIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eafc_base_bill", "eafc_book_type.id",
                new QFilter[]{new QFilter("eafc_arcorg", "in", orgIds), new QFilter("eafc_book_type", "is not null", null)})) {
            // The check runs before adding, so the limit counts distinct ids: with limit 2 and
            // rows A, A, B, C the result is [A, B]. Limit 0 returns an empty list, and any
            // negative value disables the cap.
            if (limit >= 0 && bookTypeIds.size() >= limit) {
                break;
            }
            bookTypeIds.add(row.getLong("eafc_book_type.id"));
        }
        return new ArrayList<>(bookTypeIds);
    }
}
