/*
 * Maps the two-letter business type codes of collected data to their entity keys, using a static
 * map filled once at class load.
 */
package kd.eafc.common.constant.collect;

import java.util.HashMap;
import java.util.Map;

/**
 * 采集的业务数据
 */
public class EafcCollectConstant {

    private static final Map<String, String> ENTITY_MAP = new HashMap<>();

    static {
        // Codes are case-sensitive HashMap keys, so "pz" does not find eafc_voucher.
        ENTITY_MAP.put("PZ", "eafc_voucher");
        ENTITY_MAP.put("DY", "eafc_bill");
        ENTITY_MAP.put("HD", "eafc_bank_receipt");
        ENTITY_MAP.put("FP", "eafc_invoice");
    }

    /**
     * 业务类型编码（PZ 凭证，DY 单据，HD 银行回单，FP 发票） -> 业务数据实体
     */
    public static Map<String, String> getEntityMap() {
        return ENTITY_MAP;
    }

    /**
     * 业务类型编码对应的业务数据实体，无对应时返回 null
     */
    public static String getEntityMapByBusNum(String busNum) {
        // Null or unknown codes return null.
        return ENTITY_MAP.get(busNum);
    }
}
