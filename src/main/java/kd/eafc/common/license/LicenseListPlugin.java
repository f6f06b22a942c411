package kd.eafc.common.license;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 子类所用的列表插件基类，本身不做许可校验
 */
public abstract class LicenseListPlugin extends AbstractListPlugin {
}
