/*
 * Appends extra permission items onto existing ones for several forms after the upgrade SQL runs,
 * but only when the platform base version's major number exceeds 5. Each configured entry becomes
 * one mapping row, and all rows go to the permission service in one call.
 */
package kd.eafc.fm.upgrade.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PermissionUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(PermissionUpgradeService.class);

    /**
     * 升级在 SQL 执行后执行的方法
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        try {
            IndustryVersionInfo version = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
            // Only the text before the first dot is parsed, so "5.0.3" gives 5 and skips, while
            // "6.1" gives 6 and proceeds; a null or non-numeric version throws into the catch
            // below.
            if (Integer.parseInt(version.getVersion().split("\\.")[0]) <= 5) {
                log.info("当前苍穹版本小于等于5.0 不升级权限。");
                upgradeResult.setSuccess(true);
                return upgradeResult;
            }
        } catch (Exception e) {
            // 升级出错打印错误日志，并且直接返回成功；
            log.error("升级程序获取版本号失败，默认不升级权限。", e);
            // A version that cannot be read counts as success, so the upgrade is skipped rather
            // than failed.
            upgradeResult.setSuccess(true);
            return upgradeResult;
        }

        // 格式：表单标识:原权限项:追加权限项
        Set<String> permCfgSet = Sets.newHashSetWithExpectedSize(16);
        // Identical entries collapse in the set, but one form and source item may carry several
        // appended items as separate entries.
        permCfgSet.add("fpy_offline_backup:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("fpy_offline_backup:47150e89000000ac:0=KX5+QVF5+R");

        permCfgSet.add("fpy_behavior_log:47150e89000000ac:47156aff000000ac");

        permCfgSet.add("eafc_download_mag:47150e89000000ac:47156aff000000ac");

        permCfgSet.add("eafc_destruction_info:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("eafc_destruction_info:47150e89000000ac:0=KX5+QVF5+R");
        permCfgSet.add("eafc_receiver:47150e89000000ac:0=KX5+QVF5+R");

        try {
            log.info("eafc_fm 开始升级权限 ......");
            List<Object[]> oldEntPerItem2NewMapList = Lists.newArrayListWithExpectedSize(permCfgSet.size());
            for (String permCfg : permCfgSet) {
                // An entry with fewer than three colon-separated parts throws here and fails the
                // whole upgrade through the catch below.
                String[] split = permCfg.split(":");
                // Row layout is source form, source item, target form, appended item and entry
                // ids; the target form repeats the source form.
                Object[] data = new Object[]{
                        split[0],
                        split[1],
                        split[0],
                        split[2],
                        new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                };
                oldEntPerItem2NewMapList.add(data);
            }
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, null);
            log.info("eafc_fm 升级权限结束 ......");
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            // Unlike a version-read error, a failure here is reported as unsuccessful, with the
            // stack trace attached.
            upgradeResult.setSuccess(false);
            log.error("eafc_fm 权限升级失败");
            upgradeResult.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return upgradeResult;
    }

}
