package kd.eafc.common.license;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 许可列表插件基类。本工程中看不到许可机制，这里只是子类所用的列表插件基类，不做任何许可校验
 */
public abstract class LicenseListPlugin extends AbstractListPlugin {
}
