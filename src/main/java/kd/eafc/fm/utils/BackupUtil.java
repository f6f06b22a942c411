/*
 * Keeps a per-application stop flag in the EAFC cache under "backup_close_" plus the application
 * number; BackupApplyTask reads this flag before doing any work.
 */
package kd.eafc.fm.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 备份工具类 : kd.eafc.fm.utils.BackupUtil
 */
public class BackupUtil {

    private static Log logger = LogFactory.getLog(BackupUtil.class);
    private static final String BACKUP_CLOSE = "backup_close_";
    private static final String YES = "1";

    /**
     * 是否终止备份任务
     *
     * @param applyNo 备份申请单号
     * @return
     */
    public static boolean isClosed(String applyNo) {
        String isClose = CacheHelper.get(CacheDbEnum.EAFC, BACKUP_CLOSE + applyNo);
        // StringUtils.equals is null-safe, so a missing key, or any value other than "1" such as
        // "0", reads as not closed.
        if (StringUtils.equals(isClose, YES)) {
            logger.info("终止备份任务" + applyNo);
            return true;
        }
        return false;
    }

    /**
     * 设置终止标记，"1" 终止，"0" 恢复
     *
     * @param applyNo 备份申请单号
     */
    public static void putCloseFlag(String applyNo, String value) {
        // The expiry passed is 604800, that is 7×24×60×60.
        CacheHelper.put(CacheDbEnum.EAFC, BACKUP_CLOSE + applyNo, value, 60 * 60 * 24 * 7);
    }
}
