/*
 * Runs the server-side steps of the destruction bill's operations. On submit, unsubmit and audit
 * it sets the bill status and copies it onto the linked appraisal entries. On audit or audit1 it
 * marks archives destroyed, detaches the affected files from their volumes, and deletes the files'
 * business records, relation rows, serial numbers and stored attachments. Inside the transaction
 * the intent and management-status handling runs before audit(), because audit() clears
 * eafc_volume_relationid and the intent helpers find a volume's files, or a file's volume, through
 * that column. Deletion flows from audit() to deleteRelForBaseBill(), which builds a map from
 * business number to ids, then to deleteWithFile(), deleteBill() or deleteInvoice(), and finally
 * deleteSerial(); after the transaction every key is routed through handleIntentAfterOperation().
 */
package kd.eafc.fm.operateplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.base.EafcArchiveMgmtStatusConstant;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.base.EafcInvoiceConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.enums.InputInvoiceTypeEnum;
import kd.eafc.common.enumz.ArcBaseRelTypeEnum;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.IVolumeService;
import kd.eafc.common.service.impl.VolumeServiceImpl;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.servicehelper.IntentServiceHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.ConvertFieldUtil;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;

public class DestructionOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * One attachment file service is shared by every file deletion in this class; deleteBill and
     * both deleteInvoiceFile overloads call exists() on it before they call delete().
     */
    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();
    private static final Log LOGGER = LogFactory.getLog(DestructionOpPlugin.class);
    private static final String BEHAVIOR_FIELDS = "eafc_arcorg,eafc_book_type,eafc_business,eafc_uniqueid,id,eafc_file_code,eafc_file_sign";
    /**
     * Instance helper used by createDetailedList, which runs on a pool thread after the audit
     * transaction rather than inside it.
     */
    DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType billEntityType = this.billEntityType;
        // Adds the bill entity's fields to the loaded property set, because the handlers below
        // read eafc_dimension, eafc_entryentity with eafc_relation_fid, eafc_appraise_batchnum,
        // creator and eafc_operator from the data entities.
        EafcUtil.addFields(e, billEntityType);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // DestructionValidator is registered here, so its checks run before
        // beginOperationTransaction sees the bills.
        e.addValidator(new DestructionValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opKey = e.getOperationKey();
        DynamicObject[] destructions = e.getDataEntities();
        // Unlike audit, audit1 neither writes a disposal result back to the appraisal bills nor
        // calls updateMgmtStatusForDestruction.
        if ("audit1".equals(opKey)) {
            // 审核：先按卷内文件、文件所属卷处理意图和管理状态，审核后文件已脱离案卷
            this.handleDestructionApprovalIntents(destructions);
            this.audit(destructions);
        } else if ("unsubmit".equals(opKey)) {
            // 设置状态为未提交
            List<String> appraiseNoList = new ArrayList<>(destructions.length);
            for (DynamicObject destruction : destructions) {
                // The status is set only on the in-memory entity; this branch does not save the
                // bill itself.
                destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_1.getValue());
                appraiseNoList.add(destruction.getString("eafc_appraise_batchnum"));
            }
            // The check passes whenever at least one bill was passed in, since every bill adds
            // whatever its eafc_appraise_batchnum holds.
            if (appraiseNoList.size() > 0) {
                // 为甄别申请填写销毁状态
                updateAppraiseDisposalResult(appraiseNoList, EafcDestructionInfoConstant.Status.VAR_1.getValue());
            }
        } else if ("submit".equals(opKey)) {
            // 设置状态为未审核
            List<String> appraiseNoList = new ArrayList<>(destructions.length);
            for (DynamicObject destruction : destructions) {
                destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_2.getValue());

                // The user id is read from the request context on every pass. Long.parseLong
                // throws NumberFormatException if the id is not numeric, which aborts the submit.
                Long userId = Long.parseLong(RequestContext.get().getUserId());

                DynamicObject user = QueryUtil.getDynamicObjectOrId("bos_user", userId);
                // Creator is filled only when it is empty, so a bill that is submitted again keeps
                // its first creator.
                if (destruction.getDynamicObject("creator") == null) {
                    // 创建人
                    destruction.set("creator", user);
                }
                // Operator and operator org are set together, and only when no operator exists; a
                // bill that already has an operator keeps its current operator org, even if that
                // org is empty.
                if (destruction.getDynamicObject("eafc_operator") == null) {
                    // 操作人
                    destruction.set("eafc_operator", user);
                    // 查询当前用户绑定到哪个组织
                    long mainOrgId = UserServiceHelper.getUserMainOrgId(user.getLong("id"));
                    DynamicObject mainOrg = QueryUtil.getDynamicObjectOrId("bos_org", mainOrgId);
                    destruction.set("eafc_operator_org", mainOrg);
                }
                appraiseNoList.add(destruction.getString("eafc_appraise_batchnum"));
            }
            if (appraiseNoList.size() > 0) {
                // 为甄别申请填写销毁状态
                updateAppraiseDisposalResult(appraiseNoList, EafcDestructionInfoConstant.Status.VAR_2.getValue());
            }
        } else if ("audit".equals(opKey)) {
            // 设置状态为已销毁
            this.handleDestructionApprovalIntents(destructions);
            // After audit() has detached and deleted the files, the appraisal entries get the
            // destroyed status VAR_3.
            this.audit(destructions);
            List<String> appraiseNoList = new ArrayList<>(destructions.length);
            for (DynamicObject destruction : destructions) {
                appraiseNoList.add(destruction.getString("eafc_appraise_batchnum"));
            }
            if (appraiseNoList.size() > 0) {
                // 为甄别申请填写销毁状态
                updateAppraiseDisposalResult(appraiseNoList, EafcDestructionInfoConstant.Status.VAR_3.getValue());
            }
            // 正式通过审批时更新档案销毁状态
            updateMgmtStatusForDestruction(destructions);

        } else if ("unaudit1".equals(opKey)) {
            // 撤销审核
        }
    }

    /**
     * Loads appraisal bills whose billno is in appraiseNoList and writes value into
     * datadisposalresult of each entry whose eafc_result equals Result.VAR_2; entries with any
     * other result are left alone. Example: for batch numbers [A, B] where only A exists, with one
     * entry at VAR_2 and one at another result, one appraisal loads, its first entry gets value,
     * and its second keeps its old disposal result.
     */
    private void updateAppraiseDisposalResult(List<String> appraiseNoList, String value) {
        QFilter filter = new QFilter("billno", "in", appraiseNoList);
        DynamicObject[] appraises = BusinessDataServiceHelper.load("eafc_appraise_info",
                "id,eafc_entryentity.eafc_result, eafc_entryentity.datadisposalresult",
                new QFilter[]{filter});
        // When no appraisal bill matches, the method returns without saving anything.
        if (appraises == null || appraises.length == 0) {
            return;
        }

        for (DynamicObject appraise : appraises) {
            DynamicObjectCollection entries = appraise.getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject entry : entries) {
                if (EafcAppraiseInfoConstant.Result.VAR_2.getValue().equals(entry.get("eafc_result"))) {
                    entry.set("datadisposalresult", value);
                }
            }
        }
        // All loaded appraisals are written in one call after every entry has been visited.
        SaveServiceHelper.update(appraises);
    }

    /**
     * 审核
     *
     * @param destructions 销毁单
     */
    private void audit(DynamicObject[] destructions) {

        // Status VAR_3 and the current time are set on every bill and saved in one call before any
        // archive is touched.
        for (DynamicObject destruction : destructions) {
            // 设置状态为已销毁
            destruction.set("eafc_status", EafcDestructionInfoConstant.Status.VAR_3.getValue());
            destruction.set("eafc_destruction_time", new Date());
        }
        SaveServiceHelper.save(destructions);
        for (DynamicObject destruction : destructions) {
            // eafc_dimension decides what eafc_relation_fid holds: volume ids for Dimension.VAR_1
            // and base-bill (file) ids for Dimension.VAR_2. Any other value skips the archive work
            // for that bill.
            String dimension = destruction.getString("eafc_dimension");
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");
            if (EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)) {
                // Entry relation ids converted to longs; in this branch they are volume ids.
                List<Long> volumeIds = CollectionUtil.convertToLongList(entryentity.stream().map(r -> r.get("eafc_relation_fid")).collect(Collectors.toList()));
                // 关联删除的时候 根据卷号收集 需要重新更新验收结果的卷（案卷）
                Set<Long> allRelationVolumes = new HashSet<>();
                QFilter filter = new QFilter("id", "in", volumeIds);
                // All volume fields are loaded, because the objects are handed to the volume
                // service and then saved whole.
                DynamicObject[] volumeObjs = BusinessDataServiceHelper.load("eafc_volume", EafcUtil.getAllFieldSql("eafc_volume"), filter.toArray());

                for (DynamicObject volumeObj : volumeObjs) {
                    // Volume status VAR_9 stays in memory until the volumes are saved after their
                    // file and book info are recomputed.
                    volumeObj.set("eafc_volume_stauts", EafcVolumeConstant.VolumeStauts.VAR_9.getValue());
                }
                // 删除卷内文件
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_arcorg,eafc_book_type,eafc_business,eafc_uniqueid,id,eafc_file_code,eafc_file_sign",
                        new QFilter("eafc_volume_relationid", "in", volumeIds).toArray());
                // The behavior log VAR_23 is written while the files still carry their volume link
                // and their old data status.
                BehaviorSaveService.saveBehavior(baseBills, FpyBehaviorLogConstant.Behavior.VAR_23.getValue());
                List<DynamicObject> delBaseBills = new ArrayList<>(baseBills.length);
                // Every file of the destroyed volumes gets data status VAR_9 and loses its volume
                // link (id 0, reference null), and all of them go on to deletion.
                for (DynamicObject baseBill : baseBills) {
                    baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
                    baseBill.set("eafc_volume_relationid", 0L);
                    baseBill.set("eafc_volume", null);
                    String businessNumber = baseBill.getString("eafc_business.number");
                    delBaseBills.add(baseBill);

                }

                // Runs after the volume links are cleared and before the volume info is
                // recomputed.
                VolumeUtil.syncBaseBillData(baseBills);
                // 更新案卷接收信息
                IVolumeService volumeService = new VolumeServiceImpl();
                // File and book info are recomputed on the in-memory volumes; the volumes are then
                // saved together with status VAR_9.
                volumeService.updateVolumesFileInfo(volumeObjs);
                volumeService.updateVolumesBookInfo(volumeObjs, false);
                SaveServiceHelper.save(volumeObjs);
                // Relations, business records, stored files and serials of the detached files are
                // removed last.
                deleteRelForBaseBill(delBaseBills);

            } else if (EafcDestructionInfoConstant.Dimension.VAR_2.getValue().equals(dimension)) {
                // In this branch the relation ids are base-bill ids, one per destroyed file.
                List<Long> fileIds = CollectionUtil.convertToLongList(entryentity.stream().map(r -> r.get("eafc_relation_fid")).collect(Collectors.toList()));
                QFilter filter = new QFilter("id", "in", fileIds);
                // 删除卷内文件
                DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol,eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_arcorg,eafc_book_type,eafc_business,eafc_uniqueid,id,eafc_file_code,eafc_file_sign",
                        filter.toArray());
                BehaviorSaveService.saveBehavior(baseBills, FpyBehaviorLogConstant.Behavior.VAR_23.getValue());
                // Collects each file's owning volume so those volumes can be refreshed after the
                // files leave them; a file whose eafc_volume_relationid is 0 adds 0 to the set.
                Set<Long> volumeSet = new HashSet<>(baseBills.length);
                List<DynamicObject> delBaseBills = new ArrayList<>(baseBills.length);
                for (DynamicObject baseBill : baseBills) {
                    // 先记录所属卷，再清空卷关联
                    volumeSet.add(baseBill.getLong("eafc_volume_relationid"));
                    baseBill.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
                    baseBill.set("eafc_volume_relationid", 0L);
                    baseBill.set("eafc_volume", null);
                    String businessNumber = baseBill.getString("eafc_business.number");
                    delBaseBills.add(baseBill);
                }
                VolumeUtil.syncBaseBillData(baseBills);

                IVolumeService volumeService = new VolumeServiceImpl();
                // updateVolumeInfo works from the collected ids rather than loaded objects, and it
                // runs only after the files were detached and synchronized.
                volumeService.updateVolumeInfo(volumeSet);

                deleteRelForBaseBill(delBaseBills);
            }

        }
    }

    /**
     * 删除 凭证 关联信息
     *
     * @param baseBills
     */
    private void deleteRelForBaseBill(List<DynamicObject> baseBills) {
        // Maps a business number (FP, HD, DY, PZ or any other number found on the files) to the
        // ids to delete; deleteWithFile consumes this map.
        Map<String, Set<Long>> busDelMap = new HashMap<>();
        // Null or empty input returns before anything is deleted, serials included.
        if (baseBills == null || baseBills.isEmpty()) {
            return;
        }

        // Vouchers are the files whose business number is PZ.
        List<DynamicObject> delVouchers = baseBills.stream().filter(item -> "PZ".equals(item.getString("eafc_business.number"))).collect(Collectors.toList());

        // Collects every file with a non-blank business number, vouchers included. These ids are
        // merged into busDelMap after the voucher work, so a PZ file's id lands in the same set as
        // the voucher ids.
        List<DynamicObject> delOtherBills = baseBills.stream().filter(item -> StringUtil.isNotBlank(item.getString("eafc_business.number"))).collect(Collectors.toList());

        if (!delVouchers.isEmpty()) {
            // Fetches collection data for these voucher ids: each voucher with its bills (and the
            // bills' invoices and bank receipts), its direct bank receipts and its direct
            // invoices.
            ArcCollectionDataDto arcData = BusRelationHelper.getArcCollectionData(delVouchers.stream().map(item -> item.getLong("id")).collect(Collectors.toList()), "PZ", false, false);

            List<ArcVoucherDto> voucherDtoList = arcData.getVoucherDtoList();
            if (!voucherDtoList.isEmpty()) {
                // Ids of the vouchers being destroyed; every keep-or-delete decision below
                // compares an owning voucher against this list.
                List<Long> voucherIdList = voucherDtoList.stream().map(item -> item.getId()).collect(Collectors.toList());
                Set<Long> bankSet = new HashSet<>();
                Set<Long> billSet = new HashSet<>();
                Set<Long> invoiceSet = new HashSet<>();

                // delRelBillSet selects the bills whose bill-invoice and bill-bank relation rows
                // are deleted. The delDec sets hold the records whose own rows and files go to
                // deleteWithFile.
                Set<Long> delRelBillSet = new HashSet<>();
                Set<Long> delDecBillSet = new HashSet<>();
                Set<Long> delDecInvoiceSet = new HashSet<>();
                Set<Long> delDecBankSet = new HashSet<>();
                Set<Long> relBillInvoiceSet = new HashSet<>();
                Set<Long> relBillBankSet = new HashSet<>();

                // Bills under the vouchers go into billSet, and the invoices and bank receipts
                // attached to those bills go into the relBill sets.
                voucherDtoList.stream().map(item -> item.getVoucherBills()).forEach(item ->
                        item.forEach(sonItem -> {
                            billSet.add(sonItem.getId());
                            Set<ArcInvoiceDto> billInvoices = sonItem.getBillInvoices();
                            Set<ArcBankDto> billBanks = sonItem.getBillBanks();
                            billInvoices.stream().forEach(tmpItem -> relBillInvoiceSet.add(tmpItem.getId()));
                            billBanks.stream().forEach(tmpItem -> relBillBankSet.add(tmpItem.getId()));
                        }));

                voucherDtoList.stream().map(item -> item.getVoucherBanks()).forEach(item ->
                        item.forEach(sonItem -> bankSet.add(sonItem.getId())));
                voucherDtoList.stream().map(item -> item.getVoucherInvoices()).forEach(item ->
                        item.forEach(sonItem -> invoiceSet.add(sonItem.getId())));
                // Returns relation maps keyed by relation type name (PZ_DY, PZ_HD, DY_HD, PZ_FP,
                // DY_FP). Each maps a record id to its owning voucher or bill, for the bills and
                // for the union of direct and bill-attached banks and invoices.
                Map<String, Map<Long, Long>> archiveRelVoucherMaps = BusRelationHelper.getArchiveRelVoucherMaps(billSet,
                        Stream.concat(bankSet.stream(), relBillBankSet.stream()).collect(Collectors.toSet()),
                        Stream.concat(invoiceSet.stream(), relBillInvoiceSet.stream()).collect(Collectors.toSet())
                );

                // 直接删除的单据
                delRelBillSet.addAll(billSet);
                // 待判断删除的单据
                delDecBillSet.addAll(billSet);
                // A bill stays when PZ_DY ties it to a voucher that is not being destroyed.
                // Example: bill 11 sits under destroyed voucher 1, but the map gives 11 -> 2 and 2
                // is not in the list, so 11 leaves both bill sets and keeps its rows.
                Map<Long, Long> voucherBillMap = archiveRelVoucherMaps.getOrDefault(ArcBaseRelTypeEnum.PZ_DY.getName(), new HashMap<>());
                if (voucherBillMap != null) {
                    // 不删除的单据
                    Set<Long> noDelBills = billSet.stream().filter(item -> {
                        Long voucherId = voucherBillMap.get(item);
                        return voucherBillMap.get(item) != null && !voucherIdList.contains(voucherId);
                    }).collect(Collectors.toSet());

                    delRelBillSet.removeAll(noDelBills);
                    delDecBillSet.removeAll(noDelBills);
                }
                Map<Long, Long> voucherBankMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.PZ_HD.getName());
                // Candidate banks are the direct ones and the bill-attached ones; the PZ_HD check
                // below tests only the direct ones in bankSet.
                delDecBankSet.addAll(bankSet);
                delDecBankSet.addAll(relBillBankSet);
                if (voucherBankMap != null) {
                    Set<Long> noDelBanks = bankSet.stream().filter(item -> {
                        Long voucherId = voucherBankMap.get(item);
                        return voucherBankMap.get(item) != null && !voucherIdList.contains(voucherId);
                    }).collect(Collectors.toSet());

                    delDecBankSet.removeAll(noDelBanks);
                }

                // A remaining bank stays when DY_HD ties it to a bill whose voucher is not being
                // destroyed; a bill missing from voucherBillMap yields 0, which counts as not
                // destroyed. Example: bank 31 maps to bill 12 and bill 12 is absent from PZ_DY, so
                // 0 is looked up, is not in the list, and 31 is kept.
                Map<Long, Long> billBankMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.DY_HD.getName());
                if (billBankMap != null && voucherBillMap != null) {
                    Set<Long> noDelBanks = delDecBankSet.stream().filter(item -> {
                        Long billId = billBankMap.get(item);
                        return billId != null && (!voucherIdList.contains(voucherBillMap.getOrDefault(billId, 0L)));

                    }).collect(Collectors.toSet());

                    delDecBankSet.removeAll(noDelBanks);
                }

                // Invoices follow the same rules as banks: direct and bill-attached invoices are
                // candidates, then PZ_FP and DY_FP remove those still owned by a voucher that
                // stays.
                Map<Long, Long> voucherInvoiceMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.PZ_FP.getName());
                delDecInvoiceSet.addAll(invoiceSet);
                delDecInvoiceSet.addAll(relBillInvoiceSet);
                if (voucherInvoiceMap != null) {
                    Set<Long> noDelInvoices = invoiceSet.stream().filter(item -> {
                        // 发票绑定的凭证不在本次销毁的凭证中 说明这个发票还被其他凭证绑定 不能删除
                        Long voucherId = voucherInvoiceMap.get(item);
                        return voucherInvoiceMap.get(item) != null && !voucherIdList.contains(voucherId);
                    }).collect(Collectors.toSet());

                    delDecInvoiceSet.removeAll(noDelInvoices);
                }

                Map<Long, Long> billInvoiceMap = archiveRelVoucherMaps.get(ArcBaseRelTypeEnum.DY_FP.getName());
                if (billInvoiceMap != null && voucherBillMap != null) {
                    Set<Long> noDelInvoices = delDecInvoiceSet.stream().filter(item -> {
                        // 发票绑定单据的凭证不在本次销毁的凭证中 说明这个发票还被其他凭证绑定 不能删除
                        Long billId = billInvoiceMap.get(item);
                        return billId != null && (!voucherIdList.contains(voucherBillMap.getOrDefault(billId, 0L)));
                    }).collect(Collectors.toSet());

                    delDecInvoiceSet.removeAll(noDelInvoices);
                }

                // The filtered sets and the voucher ids are handed on, so the voucher records
                // themselves are deleted and passed to delSerial under PZ.
                busDelMap.put("FP", delDecInvoiceSet);
                busDelMap.put("HD", delDecBankSet);
                busDelMap.put("DY", delDecBillSet);
                busDelMap.put("PZ", new HashSet<>(voucherIdList));
                // 删除关系
                DeleteServiceHelper.delete("eafc_bill_invoice",
                        new QFilter("eafc_billid", "in", delRelBillSet).toArray());
                DeleteServiceHelper.delete("eafc_bill_bank_receipt",
                        new QFilter("eafc_billid", "in", delRelBillSet).toArray());


                // Voucher-level relation rows are removed for every destroyed voucher, whether or
                // not the linked records are kept.
                DeleteServiceHelper.delete("eafc_voucher_bill",
                        new QFilter("eafc_voucherid", "in", voucherIdList).toArray());
                DeleteServiceHelper.delete("eafc_voucher_bank_receipt",
                        new QFilter("eafc_voucherid", "in", voucherIdList).toArray());
                DeleteServiceHelper.delete("eafc_voucher_invoice",
                        new QFilter("eafc_voucherid", "in", voucherIdList).toArray());
            }

        }

        if (!delOtherBills.isEmpty()) {
            // Groups the files by business number and adds their ids to that number's set,
            // creating the set when absent; for PZ this merges into the voucher id set built
            // above.
            delOtherBills.stream().collect(Collectors.groupingBy(item -> item.getString("eafc_business.number"))).forEach((k, v) -> {
                Set<Long> busDelSet = busDelMap.computeIfAbsent(k, tk -> new HashSet<>());
                if (v != null && !v.isEmpty()) {
                    busDelSet.addAll(v.stream().map(item -> item.getLong("id")).collect(Collectors.toSet()));
                }
            });

        }
        // Runs even when no voucher was found, so non-voucher files are still deleted.
        deleteWithFile(busDelMap);

    }

    /**
     * For each business number, deletes that number's id set together with the stored files: FP
     * goes to deleteInvoice, and any other number resolves its entity through
     * EafcCollectConstant.getEntityMap(). Serials for all numbers are removed after the loop.
     */
    private void deleteWithFile(Map<String, Set<Long>> busDelMap) {
        for (Map.Entry<String, Set<Long>> entry : busDelMap.entrySet()) {
            String businessNum = entry.getKey();
            Set<Long> busDelSet = entry.getValue();
            String entityId = EafcCollectConstant.getEntityMap().get(businessNum);
            QFilter[] filterBusDels = new QFilter("id", "in", busDelSet).toArray();
            if ("FP".equals(businessNum)) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load("eafc_invoice",
                        "id,invoice_code,invoice_type,eafc_file_code,download_url,open_xbrl,receive_xbrl,snapshot_url,serial_no", filterBusDels);
                this.deleteInvoice(invoices);
            } else {
                // Bills and their file entries are loaded before deletion so their urls are still
                // available once the rows are gone.
                DynamicObject[] bills = BusinessDataServiceHelper.load(entityId,
                        "id,eafc_file_code,eafc_file_sign,eafc_entryfile.id,eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_filename", filterBusDels);
                // The same id filter is applied to eafc_base_bill and to the business entity.
                DeleteServiceHelper.delete("eafc_base_bill", filterBusDels);
                DeleteServiceHelper.delete(entityId, filterBusDels);
                // Files are handled after the rows are deleted, so deleteBill's existence check
                // finds only other records that still point at the same url.
                deleteBill(bills);

            }

        }
        deleteSerial(busDelMap);
    }

    private void deleteSerial(Map<String, Set<Long>> busDelMap) {
        SerialHelper serialHelper = new SerialHelper(null);
        if (!busDelMap.isEmpty()) {
            busDelMap.forEach((k, v) -> {
                // Calls delSerial once per business number, but only when the key is non-blank and
                // the set is non-empty, such as an invoice set that the keep rules did not empty.
                if (StringUtil.isNotBlank(k) && !v.isEmpty()) {
                    serialHelper.delSerial(k, new ArrayList<>(v));
                }
            });
        }

    }

    /**
     * 删除文件
     *
     * @param billObjs 文件列表
     */
    private void deleteBill(DynamicObject[] billObjs) {

        for (DynamicObject billObj : billObjs) {
            DynamicObjectCollection collection = billObj.getDynamicObjectCollection("eafc_entryfile");
            for (DynamicObject fileObj : collection) {
                // A stored file is deleted only when no row of the same entity still has this url
                // in eafc_entryfile. The bills were deleted just before, so a hit means another
                // record shares the file.
                if (!ORM.create().exists(billObj.getDataEntityType().getName(),
                        new QFilter[]{
                                new QFilter("eafc_entryfile.eafc_fileurl", "=", fileObj.get("eafc_fileurl"))
                        })) {

                    // A missing file, or a real path that fails EafcUtil.isArchiveDir, is thrown
                    // as an exception and caught below, so each file is tried on its own and
                    // failures are only logged.
                    try {
                        if (!FILE_SERVICE.exists(fileObj.getString("eafc_fileurl"))) {
                            throw new Exception(ResManager.loadKDString("文件不存在,url:", "DestructionOpPlugin_0", "eafc-fm", new Object[0]) + FileUtils.getRealPath(fileObj.getString("eafc_fileurl")));
                        }
                        if (!EafcUtil.isArchiveDir(FileUtils.getRealPath(fileObj.getString("eafc_fileurl")))) {
                            throw new Exception(ResManager.loadKDString("文件路径不包含eafc,url:", "DestructionOpPlugin_1", "eafc-fm", new Object[0]) + FileUtils.getRealPath(fileObj.getString("eafc_fileurl")));
                        }
                        FILE_SERVICE.delete(fileObj.getString("eafc_fileurl"));
                        LOGGER.info("删除文件成功,文件名:{},文件题名:{},文件编码:{}",
                                fileObj.getString("eafc_filename"),
                                billObj.getString("eafc_file_sign"),
                                billObj.getString("eafc_file_code"));
                    } catch (Exception e) {
                        // Failures are logged at info level together with the exception, and the
                        // loop continues with the next file.
                        LOGGER.info("删除文件失败,文件名:{},文件题名:{},文件编码:{}",
                                fileObj.getString("eafc_filename"),
                                billObj.getString("eafc_file_sign"),
                                billObj.getString("eafc_file_code"), e);
                    }
                }
            }
        }
    }

    /**
     * 销毁数据
     *
     * @param billObjs 数据
     */
    private void deleteInvoice(DynamicObject[] billObjs) {
        // The invoice codes feed only the start log line.
        List<String> invoiceCode = Arrays.stream(billObjs).map(item -> item.getString("invoice_code"))
                .collect(Collectors.toList());
        LOGGER.info("开始删除发票,invoiceNo:{}", invoiceCode);
        //	取出所有的serialNo,分类
        Map<String, List<String>> delInvoiceMap = new HashMap<>();
        List<Long> delInvoiceIds = new ArrayList<>();
        // Invoices with a blank type number are skipped entirely: no files, no business row and no
        // invoice row are deleted for them.
        for (DynamicObject billObj : billObjs) {
            String invoiceType = billObj.getString("invoice_type.number");
            if (StringUtil.isNotBlank(invoiceType)) {
                // The type number selects an InputInvoiceTypeEnum, whose entity class gives the
                // business entity name, and serial numbers are grouped under that name. Example:
                // two invoices whose types map to the same entity produce one list holding both
                // serial numbers and one delete call.
                InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum
                        .getByType(invoiceType);
                String entityName = ConvertFieldUtil.getDataEntity(inputInvoiceTypeEnum.getEntityClazz());
                List<String> delBizInvoice = delInvoiceMap.computeIfAbsent(entityName, k -> new ArrayList<>());
                delBizInvoice.add(billObj.getString("serial_no"));

                //	删除发票文件
                deleteInvoiceFile(billObj);
                // Ids are collected only for typed invoices, after their files were attempted; a
                // failed file deletion does not stop the row from being deleted.
                delInvoiceIds.add(billObj.getLong("id"));
            }
        }
        //	删除业务表
        for (Map.Entry<String, List<String>> entry : delInvoiceMap.entrySet()) {
            String invoiceForm = entry.getKey();
            List<String> serialNos = entry.getValue();
            // Business rows are matched by serial_no, not by id.
            QFilter qFilter = new QFilter("serial_no", "in", serialNos);
            DeleteServiceHelper.delete(invoiceForm, qFilter.toArray());
        }
        //	删除发票
        DeleteServiceHelper.delete(EafcInvoiceConstant.DT, delInvoiceIds.toArray());
    }

    /**
     * 删除发票文件
     *
     * @param invoice 发票
     */
    private void deleteInvoiceFile(DynamicObject invoice) {
        // Each of the four url fields is handled on its own: blank ones are skipped, and all of
        // them log the invoice's file code.
        if (StringUtil.isNotBlank(invoice.getString("download_url"))) {
            this.deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("download_url"));
        }
        if (StringUtil.isNotBlank(invoice.getString("snapshot_url"))) {
            this.deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("snapshot_url"));
        }
        if (StringUtil.isNotBlank(invoice.getString("open_xbrl"))) {
            this.deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("open_xbrl"));
        }
        if (StringUtil.isNotBlank(invoice.getString("receive_xbrl"))) {
            this.deleteInvoiceFile(invoice.getString("eafc_file_code"), invoice.getString("receive_xbrl"));
        }
    }

    /**
     * 删除发票文件
     *
     * @param fileCode 文件编码
     * @param url      url地址
     */
    private void deleteInvoiceFile(String fileCode, String url) {
        // Uses the same checks as deleteBill: the url must exist and its real path must pass
        // EafcUtil.isArchiveDir. Failures are caught and logged at info level, and the caller goes
        // on.
        try {
            if (!FILE_SERVICE.exists(url)) {
                throw new Exception(ResManager.loadKDString("发票文件不存在,fileCode:", "DestructionOpPlugin_2", "eafc-fm", new Object[0]) + fileCode + ",url:" + FileUtils.getRealPath(url));
            }
            if (!EafcUtil.isArchiveDir(FileUtils.getRealPath(url))) {
                throw new Exception(ResManager.loadKDString("文件路径不包含eafc,url:", "DestructionOpPlugin_1", "eafc-fm", new Object[0]) + FileUtils.getRealPath(url));
            }
            FILE_SERVICE.delete(url);
            LOGGER.info("删除发票文件成功,fileCode:{},url:{}", fileCode, FileUtils.getRealPath(url));
        } catch (Exception e) {
            LOGGER.info("删除发票文件失败,fileCode:{},url:{}", fileCode, FileUtils.getRealPath(url), e);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        if ("audit".equals(optKey)) {
            // Detail lists are built asynchronously on a pool thread that carries the request
            // context, outside the operation transaction.
            ThreadPools.executeOnceIncludeRequestContext("DestructionOpPlugin", () -> createDetailedList(dataEntities));
        }

        // Runs for every operation key; keys without a matching case do nothing.
        this.handleIntentAfterOperation(optKey, dataEntities);
    }

    private void createDetailedList(DynamicObject[] dataEntities) {
        // Null or empty input creates no detail list.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject destruction : dataEntities) {
            detailListSaveHelper.createDestructionDetailList(destruction);
        }
    }

    /**
     * 销毁审批通过后，更新档案管理状态为"已销毁"
     */
    private void updateMgmtStatusForDestruction(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            String dimension = destruction.getString("eafc_dimension");
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");
            for (DynamicObject entry : entryentity) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                // The volume dimension (VAR_1) maps to archive type VOLUME and anything else to
                // FILE; every intent helper below uses the same rule.
                String archiveType = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                if (archiveId != null) {
                    ArchiveMgmtStatusServiceHelper.updateStatus(archiveId, archiveType,
                            EafcArchiveMgmtStatusConstant.MgmtStatus.DESTROYED.getValue());
                }
            }
        }
    }

    /**
     * save registers intents. submit registers, then upgrades them to approving. The approval keys
     * unregister intents and mark the archives destroyed; for audit and audit1 this is done in the
     * transaction, before the files leave their volumes. unsubmit downgrades by bill. unaudit
     * unregisters per entry. delete unregisters everything for the bill id.
     */
    private void handleIntentAfterOperation(String optKey, DynamicObject[] destructions) {
        // audit and audit1 reach the default branch, so their approval handling runs only once,
        // inside the transaction.
        switch (optKey) {
            case "save":
                registerDestructionIntents(destructions);
                break;
            case "submit":
                // Submit registers first, then upgrades the same archive, type and bill keys to
                // approving.
                registerDestructionIntents(destructions);
                upgradeDestructionIntents(destructions);
                break;
            case "agree":
            case "approval":
                handleDestructionApprovalIntents(destructions);
                break;
            case "unsubmit":
                downgradeDestructionIntents(destructions);
                break;
            case "unaudit":
                unregisterDestructionIntents(destructions);
                break;
            case "delete":
                for (DynamicObject bill : destructions) {
                    IntentServiceHelper.unregisterIntentsByBill(bill.getLong("id"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存/提交动作：按维度注册意图
     */
    private void registerDestructionIntents(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            Long billId = destruction.getLong("id");
            String billNo = destruction.getString("billno");
            String dimension = destruction.getString("eafc_dimension");
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");

            // A bill without entries registers nothing.
            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }

            for (DynamicObject entry : entryentity) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                if (archiveId == null) {
                    continue;
                }
                // Each entry registers a MGMT intent tied to the bill id, the DESTRUCTION bill
                // type and the bill number.
                IntentServiceHelper.registerIntent(archiveId, archiveType,
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                        billId,
                        EafcArchiveIntentConstant.ApplyBillType.DESTRUCTION.getValue(),
                        billNo);

                // 按维度=卷 时, 同步处理卷内登记文件的意图
                if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                    // For a volume, every file currently linked to it gets its own FILE intent
                    // under the same bill.
                    syncFilesInVolume_RegisterIntent(archiveId, billId, billNo);
                }
            }
        }
    }

    /**
     * 提交动作：升级意图为"审批中"
     */
    private void upgradeDestructionIntents(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            Long billId = destruction.getLong("id");
            String dimension = destruction.getString("eafc_dimension");
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");

            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }

            for (DynamicObject entry : entryentity) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                if (archiveId == null) {
                    continue;
                }
                // Upgrades the intent keyed by archive id, archive type and this bill id.
                IntentServiceHelper.upgradeIntentToApproving(archiveId, archiveType, billId);

                // 按卷销毁时, 同步处理卷内登记文件的意图
                if (EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue().equals(archiveType)) {
                    syncFilesInVolume_UpgradeIntent(archiveId, billId);
                }
            }
        }
    }

    /**
     * 审批通过动作(含 audit/audit1/agree/approval):
     * <ul>
     *   <li>卷/文件维度: 注销意图 + 转"已销毁"</li>
     *   <li>文件维度下, 重新计算文件所属卷的管理状态</li>
     * </ul>
     */
    private void handleDestructionApprovalIntents(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            Long billId = destruction.getLong("id");
            String dimension = destruction.getString("eafc_dimension");
            // Computed once per bill, since all entries of a bill share its dimension.
            boolean isVolumeDimension = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension);
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");

            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }

            // 文件维度下, 收集需要重算状态的所属卷
            Set<Long> volumeIdsToRecalc = new HashSet<>();

            for (DynamicObject entry : entryentity) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = isVolumeDimension
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                // Only positive archive ids are processed; each one has its intent removed and its
                // status set to DESTROYED.
                if (archiveId != null && archiveId > 0) {
                    IntentServiceHelper.unregisterIntent(archiveId, archiveType, billId);
                    // 明确传入已销毁
                    ArchiveMgmtStatusServiceHelper.updateStatus(archiveId, archiveType,
                            EafcArchiveMgmtStatusConstant.MgmtStatus.DESTROYED.getValue());

                    if (isVolumeDimension) {
                        // 卷维度: 同步处理卷内登记文件
                        syncFilesInVolume_UnregisterIntent(archiveId, billId);
                        // The volume's files are found through eafc_volume_relationid, so this
                        // must run before audit() clears that link.
                        syncFilesInVolume_UpdateStatus(archiveId,
                                EafcArchiveMgmtStatusConstant.MgmtStatus.DESTROYED.getValue());
                    } else {
                        // 文件维度: 收集文件所属卷ID, 稍后统一重算卷状态
                        Long volumeId = getVolumeIdByFileId(archiveId);
                        if (volumeId != null) {
                            volumeIdsToRecalc.add(volumeId);
                        }
                    }
                }
            }

            // 文件维度下, 重新计算所属卷的管理状态
            if (!volumeIdsToRecalc.isEmpty()) {
                // One batch recalculation per bill runs after all of its files were marked
                // destroyed.
                ArchiveMgmtStatusServiceHelper.batchRecalcVolumeStatus(volumeIdsToRecalc);
            }
        }
    }

    /**
     * 反审核动作：撤销意图
     */
    private void unregisterDestructionIntents(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            Long billId = destruction.getLong("id");
            String dimension = destruction.getString("eafc_dimension");
            DynamicObjectCollection entryentity = destruction.getDynamicObjectCollection("eafc_entryentity");

            if (entryentity == null || entryentity.isEmpty()) {
                continue;
            }

            for (DynamicObject entry : entryentity) {
                Long archiveId = entry.getLong("eafc_relation_fid");
                String archiveType = EafcDestructionInfoConstant.Dimension.VAR_1.getValue().equals(dimension)
                        ? EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue()
                        : EafcArchiveIntentConstant.ArchiveType.FILE.getValue();
                if (archiveId == null) {
                    continue;
                }
                // Only the entry's own archive is unregistered; the files inside a volume are not
                // visited here.
                IntentServiceHelper.unregisterIntent(archiveId, archiveType, billId);
            }
        }
    }

    /**
     * 撤销提交动作：将该单据下的意图降级为待处理
     */
    private void downgradeDestructionIntents(DynamicObject[] destructions) {
        for (DynamicObject destruction : destructions) {
            Long billId = destruction.getLong("id");
            // One call per bill covers all of its intents, whatever its dimension or entries.
            IntentServiceHelper.downgradeIntentToPending(billId);
        }
    }

    /**
     * 根据档案ID获取所属卷的ID
     *
     * @param fileId 档案（文件）ID
     * @return 卷ID，如果档案不属于任何卷则返回null
     */
    private Long getVolumeIdByFileId(Long fileId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eafc_base_bill",
                "eafc_volume_relationid",
                new QFilter[]{new QFilter("id", "=", fileId)});
        if (bill == null) {
            return null;
        }
        // A missing bill or a null link returns null.
        Object volumeId = bill.get("eafc_volume_relationid");
        if (volumeId == null) {
            return null;
        }
        // The value is parsed from its string form, and 0 or a negative value means no volume.
        // Example: 7 returns 7 and 0 returns null.
        long id = Long.parseLong(volumeId.toString());
        return id > 0 ? id : null;
    }

    /**
     * 销毁审批通过后，同步将卷内所有登记文件的档案管理状态更新为新状态
     */
    private void syncFilesInVolume_UpdateStatus(Long volumeId, String newStatus) {
        // Primary keys of all base bills linked to the volume, with no ordering and a limit of -1.
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        if (fileIdObjs == null || fileIdObjs.isEmpty()) {
            return;
        }
        // Unlike the three intent sync helpers, this loop has no try/catch, so a failure
        // propagates to the caller.
        for (Object pkObj : fileIdObjs) {
            ArchiveMgmtStatusServiceHelper.updateStatus(Long.valueOf(pkObj.toString()),
                    EafcArchiveIntentConstant.ArchiveType.FILE.getValue(), newStatus);
        }
    }

    /**
     * 按卷销毁的情况，为卷内所有登记的文件（档）注册意图
     */
    private void syncFilesInVolume_RegisterIntent(Long volumeId, Long billId, String billNo) {
        // Errors are caught and logged as warnings, so a failure on one volume's files does not
        // stop the remaining entries from registering.
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }

            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.registerIntent(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        EafcArchiveIntentConstant.OpType.MGMT.getValue(),
                        billId,
                        EafcArchiveIntentConstant.ApplyBillType.DESTRUCTION.getValue(),
                        billNo
                );
            }
        } catch (Exception e) {
            LOGGER.warn("PRJ-00728741: 按卷销毁卷内文件意图注册异常, volumeId=" + volumeId, e);
        }
    }

    /**
     * 销毁提交时，按卷销毁的情况，同步处理卷内所有登记文件的意图
     */
    private void syncFilesInVolume_UpgradeIntent(Long volumeId, Long billId) {
        // Uses the same lookup and error handling as registration; only files still linked to the
        // volume are upgraded.
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }

            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.upgradeIntentToApproving(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId
                );
            }
        } catch (Exception e) {
            LOGGER.warn("PRJ-00728741: 按卷销毁卷内文件意图升级异常, volumeId=" + volumeId, e);
        }
    }

    /**
     * 销毁审批通过后，按卷销毁的情况，同步注销卷内文件的意图
     */
    private void syncFilesInVolume_UnregisterIntent(Long volumeId, Long billId) {
        // Uses the same lookup and error handling; it must run while the files still point at the
        // volume, which handleDestructionApprovalIntents ensures by running before audit().
        try {
            List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys("eafc_base_bill",
                    new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                    null, -1);
            if (fileIdObjs == null || fileIdObjs.isEmpty()) {
                return;
            }

            for (Object pkObj : fileIdObjs) {
                IntentServiceHelper.unregisterIntent(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue(),
                        billId
                );
            }
        } catch (Exception e) {
            LOGGER.warn("PRJ-00728741: 按卷销毁卷内文件意图注销异常, volumeId=" + volumeId, e);
        }
    }
}
