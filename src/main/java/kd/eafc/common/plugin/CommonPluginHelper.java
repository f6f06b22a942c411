/*
 * Shared helpers for the plugin base classes: wiring click listeners and fetching permitted orgs.
 */
package kd.eafc.common.plugin;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.dto.perm.PermCollection;

/**
 * 插件基类的公共实现
 */
final class CommonPluginHelper {

    private CommonPluginHelper() {
    }

    static void addClickListeners(AbstractFormPlugin plugin, List<String> keys) {
        for (String key : keys) {
            Control control = plugin.getControl(key);
            // Keys with no control on the page are skipped instead of failing.
            if (control != null) {
                control.addClickListener(plugin);
            }
        }
    }

    static List<Long> getPermOrgIds(AbstractFormPlugin plugin) {
        // Because refresh is true, the cached list is never reused here, and the fresh list is
        // written back to the page cache.
        return PermCollection.getInstance(plugin.getPageCache(), plugin, true).getPermOrgIds();
    }
}
