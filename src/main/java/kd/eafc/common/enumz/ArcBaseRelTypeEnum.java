/*
 * Names the parent-child relation kinds between archive records, and each kind carries a localized
 * display name.
 */
package kd.eafc.common.enumz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计档案关联类型：上级-下级（PZ 凭证，DY 单据，HD 银行回单，FP 发票）
 */
public enum ArcBaseRelTypeEnum {
    /**
     * loadKDString runs once when the enum class is initialized, so each name is fixed from then
     * on. BusRelationHelper uses these names as map keys, so lookups must go through getName().
     */
    PZ_DY(ResManager.loadKDString("凭证-单据", "ArcBaseRelTypeEnum_0", "eafc-fm")),
    PZ_HD(ResManager.loadKDString("凭证-回单", "ArcBaseRelTypeEnum_1", "eafc-fm")),
    DY_HD(ResManager.loadKDString("单据-回单", "ArcBaseRelTypeEnum_2", "eafc-fm")),
    PZ_FP(ResManager.loadKDString("凭证-发票", "ArcBaseRelTypeEnum_3", "eafc-fm")),
    DY_FP(ResManager.loadKDString("单据-发票", "ArcBaseRelTypeEnum_4", "eafc-fm"));

    private final String name;

    ArcBaseRelTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
