/*
 * Finds the archive organizations where the current user holds the query permission on the page's
 * entity. It stores them in the page cache as a comma-joined string, so later calls on the same
 * page can skip the permission service. getInstance is the only way to build one, and refresh
 * forces a new lookup that rewrites the cache.
 */
package kd.eafc.common.dto.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户在页面实体上有查询权限的归档组织，按页面缓存
 */
public class PermCollection {

    /** 查询权限项 */
    public static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * Page-cache key for the comma-joined org id string.
     */
    private static final String CACHE_KEY = "eafc_perm_org_ids";

    private final List<Long> permOrgIds;

    private PermCollection(List<Long> permOrgIds) {
        this.permOrgIds = permOrgIds;
    }

    /**
     * @param pageCache 页面缓存，已算过的权限组织从这里取
     * @param plugin 页面插件，权限按其实体取
     * @param refresh 为 true 时不用缓存，重新取权限
     */
    public static PermCollection getInstance(IPageCache pageCache, AbstractFormPlugin plugin, boolean refresh) {
        String cached = pageCache.get(CACHE_KEY);
        List<Long> orgIds = new ArrayList<>();
        // A cached empty string means a lookup already ran and found no orgs, and it still counts
        // as a hit. Only a missing entry or refresh leads to a new lookup.
        if (cached != null && !refresh) {
            for (String id : cached.split(",")) {
                // Skips the single empty token that splitting an empty cache string produces.
                if (!id.isEmpty()) {
                    orgIds.add(Long.valueOf(id));
                }
            }
            return new PermCollection(orgIds);
        }
        // The lookup is keyed by the entity name of the plugin's current data model and by the
        // user id parsed from the request context.
        String entityNumber = plugin.getModel().getDataEntity().getDataEntityType().getName();
        orgIds.addAll(PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "efm",
                entityNumber, PERM_ITEM_VIEW));
        StringBuilder ids = new StringBuilder();
        for (Long id : orgIds) {
            // Every id gets a trailing comma, so orgs 101 and 102 are stored as 101,102, and an
            // empty list is stored as an empty string.
            ids.append(id).append(',');
        }
        pageCache.put(CACHE_KEY, ids.toString());
        return new PermCollection(orgIds);
    }

    public List<Long> getPermOrgIds() {
        return permOrgIds;
    }
}
