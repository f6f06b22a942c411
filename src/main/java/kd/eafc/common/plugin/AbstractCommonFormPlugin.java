/*
 * Base form plugin that registers click listeners for the control keys a subclass lists, and that
 * itself acts as the click and F7-selection listener.
 */
package kd.eafc.common.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态表单插件基类：注册子类声明的控件点击监听
 */
public abstract class AbstractCommonFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ItemClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the click listener for each listed key that resolves to a
        // control.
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
        // Each call queries the permission service again and rewrites the page cache.
        return CommonPluginHelper.getPermOrgIds(this);
    }

    /**
     * 基础资料选择前：子类为其注册了监听的字段加过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
