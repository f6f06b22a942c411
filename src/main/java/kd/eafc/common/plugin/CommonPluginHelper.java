package kd.eafc.common.plugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 插件基类的公共实现
 */
final class CommonPluginHelper {

    /** 查询权限项 */
    static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private CommonPluginHelper() {
    }

    static void addClickListeners(AbstractFormPlugin plugin, List<String> keys) {
        for (String key : keys) {
            Control control = plugin.getControl(key);
            if (control != null) {
                control.addClickListener(plugin);
            }
        }
    }

    static List<Long> getPermOrgIds(AbstractFormPlugin plugin) {
        String entityNumber = plugin.getModel().getDataEntity().getDataEntityType().getName();
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "efm",
                entityNumber, PERM_ITEM_VIEW);
    }
}
