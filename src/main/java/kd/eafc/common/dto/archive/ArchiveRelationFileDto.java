/*
 * Collects the ids of the files tied to one archive, split into main voucher-or-other records,
 * bills, invoices and bank receipts.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 档案关联的文件：凭证或其他主档（eafc_base_bill），以及其关联的单据、发票、银行回单
 */
public class ArchiveRelationFileDto {

    /**
     * Ids are typed as Object and kept in insertion-ordered sets, so equal ids collapse to their
     * first position. The getters return the live sets for callers to fill.
     */
    private final Set<Object> voucherOrOtherIds = new LinkedHashSet<>();
    private final Set<Object> billIds = new LinkedHashSet<>();
    private final Set<Object> invoiceIds = new LinkedHashSet<>();
    private final Set<Object> bankIds = new LinkedHashSet<>();

    public Set<Object> getVoucherOrOtherIds() {
        return voucherOrOtherIds;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getInvoiceIds() {
        return invoiceIds;
    }

    public Set<Object> getBankIds() {
        return bankIds;
    }
}
