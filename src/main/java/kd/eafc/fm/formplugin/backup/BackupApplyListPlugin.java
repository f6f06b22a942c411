/*
 * Adds no behaviour of its own; all list handling comes from AbstractCommonListPlugin.
 */
package kd.eafc.fm.formplugin.backup;

import kd.eafc.common.plugin.AbstractCommonListPlugin;

public class BackupApplyListPlugin extends AbstractCommonListPlugin {
}
