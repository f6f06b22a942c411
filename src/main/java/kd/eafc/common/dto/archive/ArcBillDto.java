/*
 * Holds a bill id together with the invoices and bank receipts linked to it.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 单据，及其关联的发票、银行回单
 */
public class ArcBillDto extends ArcBaseDto {

    /**
     * Both sets are created once and filled by callers through the getters; LinkedHashSet keeps
     * insertion order and ignores repeated additions of an element already present.
     */
    private final Set<ArcInvoiceDto> billInvoices = new LinkedHashSet<>();
    private final Set<ArcBankDto> billBanks = new LinkedHashSet<>();

    public ArcBillDto(Long id) {
        super(id);
    }

    public Set<ArcInvoiceDto> getBillInvoices() {
        return billInvoices;
    }

    public Set<ArcBankDto> getBillBanks() {
        return billBanks;
    }
}
