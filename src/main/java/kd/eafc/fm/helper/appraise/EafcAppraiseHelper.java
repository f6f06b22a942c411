/*
 * Fills a form's tree entry with one row per loaded object in a volume. These are the vouchers
 * whose volume relation id matches, each voucher's bills, every bill's invoices and bank receipts,
 * and the voucher's own invoices and bank receipts. Each related set is found in two steps: ids
 * are read from a link entity, then the full objects are loaded by those ids. Rows carry an id and
 * a parent id (0 for vouchers), which lets the entry show the hierarchy. Rows for one voucher go
 * to the model in a single batch.
 */
package kd.eafc.fm.helper.appraise;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class EafcAppraiseHelper {

    // The invoice entity's own fields, which differ from the base-bill list used elsewhere.
    private static final String INVOICE_PROPERTIES = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,serial_no,invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,authenticate_time,select_time,tax_period,effective_tax_amount,deduction_purpose,transport_deduction,deduction_flag,manage_status,check_status,check_time,check_result,check_times,expense_status,expense_num,vouch_no,original_state,original_time,tenant_no,resource,invoice_info,invoice_type,tax_org,org,main_goods_name,company_seal,source_area,dest_area,remark,preset_deduction_purpose,receiver,project,cancel_select_type,not_deductible_type,international_flag,audit_result,file_name,download_url,snapshot_url,eafc_org,eafc_book_type,eafc_file_sign,eafc_file_code,eafc_doc_filefd,open_xbrl,receive_xbrl,eafc_basedatafield,eafc_business,eafc_delete,eafc_open_log,eafc_storage_period,eafc_encrypt_type,eafc_entity_status,eafc_pagecount,eafc_subjectword,eafc_duty_user,eafc_rotation_angle,eafc_region,eafc_pixel,eafc_import_format,eafc_archive_user,eafc_archive_time,eafc_register_time,eafc_register,eafc_data_stauts,eafc_check_result,eafc_check_status,eafc_inspect_detail,eafc_inspect_status,eafc_remove_symbol,eafc_remove_reason,eafc_source_system,eafc_sign_status,eafc_box,eafc_box_no,eafc_box_status,eafc_shelf_location_obj,eafc_arcorg,eafc_general_org,eafc_source_in_out,eafc_tax_pdf_url,eafc_tax_ofd_url,eafc_tax_xml_url,eafc_isrel_voucher,eafc_file_source,fpy_file_label,fpy_rel_archiveent,eafc_archivenum,pdf_file_name,pdf_download_url";


    /**
     * Appends rows to the model's "treeentryentity" entry and clears nothing first, so a second
     * call adds rows beside the existing ones. Each voucher costs three link lookups up front,
     * plus two more per bill, and each lookup is two queries.
     */
    public static void buildTreeEntry(String volumeId, AbstractFormDataModel model){
        // Long.valueOf throws NumberFormatException when volumeId is null or not numeric, before
        // any query runs.
        QFilter filter = new QFilter("eafc_volume_relationid", "=", Long.valueOf(volumeId));
        // setEntryValue reads eafc_business, eafc_general_org and eafc_book_type through ".id",
        // along with the serial number, period, counts and status fields. Dropping any of these
        // from the list would change the values written to those columns.
        String voucherProperty = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status";
        DynamicObject[] voucherObjs = BusinessDataServiceHelper.load("eafc_base_bill", voucherProperty,new QFilter[]{filter});
        // With no matching vouchers the model is left untouched.
        if (voucherObjs == null || voucherObjs.length == 0){
            return;
        }
        // 一级凭证
        for (DynamicObject voucher : voucherObjs){
            Long voucherId = voucher.getLong("id");
            List<Long> billIds = new ArrayList<>(10);
            // The bills, invoices and bank receipts of this voucher are fetched before any row is
            // added. Row order comes from the code below, not from the order of these calls.
            DynamicObject[] voucherBillObjs = getVoucherBillObj(voucherId,billIds);
            DynamicObject[] voucherInvoiceObjs = getVoucherInvoiceObj(voucherId);
            DynamicObject[] voucherBankObjs = getVoucherBankObj(voucherId);
            // A fresh setter per voucher means each batch holds exactly one voucher's subtree.
            TableValueSetter setter = getTableValueSetter();
            // Parent id 0 marks the voucher as a top-level row; every other row points at the id
            // of the voucher or bill above it.
            setEntryValue(voucher,setter,voucherId,0L);
            if (voucherBillObjs != null){
                for (DynamicObject voucherBillObj : voucherBillObjs){
                    Long billId = voucherBillObj.getLong("id");
                    // The bill's own attachments are added right after its row, so the rows come
                    // out depth first under each bill.
                    setEntryValue(voucherBillObj,setter,billId,voucherId);
                    // 二级凭证附件
                    DynamicObject[] billInvoiceObjs = getBillInvoiceObj(billId);
                    if (billInvoiceObjs != null){
                        for (DynamicObject billInvoiceObj: billInvoiceObjs){
                            // An invoice under a bill takes that bill's id as parent.
                            setEntryValue(billInvoiceObj,setter,billInvoiceObj.getLong("id"),billId);
                        }
                    }
                    // A bill's bank receipts follow its invoices, also with the bill's id as
                    // parent.
                    DynamicObject[] billBankObjs = getBillBankObj(billId);
                    if (billBankObjs != null){
                        for (DynamicObject billBankObj : billBankObjs){
                            setEntryValue(billBankObj,setter,billBankObj.getLong("id"),billId);
                        }
                    }
                }
            }
            // 一级凭证附票
            if (voucherInvoiceObjs != null){
                // The voucher's own invoices come after all of its bills. For example, voucher V
                // with bills B1 (invoice I1) and B2 plus its own invoice I2 gives the rows V, B1,
                // I1, B2, I2. The pids are 0, V, B1, V and V.
                for (DynamicObject voucherInvoiceObj : voucherInvoiceObjs){
                    setEntryValue(voucherInvoiceObj,setter,voucherInvoiceObj.getLong("id"),voucherId);
                }
            }
            // 一级凭证附回单
            if (voucherBankObjs != null){
                // Bank receipts attached directly to the voucher are the last rows of its batch.
                for (DynamicObject voucherBankObj : voucherBankObjs){
                    setEntryValue(voucherBankObj,setter,voucherBankObj.getLong("id"),voucherId);
                }
            }
            // One call per voucher: N vouchers give N batch inserts, each appending that voucher's
            // rows in the order they were added.
            model.batchCreateNewEntryRow("treeentryentity",setter);
        }
    }

    /**
     *
     * @param dynamicObject 单据
     * @param setter 表格
     * @param id 主键id
     * @param pid 父id
     */
    private static void setEntryValue(DynamicObject dynamicObject,TableValueSetter setter,Long id,Long pid){
        // Absent properties fall back to fixed defaults: serial number 0, period "", file and page
        // counts 1. INVOICE_PROPERTIES has no serial number, period or file count, so those invoice
        // rows get 0, "" and 1.
        int volumeSerialNo = dynamicObject.containsProperty("eafc_volume_serial_no") ? dynamicObject.getInt("eafc_volume_serial_no") : 0;
        String periodNew = dynamicObject.containsProperty("eafc_period_new") ? dynamicObject.getString("eafc_period_new") : "";
        int fileCount = dynamicObject.containsProperty("eafc_filecount") ? dynamicObject.getInt("eafc_filecount") : 1;
        int pageCount = dynamicObject.containsProperty("eafc_pagecount") ? dynamicObject.getInt("eafc_pagecount") : 1;
        // The values are positional. The 17 entries must line up one for one with the fields added
        // in getTableValueSetter, so a field inserted there needs a value at the same index here.
        setter.addRow(new Object[]{
                id,
                pid,
                dynamicObject.get("eafc_business.id"),
                volumeSerialNo,
                dynamicObject.get("eafc_file_code"),
                dynamicObject.get("eafc_file_sign"),
                dynamicObject.get("eafc_general_org.id"),
                dynamicObject.get("eafc_book_type.id"),
                periodNew,
                dynamicObject.get("eafc_storage_period"),
                dynamicObject.get("eafc_encrypt_type"),
                dynamicObject.get("eafc_entity_status"),
                fileCount,
                pageCount,
                dynamicObject.get("eafc_duty_user"),
                dynamicObject.get("eafc_open_log"),
                dynamicObject.get("eafc_source_system")
        });
    }

    /**
     * 构建 setter
     */
    private static TableValueSetter getTableValueSetter(){
        // Field order here defines the column positions used by setEntryValue's addRow arrays.
        // Each name is an entry field of "treeentryentity", and the count must stay at 17 to
        // match.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("id");
        setter.addField("pid");
        setter.addField("businesstype");
        setter.addField("volumeserialno");
        setter.addField("filecode");
        setter.addField("filesign");
        setter.addField("generalorg");
        setter.addField("booktype");
        setter.addField("period");
        setter.addField("storageperiod");
        setter.addField("encrypttype");
        setter.addField("entitystatus");
        setter.addField("filecount");
        setter.addField("pagecount");
        setter.addField("dutyuser");
        setter.addField("openlog");
        setter.addField("sourcesystem");
        return setter;
    }
    /**
     * Bank receipts of one bill. Link rows of eafc_bill_bank_receipt give the receipt ids, and the
     * receipts are then loaded as full objects.
     */
    private static DynamicObject[] getBillBankObj(Long billId){
        // 二级凭证回单
        QFilter bankFilter = new QFilter("eafc_billid","=",billId);
        // The query reads only the link column; the full receipt data comes from the load below.
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        List<Long> bankIds = collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",bankIds);
        // Receipts are loaded from eafc_base_bill with the same property list as vouchers and
        // bills, so setEntryValue finds the same fields on them.
        String voucherProperty = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status";
        return BusinessDataServiceHelper.load("eafc_base_bill", voucherProperty,new QFilter[]{filter});
    }

    /**
     * Invoices of one bill, found through eafc_bill_invoice link rows and loaded from
     * eafc_invoice.
     */
    private static DynamicObject[] getBillInvoiceObj(Long billId){
        // 二级凭证附件
        QFilter invoiceFilter = new QFilter("eafc_billid","=",billId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_bill_invoice", "eafc_invoiceid", new QFilter[]{invoiceFilter});
        List<Long> invoiceIds = collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",invoiceIds);
        // The invoice property list lacks some base-bill fields, so these rows get setEntryValue's
        // defaults for them.
        return BusinessDataServiceHelper.load("eafc_invoice", INVOICE_PROPERTIES,new QFilter[]{filter});
    }
    /**
     * Same two-step lookup as for a bill's invoices, but keyed on the voucher through
     * eafc_voucher_invoice.
     */
    private static DynamicObject[] getVoucherInvoiceObj(Long voucherId){
        // 一级凭证附票
        QFilter invoiceFilter = new QFilter("eafc_voucherid","=",voucherId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_invoice", "eafc_invoiceid", new QFilter[]{invoiceFilter});
        List<Long> invoiceIds = collection.stream().map(obj -> obj.getLong("eafc_invoiceid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",invoiceIds);
        return BusinessDataServiceHelper.load("eafc_invoice", INVOICE_PROPERTIES,new QFilter[]{filter});
    }
    /**
     * Bills linked to a voucher through eafc_voucher_bill, loaded as base bills with the full
     * property list. Each returned bill becomes a second-level row in buildTreeEntry.
     */
    private static DynamicObject[] getVoucherBillObj(Long voucherId,List<Long> billIds){
        // 二级凭证
        QFilter billFilter = new QFilter("eafc_voucherid","=",voucherId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bill", "eafc_billid", new QFilter[]{billFilter});
        billIds = collection.stream().map(obj -> obj.getLong("eafc_billid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",billIds);
        String voucherProperty = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status";
        return BusinessDataServiceHelper.load("eafc_base_bill", voucherProperty,new QFilter[]{filter});
    }
    /**
     * Bank receipts linked directly to a voucher through eafc_voucher_bank_receipt, loaded from
     * eafc_base_bill like the bill-level receipts.
     */
    private static DynamicObject[] getVoucherBankObj(Long voucherId){
        // 一级凭证回单
        QFilter bankFilter = new QFilter("eafc_voucherid","=",voucherId);
        DynamicObjectCollection collection = QueryServiceHelper.query("eafc_voucher_bank_receipt", "eafc_bankreceiptid", new QFilter[]{bankFilter});
        List<Long> bankIds = collection.stream().map(obj -> obj.getLong("eafc_bankreceiptid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id","in",bankIds);
        String voucherProperty = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,eafc_batchnum,eafc_archivenum,eafc_stock_status,eafc_data_stauts,eafc_fexpire_time,eafc_transfer_time,eafc_transfer_status,eafc_entity_status,eafc_uniqueid,eafc_book_type,eafc_archive_user,eafc_entryfile.id,eafc_entryfile.eafc_filetype,eafc_entryfile.eafc_filename,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_file_createtime,eafc_entryfile.eafc_file_updatetime,eafc_entryfile.eafc_sign,eafc_entryfile.eafc_decimalfield,eafc_entryfile.eafc_filehash,eafc_entryfile.eafc_code,eafc_entryfile.eafc_doc_filefd,eafc_entryfile.eafc_file_order,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_scan_type,eafc_entryfile.fpy_collect_type,eafc_entryfile.fpy_file_creater,eafc_entryfile.fpy_rotation_angle,eafc_entryfile.fpy_file_label,eafc_basedatafield,eafc_check_status,eafc_file_code,eafc_file_sign,eafc_period,eafc_archive_time,eafc_update_time,eafc_business,eafc_volume,eafc_encrypt_type,eafc_file_way,eafc_filecount,eafc_pagecount,eafc_box_no,eafc_duty_user,eafc_open_log,eafc_desc,eafc_storage_period,eafc_register_time,eafc_register,eafc_relation,eafc_volume_relationid,eafc_volume_serial_no,eafc_subjectword,eafc_book_relationid,eafc_volume_type,eafc_file_status,eafc_check_result,eafc_volcheck_status,eafc_volcheck_result,eafc_box_status,eafc_inspect_status,eafc_inspect_detail,eafc_remove_reason,eafc_remove_symbol,eafc_source_system,eafc_arc_year,eafc_arc_month,eafc_attachment_count,eafc_sign_status,eafc_box,eafc_shelf_location_obj,eafc_volume_oldrelid,eafc_arcorg,eafc_period_new,eafc_general_org,fpy_storage_status";
        return BusinessDataServiceHelper.load("eafc_base_bill", voucherProperty,new QFilter[]{filter});
    }

}
