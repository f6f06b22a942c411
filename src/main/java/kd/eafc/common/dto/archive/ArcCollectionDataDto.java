package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.List;

/**
 * 会计档案关联数据：凭证及其关联的单据、发票、银行回单
 */
public class ArcCollectionDataDto {

    private final List<ArcVoucherDto> voucherDtoList = new ArrayList<>();

    public List<ArcVoucherDto> getVoucherDtoList() {
        return voucherDtoList;
    }
}
