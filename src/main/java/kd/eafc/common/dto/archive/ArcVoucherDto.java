/*
 * A voucher node that keeps its linked bills, bank receipts and invoices in insertion order.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 凭证，及其关联的单据、银行回单、发票
 */
public class ArcVoucherDto extends ArcBaseDto {

    /**
     * The getters hand out these live sets, and BusRelationHelper fills them directly as it reads
     * relation rows.
     */
    private final Set<ArcBillDto> voucherBills = new LinkedHashSet<>();
    private final Set<ArcBankDto> voucherBanks = new LinkedHashSet<>();
    private final Set<ArcInvoiceDto> voucherInvoices = new LinkedHashSet<>();

    public ArcVoucherDto(Long id) {
        super(id);
    }

    public Set<ArcBillDto> getVoucherBills() {
        return voucherBills;
    }

    public Set<ArcBankDto> getVoucherBanks() {
        return voucherBanks;
    }

    public Set<ArcInvoiceDto> getVoucherInvoices() {
        return voucherInvoices;
    }
}
