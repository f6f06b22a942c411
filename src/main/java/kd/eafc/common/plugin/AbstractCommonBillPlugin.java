/*
 * Base bill plugin that adds click listeners, after the framework's own registration, for the
 * control keys a subclass lists.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 单据插件基类：注册子类声明的控件点击监听
 */
public abstract class AbstractCommonBillPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        // super runs first so the base registration is kept.
        super.registerListener(e);
        CommonPluginHelper.addClickListeners(this, getListenerCustomKeys());
    }

    /**
     * 需要监听点击的控件标识
     */
    protected abstract List<String> getListenerCustomKeys();

    /**
     * 当前用户有权限的组织
     */
    protected List<Long> getPermOrgIds(boolean includeSub) {
        // The permission list is recomputed on every call, because the helper passes refresh as
        // true.
        return CommonPluginHelper.getPermOrgIds(this);
    }
}
