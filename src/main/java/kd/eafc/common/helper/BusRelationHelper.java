/*
 * Reads the voucher, bill, invoice and bank-receipt relation tables to build archive links in two
 * directions. getArcCollectionData walks downward from vouchers. It first links vouchers to bills,
 * then uses the bill ids it collected to fetch each bill's invoices and receipts, and finally adds
 * the invoices and receipts linked straight to vouchers. getArchiveRelVoucherMaps walks upward and
 * gives each child id the parent id found in each relation table. Both go through one query helper
 * that selects two columns filtered by an in-list.
 */
package kd.eafc.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.enumz.ArcBaseRelTypeEnum;

/**
 * 会计档案关联关系：凭证-单据（eafc_voucher_bill）、凭证-发票（eafc_voucher_invoice）、凭证-银行回单
 * （eafc_voucher_bank_receipt）、单据-发票（eafc_bill_invoice）、单据-银行回单（eafc_bill_bank_receipt）
 */
public class BusRelationHelper {

    /**
     * 取凭证及其关联的单据（含单据的发票、银行回单）、银行回单、发票
     *
     * @param ids 档案主键
     * @param busNum 档案的业务类型，只有凭证（PZ）有下级关联
     * @param loadData 为 true 时另取关联档案的数据，现有调用方均不取
     * @param loadFile 为 true 时另取关联档案的文件，现有调用方均不取
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String busNum, boolean loadData,
                                                            boolean loadFile) {
        ArcCollectionDataDto data = new ArcCollectionDataDto();
        // Only vouchers have child links here, so any other business type, null included, gets an
        // empty result without a query.
        if (!"PZ".equals(busNum)) {
            return data;
        }
        // Keyed by voucher id in insertion order, so the result keeps the order of ids, and a
        // repeated id yields a single voucher.
        Map<Long, ArcVoucherDto> vouchers = new LinkedHashMap<>();
        for (Long id : ids) {
            vouchers.put(id, new ArcVoucherDto(id));
        }
        // Holds one bill object per bill id, shared by every voucher that links to it, so the
        // invoices and receipts added to that bill below show up under each of those vouchers.
        Map<Long, ArcBillDto> bills = new LinkedHashMap<>();
        // Must run before the bill-level queries, because bills.keySet() is filled only by this
        // loop.
        for (DynamicObject row : query("eafc_voucher_bill", "eafc_voucherid", "eafc_billid", vouchers.keySet())) {
            ArcBillDto bill = bills.computeIfAbsent(row.getLong("eafc_billid"), ArcBillDto::new);
            // Rows were filtered by the voucher map's own keys, so this lookup always finds a
            // voucher.
            vouchers.get(row.getLong("eafc_voucherid")).getVoucherBills().add(bill);
        }
        // Bill-level links, each attached to the shared bill object found by its id.
        for (DynamicObject row : query("eafc_bill_invoice", "eafc_billid", "eafc_invoiceid", bills.keySet())) {
            bills.get(row.getLong("eafc_billid")).getBillInvoices().add(new ArcInvoiceDto(row.getLong("eafc_invoiceid")));
        }
        for (DynamicObject row : query("eafc_bill_bank_receipt", "eafc_billid", "eafc_bankreceiptid", bills.keySet())) {
            bills.get(row.getLong("eafc_billid")).getBillBanks().add(new ArcBankDto(row.getLong("eafc_bankreceiptid")));
        }
        // Direct voucher links depend only on the voucher ids, not on the bill queries above.
        for (DynamicObject row : query("eafc_voucher_invoice", "eafc_voucherid", "eafc_invoiceid", vouchers.keySet())) {
            vouchers.get(row.getLong("eafc_voucherid")).getVoucherInvoices().add(new ArcInvoiceDto(row.getLong("eafc_invoiceid")));
        }
        for (DynamicObject row : query("eafc_voucher_bank_receipt", "eafc_voucherid", "eafc_bankreceiptid", vouchers.keySet())) {
            vouchers.get(row.getLong("eafc_voucherid")).getVoucherBanks().add(new ArcBankDto(row.getLong("eafc_bankreceiptid")));
        }
        // Values follow the order of the ids argument.
        data.getVoucherDtoList().addAll(vouchers.values());
        return data;
    }

    /**
     * 单据、银行回单、发票现在关联的上级，按关联类型（ArcBaseRelTypeEnum 的名称）分别为 下级id -> 上级id；
     * 关联了多个上级时取最后关联的
     */
    public static Map<String, Map<Long, Long>> getArchiveRelVoucherMaps(Set<Long> billIds, Set<Long> bankIds,
                                                                       Set<Long> invoiceIds) {
        // Each relation table yields one child-to-parent map, stored under that relation's display
        // name. An invoice or bank receipt can appear both under a voucher-based key and under a
        // bill-based key.
        Map<String, Map<Long, Long>> maps = new HashMap<>();
        maps.put(ArcBaseRelTypeEnum.PZ_DY.getName(), parents("eafc_voucher_bill", "eafc_billid", "eafc_voucherid", billIds));
        maps.put(ArcBaseRelTypeEnum.PZ_HD.getName(), parents("eafc_voucher_bank_receipt", "eafc_bankreceiptid", "eafc_voucherid", bankIds));
        maps.put(ArcBaseRelTypeEnum.DY_HD.getName(), parents("eafc_bill_bank_receipt", "eafc_bankreceiptid", "eafc_billid", bankIds));
        maps.put(ArcBaseRelTypeEnum.PZ_FP.getName(), parents("eafc_voucher_invoice", "eafc_invoiceid", "eafc_voucherid", invoiceIds));
        maps.put(ArcBaseRelTypeEnum.DY_FP.getName(), parents("eafc_bill_invoice", "eafc_invoiceid", "eafc_billid", invoiceIds));
        return maps;
    }

    /**
     * Turns relation rows into a map of child id to parent id. Example: rows (bill 7, voucher 1)
     * then (bill 7, voucher 2) leave 7 -> 2, because put overwrites. Which row comes later follows
     * the query's result order.
     */
    private static Map<Long, Long> parents(String relEntity, String childField, String parentField, Set<Long> childIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : query(relEntity, childField, parentField, childIds)) {
            parents.put(row.getLong(childField), row.getLong(parentField));
        }
        return parents;
    }

    /**
     * 关联关系表中 keyField 在 keys 内的行
     */
    private static List<DynamicObject> query(String relEntity, String keyField, String valueField, Set<Long> keys) {
        // Selects only the key and value columns, and the in-filter limits rows to the given keys.
        return QueryServiceHelper.query(relEntity, keyField + "," + valueField,
                new QFilter[]{new QFilter(keyField, "in", keys)});
    }
}
