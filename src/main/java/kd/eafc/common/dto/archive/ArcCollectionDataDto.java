/*
 * Holds the vouchers gathered for archiving, each carrying its linked bills, bank receipts and
 * invoices, and can flatten them into one list that follows voucher order.
 */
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

    /**
     * 凭证关联的单据、银行回单、发票，按凭证顺序展开；withVoucher 为 true 时每张凭证排在其关联数据之前
     */
    public List<ArcBaseDto> getFlagVoucherDtoList(boolean withVoucher) {
        List<ArcBaseDto> dtoList = new ArrayList<>();
        for (ArcVoucherDto voucherDto : voucherDtoList) {
            if (withVoucher) {
                dtoList.add(voucherDto);
            }
            // Only the voucher's direct links are added here, not the invoices or receipts hung on
            // a bill. Example: V1 with bill B1, receipt H1 and invoice F1, and withVoucher true,
            // gives [V1, B1, H1, F1].
            dtoList.addAll(voucherDto.getVoucherBills());
            dtoList.addAll(voucherDto.getVoucherBanks());
            dtoList.addAll(voucherDto.getVoucherInvoices());
        }
        return dtoList;
    }
}
