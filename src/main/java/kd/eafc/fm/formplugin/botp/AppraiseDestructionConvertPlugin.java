/*
 * Stamps every bill produced by a conversion with a destruction batch number taken from a per-day
 * counter in the shared distributed cache. afterConvert walks the converted target bills, and
 * getDestructionBatchNum builds one number per call.
 */
package kd.eafc.fm.formplugin.botp;

import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.eafc.common.util.DateUtils;

public class AppraiseDestructionConvertPlugin extends AbstractConvertPlugIn
{

    /**
     * cache
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    private static final String REDIS_CZ_KEY = "CZ:NUM";
    @Override
    public void afterConvert(AfterConvertEventArgs e)
    {
        super.afterConvert(e);
        String tgtMainType = this.getTgtMainType().toString();
        // 重分类主实体单据数据
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the main target type are stamped, and each bill triggers its own
        // counter increment, so the bills of one conversion receive consecutive numbers rather
        // than one shared number.
        ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities)
        {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            bill.set("eafc_batchnum", getDestructionBatchNum());
        }
    }
    private String getDestructionBatchNum()
    {
        String date = DateUtils.formatDate(new Date(),"yyyyMMdd");
        // incrBy increments the shared counter, and the key carries the formatted day, so
        // numbering restarts on each new day; the expiry is refreshed on every call.
        long incr = CACHE.incrBy(REDIS_CZ_KEY + date,1);
        // 计数键保留一天
        CACHE.expireAfter(REDIS_CZ_KEY + date, 86400);
        // %04d zero-pads the counter to four digits: the seventh number of a day is "CZ", then the
        // day, then 0007. Beyond 9999 the field simply grows wider.
        return String.format("CZ%s%04d", date, incr);
    }
}
