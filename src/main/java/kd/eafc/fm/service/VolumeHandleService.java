/*
 * Builds archive delivery packages: it collects the files attached to vouchers, bills, invoices
 * and receipts from platform data, copies them to local folders, renders FreeMarker templates into
 * per-item and per-volume metadata files, and zips the tree into a .zip or .asip archive. The
 * getFileInfoList overloads and their private helpers query relation tables and file collections,
 * then tag and order FileInfoEntity lists on the catalogue entities. The createBillFile methods
 * copy those files and write per-item metadata. The zip, catalogue, notice and register methods
 * write volume-level files and need the item metadata to be filled in first.
 */
package kd.eafc.fm.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.ZipUtils;
import kd.eafc.common.util.file.SM3Util;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.DeliverBehaviorEntity;
import kd.eafc.fm.model.DeliverBehaviorUserEntity;
import kd.eafc.fm.model.FileInfoEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class VolumeHandleService {
    /**
     * Shared by every instance; used for progress, skipped-file and failure messages.
     */
    private static Log logger = LogFactory.getLog(VolumeHandleService.class);
    /**
     * Name of the subfolder under the base path where every generated zip or asip archive is
     * placed.
     */
    private static final String TEMP_ZIP_PATH = "TEMP_ZIP";
    /**
     * Attachment file service from which createFile(String, File) streams file content by its
     * stored URL.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Distributed cache in the "eafc" region that holds the per-day counter used to number archive
     * file names.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * 生成单据文件
     * @param baseBillEntityList 单据信息
     * @param volumePath 案卷路径
     * @param archivePath 归档路径
     * @param taskId 任务ID
     */
    public void createBillFile(List<BaseBillCatalogueEntity> baseBillEntityList, String volumePath, String archivePath, Long taskId) throws Exception {
        // The directory path for each item is the volume path plus the bill id plus a separator,
        // so each item's files get their own folder next to its .eep file.
        for (BaseBillCatalogueEntity baseBillEntity : baseBillEntityList) {
            String filePath = volumePath + baseBillEntity.getBillId() + File.separator;
            File fileDir = FileUtils.createNewFile(filePath);
            FileUtils.createDir(fileDir);

            // The file list comes from getFileInfoList(Long). PZ items therefore bring in the
            // files of their related bills, invoices and receipts, and other items bring only
            // their own entry files.
            List<FileInfoEntity> fileInfoEntityList = getFileInfoList(Long.valueOf(baseBillEntity.getBillId()));
            // Records the names already exported, in insertion order, so the joined fileNames
            // string keeps the export order. The first file with a given name wins.
            Set<String> fileNameSet = new LinkedHashSet<>();
            List<FileInfoEntity> fileList = new ArrayList<>();
            int i;
            // When the item has no files, no .eep file is rendered and the entity keeps its old
            // file list, but the empty folder made above remains.
            if (CollectionUtils.isNotEmpty(fileInfoEntityList)) {
                i = 0;
                for (FileInfoEntity file : fileInfoEntityList) {
                    // Files with the same name would overwrite each other in the folder. For
                    // example, a.pdf, b.pdf, a.pdf exports only the first two.
                    if (fileNameSet.contains(file.getFileName())){
                        logger.info("文件已存在，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                        continue;
                    }
                    String exportFilePath = filePath + file.getFileName();
                    File exportFile = FileUtils.createNewFile(exportFilePath);
                    String fileUrl = file.getFileUrl();
                    // Any exception while streaming from the file service propagates out of the
                    // whole method, so the remaining items are not processed.
                    createFile(fileUrl, exportFile);
                    // A name is added to the set only after a successful copy, so a later entry
                    // with the same name can still be tried if this one produced no file.
                    if (!exportFile.exists()) {
                        logger.error("文件不存在，fileUrl={}", fileUrl);
                        continue;
                    }
                    logger.info("获取条目文件成功，地址={}", exportFile.getPath());
                    file.setFilePath(exportFilePath);
                    file.setFileSize(exportFile.length());
                    // The stored address is relative to the archive root and uses Unix separators,
                    // computed by DeliverUtil from the two absolute paths.
                    file.setFileAddress(DeliverUtil.getUnixRelativePath(exportFilePath, archivePath));
                    file.setFileMd5(DeliverUtil.getMd5ByFile(exportFile));
                    // Sequence numbers count only the files kept. For example, three entries with
                    // one duplicate skipped give numbers 1 and 2.
                    i ++;
                    file.setFileSeqNo(i + "");
                    fileList.add(file);
                    fileNameSet.add(file.getFileName());
                }

                logger.info("条目下文件列表信息={}", JSONObject.toJSONString(fileList));
                baseBillEntity.setFileInfoList(fileList);
                // The combine type depends on how many files were kept, not how many were listed.
                baseBillEntity.setCombineType(getBillCombineType(fileList));
                // Joined with a pipe, for example a.pdf|b.pdf, for the template to print.
                baseBillEntity.setFileNames(String.join("|", fileNameSet));
                String billPath = volumePath + baseBillEntity.getBillId() + ".eep";
                File billFile = FileUtils.createNewFile(billPath);
                // The .eep file sits beside the item folder in the volume path, and its relative
                // address is stored before rendering so the template can include it.
                baseBillEntity.setBillRelativeAddress(DeliverUtil.getUnixRelativePath(billPath, archivePath));
                baseBillEntity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                logger.info("条目eep开始生成，条目id={}， path={}", taskId, billPath);

                JSONObject paramJson = new JSONObject();
                // The bill.ftl template reads everything from the single "data" key holding the
                // catalogue entity.
                paramJson.put("data", baseBillEntity);
                createFileByTemplate(billFile, paramJson, "bill.ftl");
                if (!billFile.exists()) {
                    throw new KDBizException(
                            ResManager.loadKDString("条目","VolumeHandleService_0",
                                    "eafc-fm",new Object[0]) + baseBillEntity.getBillId()
                            + ResManager.loadKDString("eep文件生成失败","VolumeHandleService_1",
                            "eafc-fm",new Object[0]));
                }
                // The signature result is written into the rendered file only after the existence
                // check, so a missing file stops the run before signing.
                DeliverUtil.updateSignResult(billFile);
                logger.info("任务id：{}, 条目处理成功，条目id={}", taskId, baseBillEntity.getBillId());
            }
        }
    }

    /**
     * Dispatches on the generation mode. "0" goes to unGenMetaByPiece, "2" to genMetaByPiece, and
     * any other value to unGenMeta. Each branch then dispatches again on the business number and
     * fills the item's file lists in place.
     */
    public void getFileInfoList(BaseBillCatalogueEntity itemEntity, String genByPiece, String businessNumber) {
        Long billId = Long.parseLong(itemEntity.getBillId());
        if (genByPiece.equals("0")) {
            // 不逐条生成业务元数据
            unGenMetaByPiece(itemEntity, businessNumber, billId);
        } else if (genByPiece.equals("2")) {
            // 逐条生成业务元数据
            genMetaByPiece(itemEntity, businessNumber, billId);
        } else {
            // 不生成业务元数据
            unGenMeta(itemEntity, businessNumber, billId);
        }
    }

    /**
     * Same gathering as unGenMetaByPiece for PZ and DY, but it also records the ids of the related
     * records in relationsMap for the templates. For FP and HD it attaches the item's own files
     * plus its xbrl records.
     */
    private void genMetaByPiece(BaseBillCatalogueEntity itemEntity, String businessNumber, Long billId) {
        if (businessNumber.equals("PZ")) {
            // 凭证【DY-FP-HD，不区分影像或附件】
            List<FileInfoEntity> resultList = getVoucherRelFileList(billId, itemEntity);
            itemEntity.setFileInfoList(resultList);

            List<FileInfoEntity> relFileList = new LinkedList<>();
            // The three calls run in this order, so relFileList holds bill files first, then
            // invoice files, then receipt files.
            DynamicObject[] voucherBillRel = getVoucherBillRel(billId, relFileList);
            DynamicObject[] voucherInvoiceRel = getVoucherInvoiceRel(billId, relFileList);
            DynamicObject[] voucherBankRel = getVoucherBankRel(billId, relFileList);
            itemEntity.setRelFileInfoList(relFileList);

            // Collecting into sets removes repeated relation rows. A voucher linked twice to the
            // same bill contributes one id.
            Set<Long> billIds = Arrays.stream(voucherBillRel)
                    .map(item -> item.getLong("eafc_billid"))
                    .collect(Collectors.toSet());
            Set<Long> invoiceIds = Arrays.stream(voucherInvoiceRel)
                    .map(item -> item.getLong("eafc_invoiceid"))
                    .collect(Collectors.toSet());
            Set<Long> bankReceiptIds = Arrays.stream(voucherBankRel)
                    .map(item -> item.getLong("eafc_bankreceiptid"))
                    .collect(Collectors.toSet());

            // The keys DY, FP and HD match the business numbers that the related records carry
            // elsewhere in this class.
            Map<String, Set<Long>> relMap = new HashMap<>(3);
            relMap.put("DY", billIds);
            relMap.put("FP", invoiceIds);
            relMap.put("HD", bankReceiptIds);
            itemEntity.setRelationsMap(relMap);
        } else if (businessNumber.equals("DY")) {
            // 单据【FP-HD】
            List<FileInfoEntity> resultList = getBillRelFileList(billId, itemEntity);
            itemEntity.setFileInfoList(resultList);

            List<FileInfoEntity> relFileList = new LinkedList<>();
            // relFileList receives invoice files, then receipt files, then upstream-bill files.
            // Only the first two arrays are kept for the relation map.
            DynamicObject[] invoiceFileList = getInvoiceFileList(billId, relFileList);
            DynamicObject[] bankFileList = getBankFileList(billId, relFileList);
            getBillFileList(billId, relFileList);
            itemEntity.setRelFileInfoList(relFileList);

            Set<Long> invoiceIds = Arrays.stream(invoiceFileList)
                    .map(item -> item.getLong("eafc_invoiceid"))
                    .collect(Collectors.toSet());
            Set<Long> bankReceiptIds = Arrays.stream(bankFileList)
                    .map(item -> item.getLong("eafc_bankreceiptid"))
                    .collect(Collectors.toSet());

            Map<String, Set<Long>> relMap = new HashMap<>(2);
            relMap.put("FP", invoiceIds);
            relMap.put("HD", bankReceiptIds);
            itemEntity.setRelationsMap(relMap);
        } else if (businessNumber.equals("FP")) {
            // 发票
            Set<Object> invoiceSet = new HashSet<>(1);
            invoiceSet.add(billId);
            List<FileInfoEntity> fileList = getFileInfoByInvoice(invoiceSet);
            List<FileInfoEntity> xbrlFileList = getXbrlFileInfo(invoiceSet);
            if (xbrlFileList != null) {
                mergeFileLists(fileList, xbrlFileList);
            }
            itemEntity.setFileInfoList(fileList);
        } else if (businessNumber.equals("HD")) {
            // 回单
            Set<Object> bankIdSet = new HashSet<>(1);
            bankIdSet.add(billId);
            // Receipt files are read from the receipt's own base-bill entry collection, and then
            // its xbrl records are appended.
            List<FileInfoEntity> fileList =  getFileInfoByBaseBill(bankIdSet);
            List<FileInfoEntity> xbrlFileList = getXbrlFileInfo(bankIdSet);
            if (xbrlFileList != null) {
                mergeFileLists(fileList, xbrlFileList);
            }
            itemEntity.setFileInfoList(fileList);
        }
    }

    /**
     * Attaches files without relation lists. PZ gets the voucher plus all related files as one
     * flat list, DY gets the bill's grouped files, and the remaining numbers take the entry files
     * directly.
     */
    private void unGenMeta(BaseBillCatalogueEntity itemEntity, String businessNumber, Long billId) {
        if (businessNumber.equals("PZ")) {
            List<FileInfoEntity> resultList = getVoucherFileList(billId);
            itemEntity.setFileInfoList(resultList);
        } else if (businessNumber.equals("FP")) {
            // 发票
            Set<Object> invoiceSet = new HashSet<>(2);
            invoiceSet.add(billId);
            List<FileInfoEntity> resultList = getFileInfoByInvoice(invoiceSet);
            List<FileInfoEntity> xbrlFileList = getXbrlFileInfo(invoiceSet);
            if (xbrlFileList != null) {
                mergeFileLists(resultList, xbrlFileList);
            }
            itemEntity.setFileInfoList(resultList);
        } else if (businessNumber.equals("DY")) {
            List<FileInfoEntity>  resultList = getBillRelFileList(billId, itemEntity);
            itemEntity.setFileInfoList(resultList);
        }  else {
            // 回单及其它单据信息
            List<FileInfoEntity> fileList = new ArrayList<>(10);
            // Entry rows with a null file id are dropped, and unlike getFileInfoByBaseBill no
            // related bill id is set on the entities here.
            DynamicObject billObject = BusinessDataServiceHelper.loadSingle(billId, "eafc_base_bill");
            DynamicObjectCollection fileCollection = billObject.getDynamicObjectCollection("eafc_entryfile");
            if (!CollectionUtils.isEmpty(fileCollection)) {
                for (DynamicObject fileObject : fileCollection) {
                    FileInfoEntity fileEntity = FileInfoEntity.toEntity(fileObject);
                    if (fileEntity.getFileId() != null) {
                        fileList.add(fileEntity);
                    }
                }
            }
            //查询影像文件簿元数据
            if (businessNumber.equals("HD")) {
                Set<Object> bankIdSet = new HashSet<>();
                bankIdSet.add(billId);
                List<FileInfoEntity> xbrlFileList = getXbrlFileInfo(bankIdSet);
                if (xbrlFileList != null) {
                    mergeFileLists(fileList, xbrlFileList);
                }
            }
            itemEntity.setFileInfoList(fileList);
        }
    }

    /**
     * Fills the item's own files and, for PZ and DY, a separate list of related files, but leaves
     * relationsMap untouched. The arrays returned by the relation loaders are ignored here.
     */
    private void unGenMetaByPiece(BaseBillCatalogueEntity itemEntity, String businessNumber, Long billId) {
        if (businessNumber.equals("PZ")) {
            // 凭证【DY-FP-HD，不区分影像或附件】
            List<FileInfoEntity> resultList = getVoucherRelFileList(billId, itemEntity);
            itemEntity.setFileInfoList(resultList);

            List<FileInfoEntity> relFileList = new LinkedList<>();
            getVoucherBillRel(billId, relFileList);
            getVoucherInvoiceRel(billId, relFileList);
            getVoucherBankRel(billId, relFileList);
            itemEntity.setRelFileInfoList(relFileList);
        } else if (businessNumber.equals("DY")) {
            // 不生成单据信息，只生成关联信息和影像和附件信息
            List<FileInfoEntity> resultList = getBillRelFileList(billId, itemEntity);
            itemEntity.setFileInfoList(resultList);

            List<FileInfoEntity> relFileList = new LinkedList<>();
            getInvoiceFileList(billId, relFileList);
            getBankFileList(billId, relFileList);
            getBillFileList(billId, relFileList);
            itemEntity.setRelFileInfoList(relFileList);
        } else if (businessNumber.equals("FP")) {
            // 发票
            Set<Object> invoiceSet = new HashSet<>(2);
            invoiceSet.add(billId);
            List<FileInfoEntity> resultList = getFileInfoByInvoice(invoiceSet);
            List<FileInfoEntity> xbrlFileList = getXbrlFileInfo(invoiceSet);
            if (xbrlFileList != null) {
                mergeFileLists(resultList, xbrlFileList);
            }
            itemEntity.setFileInfoList(resultList);
        } else if (businessNumber.equals("HD")) {
            // 回单
            List<FileInfoEntity> resultList = getBankRelFileList(billId);
            itemEntity.setFileInfoList(resultList);
        }
    }

    /**
     * Loads the receipt's entry files and appends the xbrl records that reference the same id. The
     * result is never null because both loaders return empty lists.
     */
    private List<FileInfoEntity> getBankRelFileList(Long billId) {
        // 1.获取回单影像和附件信息
        Set<Object> billSet = new LinkedHashSet<>();
        billSet.add(billId);
        List<FileInfoEntity> billFiles = getFileInfoByBaseBill(billSet);
        //查询影像文件簿元数据
        List<FileInfoEntity> xbrlFileList =getXbrlFileInfo(billSet);
        if (xbrlFileList != null) {
            mergeFileLists(billFiles, xbrlFileList);
        }
        return billFiles;
    }

    /**
     * Builds the bill's own file list in a fixed order: main files, attachments, cover images,
     * attachment images, then invoice images. Each group is tagged with a relation type and
     * description for the templates.
     */
    private List<FileInfoEntity> getBillRelFileList(Long billId,BaseBillCatalogueEntity itemEntity) {
        // 1.获取单据影像和附件信息
        List<FileInfoEntity> resultList = new LinkedList<>();
        Set<Object> billSet = new LinkedHashSet<>();
        billSet.add(billId);
        List<FileInfoEntity> billFiles = getFileInfoByBaseBill(billSet);
        Map<String, List<FileInfoEntity>> billFileGroups = fileGroupByType(billFiles);
        List<FileInfoEntity> billMainFiles = billFileGroups.get("mainFiles");
        // fileGroupByType already selects only type "1" into mainFiles, so this assignment keeps
        // their type. It runs before merging so every main file leaves with "1".
        billMainFiles.forEach(fileInfoEntity -> fileInfoEntity.setFileType("1"));
        List<FileInfoEntity> billAttachmentFiles = billFileGroups.get("attachments");
        billAttachmentFiles.forEach(file -> {
            file.setRelationType("文档-文件");
            file.setRelationDesc("单据-附件");
        });
        List<FileInfoEntity> billScanFiles = billFileGroups.get("scanFiles");
        // 区分单据的影像文件的类型
        Map<String, List<FileInfoEntity>> imageGroups = classifyBillImageFiles(billScanFiles);
        List<FileInfoEntity> coverImages = imageGroups.get("coverImages");
        List<FileInfoEntity> attachmentImgs = imageGroups.get("attachmentImages");
        List<FileInfoEntity> invoiceImages = imageGroups.get("invoiceImages");
        // Invoice images get their relation tags here because classifyBillImageFiles tags only
        // cover and attachment images.
        if (CollectionUtils.isNotEmpty(invoiceImages)) {
            invoiceImages.forEach(file -> {
                file.setRelationType("文档-文件");
                file.setRelationDesc("单据-发票");
            });
        }
        mergeFileLists(resultList, billMainFiles, billAttachmentFiles, coverImages, attachmentImgs, invoiceImages);
        return resultList;
    }

    /**
     * Looks up upstream bills through eafc_bill_relation rows keyed by this bill and appends their
     * files to relFileList. It returns the loaded rows, or the null or empty array unchanged when
     * there are none.
     */
    private DynamicObject[] getBillFileList(Long billId, List<FileInfoEntity> relFileList) {
        // 3.1.获取单据关联上游单据ID
        List<FileInfoEntity> billFiles = new ArrayList<>(10);
        QFilter qFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] billArray = BusinessDataServiceHelper.load("eafc_bill_relation", "eafc_upper_billid",
                new QFilter[]{qFilter});
        if (billArray == null || billArray.length == 0) {
            return billArray;
        }
        // 3.2.根据上游单据ID获取影像和附件
        Set<Object> billSet = Arrays.stream(billArray).map(billRelation -> billRelation.getLong("eafc_upper_billid")).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(billSet)) {
            billFiles = getFileInfoByBaseBill(billSet);
            billFiles.forEach(file -> {
                // Only main files (type "1") are linked file-to-file back to this bill through
                // relFileId. Other files are marked as document-to-file and keep no description.
                if (  file.getFileType() != null && file.getFileType().equals("1")) {
                    file.setRelFileId(String.valueOf(billId));
                    file.setRelationType("文件-文件");
                    file.setRelationDesc("单据-业务单据");
                } else {
                    file.setRelationType("文档-文件");
                }
            });
            mergeFileLists(relFileList, billFiles);
        }
        return billArray;
    }

    /**
     * Same shape as getBillFileList, but it reads receipt ids from eafc_bill_bank_receipt and
     * loads each receipt's entry files.
     */
    private DynamicObject[] getBankFileList(Long billId, List<FileInfoEntity> relFileList) {
        // 2.1.获取单据关联回单ID
        List<FileInfoEntity> bankFiles = new ArrayList<>(10);
        QFilter qFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] bankReceiptArray = BusinessDataServiceHelper.load("eafc_bill_bank_receipt",
                "eafc_bankreceiptid",
                new QFilter[]{qFilter});
        if (bankReceiptArray == null || bankReceiptArray.length == 0) {
            return bankReceiptArray;
        }
        // 2.2.根据回单ID获取回单影像和附件
        Set<Object> bankSet = Arrays.stream(bankReceiptArray)
                .map(bankReceipt -> bankReceipt.getLong("eafc_bankreceiptid"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(bankSet)) {
            bankFiles = getFileInfoByBaseBill(bankSet);
            bankFiles.forEach(file -> {
                if ( file.getFileType()!= null && file.getFileType().equals("1")) {
                    file.setRelFileId(String.valueOf(billId));
                    file.setRelationType("文件-文件");
                    file.setRelationDesc("单据-回单");
                } else {
                    file.setRelationType("文档-文件");
                }
            });
            mergeFileLists(relFileList, bankFiles);
        }
        return bankReceiptArray;
    }

    /**
     * Same shape as the other relation loaders, but invoice files come from getFileInfoByInvoice.
     * That method marks all of them type "1", so every invoice file takes the file-to-file branch.
     */
    private DynamicObject[] getInvoiceFileList(Long billId, List<FileInfoEntity> relFileList) {
        // 1.获取单据关联发票ID
        List<FileInfoEntity> invoiceFiles = new ArrayList<>(10);
        QFilter qFilter = new QFilter("eafc_billid", "=", billId);
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("eafc_bill_invoice", "eafc_invoiceid",
                new QFilter[]{qFilter});
        if (invoiceArray == null || invoiceArray.length == 0) {
            return invoiceArray;
        }
        // 2.根据发票ID获取发票影像和附件
        Set<Object> invoiceSet = Arrays.stream(invoiceArray)
                .map(invoice -> invoice.getLong("eafc_invoiceid"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(invoiceSet)) {
            invoiceFiles = getFileInfoByInvoice(invoiceSet);
            invoiceFiles.forEach(file -> {
                if (file.getFileType()!= null && file.getFileType().equals("1")) {
                    file.setRelFileId(String.valueOf(billId));
                    file.setRelationType("文件-文件");
                    file.setRelationDesc("单据-发票");
                } else {
                    file.setRelationType("文档-文件");
                }
            });
            mergeFileLists(relFileList, invoiceFiles);
        }
        return invoiceArray;
    }

    /**
     * 获取会计主档单据下影像和附件信息
     * @param billId 单据id
     * @return List<FileInfoEntity>
     */
    public List<FileInfoEntity> getFileInfoList(Long billId) {
        // The business type is read from the linked eafc_business record's number. For PZ the
        // voucher's related files are gathered instead of its own entry collection.
        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(billId, "eafc_base_bill");
        String businessType = billObject.getDynamicObject("eafc_business").getString("number");
        if (businessType.equals("PZ")) {
            return getVoucherFileList(billId);
        }
        DynamicObjectCollection fileCollection = billObject.getDynamicObjectCollection("eafc_entryfile");
        if (CollectionUtils.isEmpty(fileCollection)) {
            return new ArrayList<>();
        }
        List<FileInfoEntity> fileList = new ArrayList<>();
        for (DynamicObject fileObject : fileCollection) {
            // Entry rows whose converted entity has no file id are skipped. An empty or missing
            // collection returns a new empty list.
            FileInfoEntity fileEntity = FileInfoEntity.toEntity(fileObject);
            if (fileEntity.getFileId() != null) {
                fileList.add(fileEntity);
            }
        }
        return fileList;
    }


    /**
     * 查询会计主档凭证关联信息
     *
     * @param voucherIds 凭证id列表
     * @return ArchiveRelationFileDto
     */
    public ArchiveRelationFileDto getRelationFilesByVoucherIds(List<Long> voucherIds) {
        ArchiveRelationFileDto relationFileDto = new ArchiveRelationFileDto();
        // Gathers the voucher's related records through BusRelationHelper and sorts them by their
        // runtime DTO type into the bill, invoice and receipt id sets. Records of any other DTO
        // type are ignored.
        ArcCollectionDataDto dataDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false);
        List<ArcBaseDto> flagDtoList = dataDto.getFlagVoucherDtoList(false);
        flagDtoList.stream().forEach(item -> {
            if (item instanceof ArcBillDto ) {
                relationFileDto.getBillIds().add(item.getId());
            } else if (item instanceof ArcInvoiceDto) {
                relationFileDto.getInvoiceIds().add(item.getId());
            } else if (item instanceof ArcBankDto) {
                relationFileDto.getBankIds().add(item.getId());
            }
        });
        return relationFileDto;
    }
    /**
     * 获取会计主档凭证自身的主件、影像和附件信息
     * @param voucherId 凭证ID
     * @return List<FileInfoEntity>
     */
    public List<FileInfoEntity> getVoucherRelFileList(Long voucherId, BaseBillCatalogueEntity itemEntity) {
        // Produces the voucher's own files in order: main files, scan images, then attachments.
        // The voucher flag marks the main files so the final pass can assign type "1" to them and
        // "2" to everything else.
        List<FileInfoEntity> resultList = new LinkedList<>();
        Set<Object> voucherSet = new LinkedHashSet<>();
        voucherSet.add(voucherId);

        // 获取凭证主件影像和附件
        List<FileInfoEntity> voucherFiles = getFileInfoByBaseBill(voucherSet);
        Map<String, List<FileInfoEntity>> voucherFileGroups = fileGroupByType(voucherFiles);
        List<FileInfoEntity> voucherMainFiles = voucherFileGroups.get("mainFiles");
        // The flag must be set before merging because the type pass at the end checks
        // isVoucherFile rather than the current file type.
        voucherMainFiles.forEach(fileInfoEntity -> fileInfoEntity.setVoucherFile(true));
        mergeFileLists(resultList, voucherMainFiles);

        List<FileInfoEntity> voucherScanFiles= voucherFileGroups.get("scanFiles");
        voucherScanFiles.forEach(file -> {
            file.setRelationType("文档-文件");
            file.setRelationDesc("凭证-影像");
        });

        List<FileInfoEntity> voucherAttachmentFiles = voucherFileGroups.get("attachments");
        voucherAttachmentFiles.forEach(file -> {
            file.setRelationType("文档-文件");
            file.setRelationDesc("凭证-附件");
        });

        mergeFileLists(resultList, voucherScanFiles, voucherAttachmentFiles);

        // 凭证主件类型为1，其余为2
        resultList.forEach(fileInfoEntity -> {
            if (fileInfoEntity.isVoucherFile()) {
                fileInfoEntity.setFileType("1");
            } else {
                fileInfoEntity.setFileType("2");
            }
        });
        return resultList;
    }

    /**
     * Appends only the main files of the bills linked to the voucher in eafc_voucher_bill, each
     * pointing back to the voucher. Images and attachments of those bills are not added.
     */
    private DynamicObject[] getVoucherBillRel(Long voucherId, List<FileInfoEntity> relFileList) {
        List<FileInfoEntity> billFiles;
        // 1.获取凭证关联的单据影像和附件
        QFilter qFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] billArray = BusinessDataServiceHelper.load("eafc_voucher_bill",
                "eafc_billid", new QFilter[]{qFilter});
        if (billArray != null && billArray.length > 0) {
            Set<Object> billSet = Arrays.stream(billArray).map(bill -> bill.getLong("eafc_billid")).collect(Collectors.toSet());
            billFiles = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(billSet)) {
                billFiles = getFileInfoByBaseBill(billSet);
                Map<String, List<FileInfoEntity>> billFileGroups = fileGroupByType(billFiles);
                // billFiles is replaced by the main-file group, so the tagging and merge below
                // apply only to type "1" files.
                billFiles = billFileGroups.get("mainFiles");
                billFiles.forEach(file -> {
                    file.setRelFileId(String.valueOf(voucherId));
                    file.setRelationType("文件-文件");
                    file.setRelationDesc("凭证-单据");
                });
            }
            mergeFileLists(relFileList, billFiles);
        }
        return billArray;
    }

    /**
     * Appends every file of the invoices linked to the voucher. Unlike bills and receipts, no
     * main-file filter is applied, since getFileInfoByInvoice already marks them all as type "1".
     */
    private DynamicObject[] getVoucherInvoiceRel(Long voucherId,List<FileInfoEntity> relFileList) {
        List<FileInfoEntity> invoiceFiles;
        // 2.1.获取凭证关联发票的影像和附件
        QFilter  invoiceFilesFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("eafc_voucher_invoice",
                "eafc_invoiceid", new QFilter[]{invoiceFilesFilter});
        if(invoiceArray != null && invoiceArray.length > 0) {
            Set<Object> invoiceSet = Arrays.stream(invoiceArray).map(invoice -> invoice.getLong("eafc_invoiceid")).collect(Collectors.toSet());
            invoiceFiles = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(invoiceSet)) {
                invoiceFiles = getFileInfoByInvoice(invoiceSet);
                invoiceFiles.forEach(file -> {
                    file.setRelFileId(String.valueOf(voucherId));
                    file.setRelationType("文件-文件");
                    file.setRelationDesc("凭证-发票");
                });
            }
            mergeFileLists(relFileList, invoiceFiles);
        }
        return invoiceArray;
    }

    /**
     * Like getVoucherBillRel, but it reads eafc_voucher_bank_receipt and keeps only the receipts'
     * main files.
     */
    private DynamicObject[] getVoucherBankRel(Long voucherId ,List<FileInfoEntity> relFileList) {
        List<FileInfoEntity> bankFiles;
        // 3.1.获取凭证关联回单的影像和附件
        QFilter bankFilesFilter = new QFilter("eafc_voucherid", "=", voucherId);
        DynamicObject[] bankArray = BusinessDataServiceHelper.load("eafc_voucher_bank_receipt",
                "eafc_bankreceiptid",
                new QFilter[]{bankFilesFilter});
        if (bankArray != null && bankArray.length > 0) {
            Set<Object> bankSet = Arrays.stream(bankArray).map(bank -> bank.getLong("eafc_bankreceiptid")).collect(Collectors.toSet());
            bankFiles = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(bankSet)) {
                bankFiles = getFileInfoByBaseBill(bankSet);
                Map<String, List<FileInfoEntity>> bankFileGroups = fileGroupByType(bankFiles);
                bankFiles = bankFileGroups.get("mainFiles");
                bankFiles.forEach(file -> {
                    file.setRelFileId(String.valueOf(voucherId));
                    file.setRelationType("文件-文件");
                    file.setRelationDesc("凭证-回单");
                });
            }
            mergeFileLists(relFileList, bankFiles);
        }
        return bankArray;
    }

    /**
     * 获取会计主档凭证下关联的单据、发票、回单的信息
     * @param voucherId 凭证ID
     * @return List<FileInfoEntity>
     */
    public List<FileInfoEntity> getVoucherFileList(Long voucherId) {
        // 1.查询凭证关联的单据、发票、回单
        List<Long> voucherIds = Lists.newArrayList(voucherId);
        // Related ids come from BusRelationHelper here, while the by-piece paths read the voucher
        // relation tables directly.
        ArchiveRelationFileDto relationFileDto = getRelationFilesByVoucherIds(voucherIds);

        List<FileInfoEntity> resultList = new LinkedList<>();
        Set<Object> voucherSet = new LinkedHashSet<>();
        voucherSet.add(voucherId);
        // 获取凭证主件影像和附件
        List<FileInfoEntity> voucherFiles = getFileInfoByBaseBill(voucherSet);
        Map<String, List<FileInfoEntity>> voucherFileGroups = fileGroupByType(voucherFiles);
        List<FileInfoEntity> voucherMainFiles = voucherFileGroups.get("mainFiles");
        voucherMainFiles.forEach(fileInfoEntity -> fileInfoEntity.setVoucherFile(true));
        mergeFileLists(resultList, voucherMainFiles);

        // 2.获取凭证关联单据ID, 根据单据查询影像和附件
        Set<Object> billSet = relationFileDto.getBillIds();
        if (CollectionUtils.isNotEmpty(billSet)) {
            getVoucherBillFiles(billSet, resultList);
        }

        // 3.根据发票ID获取发票影像和附件
        Set<Object> invoiceSet = relationFileDto.getInvoiceIds();
        List<FileInfoEntity> invoiceFiles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(invoiceSet)) {
            invoiceFiles = getFileInfoByInvoice(invoiceSet);
        }

        // 4.根据回单ID获取回单影像和附件
        Set<Object> bankSet = relationFileDto.getBankIds();
        List<FileInfoEntity> bankFiles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bankSet)) {
            bankFiles = getFileInfoByBaseBill(bankSet);
        }

        // 5.获取凭证影像和附件信息
        List<FileInfoEntity> voucherScanFiles= voucherFileGroups.get("scanFiles");
        List<FileInfoEntity> voucherAttachmentFiles = voucherFileGroups.get("attachments");
        // mergeFileLists does not remove duplicates, so an invoice or receipt reached both through
        // a bill and directly from the voucher appears once per path.
        mergeFileLists(resultList, invoiceFiles, bankFiles, voucherScanFiles, voucherAttachmentFiles);
        // 凭证主件类型为1，其余为2
        resultList.forEach(fileInfoEntity -> {
            if (fileInfoEntity.isVoucherFile()) {
                fileInfoEntity.setFileType("1");
            } else {
                fileInfoEntity.setFileType("2");
            }
        });
        return resultList;
    }

    public void getVoucherBillFiles(Set<Object> billSet, List<FileInfoEntity> resultList) {
        // Loads the bills by primary key as eafc_bill entities. Each bill's files are then fetched
        // separately so they can be appended per bill in name order.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billSet.toArray(), EntityMetadataCache.getDataEntityType("eafc_bill"));
        if (bills != null && bills.length > 0) {
            // 按单据名称排序
            List<DynamicObject> billList = Arrays.stream(bills)
                    .sorted(Comparator.comparing(bill -> bill.getString("eafc_billname"),
                            Comparator.nullsLast(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
            for (DynamicObject billObj : billList) {
                Set<Object> billObjSet = new LinkedHashSet<>();
                billObjSet.add(billObj.getPkValue());
                List<FileInfoEntity> billFiles = getFileInfoByBaseBill(billObjSet);
                Map<String, List<FileInfoEntity>> billFileGroups = fileGroupByType(billFiles);
                List<FileInfoEntity> billMainFiles = billFileGroups.get("mainFiles");
                List<FileInfoEntity> billAttachmentFiles = billFileGroups.get("attachments");
                List<FileInfoEntity> billScanFiles = billFileGroups.get("scanFiles");

                // A null result means no linked receipts. The empty list stands in so the merge
                // below can skip it.
                Set<Object> billBankSet = getBillBankIds(billObj.getPkValue());
                List<FileInfoEntity> billBankFiles = new ArrayList<>();
                if (billBankSet != null) {
                    billBankFiles = getFileInfoByBaseBill(billBankSet);
                }

                Set<Object> billInvoiceSet = getBillInvoiceIds(billObj.getPkValue());
                List<FileInfoEntity> billInvoiceFiles = new ArrayList<>();
                if (billInvoiceSet != null) {
                    billInvoiceFiles = getFileInfoByInvoice(billInvoiceSet);
                }
                mergeFileLists(resultList, billMainFiles, billInvoiceFiles, billBankFiles, billScanFiles, billAttachmentFiles);
            }
        }
    }

    /**
     * 归集文件列表
     * @param result 结果列表
     * @param lists 文件列表
     */
    public void mergeFileLists(List<FileInfoEntity> result, List<FileInfoEntity>... lists) {
        // Appends the lists in argument order and skips null or empty ones. Nothing is copied or
        // deduplicated, so the same entity objects end up in result.
        for (List<FileInfoEntity> list : lists) {
            if (CollectionUtils.isNotEmpty(list)) {
                result.addAll(list);
            }
        }
    }

    /**
     * 查询单据关联的回单ID列表
     * @param billId 单据ID
     * @return Set<Object>
     */
    public Set<Object> getBillBankIds(Object billId) {
        // Rows with a zero receipt id are filtered out in the query. A null return, rather than an
        // empty set, means nothing was found.
        QFilter[] bankFilter = new QFilter[]{
                new QFilter("eafc_billid", "=", billId),
                new QFilter("eafc_bankreceiptid", "!=", 0L)
        };
        DynamicObject[] billBanks = BusinessDataServiceHelper.load("eafc_bill_bank_receipt", "eafc_bankreceiptid", bankFilter);
        if (billBanks != null && billBanks.length > 0) {
            return  Arrays.stream(billBanks).map(dynamicObject -> dynamicObject.getLong("eafc_bankreceiptid")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * 查询单据关联的发票ID列表
     * @param billId 单据ID
     * @return Set<Object>
     */
    public Set<Object> getBillInvoiceIds(Object billId) {
        // Same contract as getBillBankIds, applied to eafc_bill_invoice and the invoice id column:
        // zero ids are excluded, and null is returned when nothing matches.
        QFilter[] invoiceFilter = new QFilter[]{
                new QFilter("eafc_billid", "=", billId),
                new QFilter("eafc_invoiceid", "!=", 0L)
        };
        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("eafc_bill_invoice", "eafc_invoiceid", invoiceFilter);
        if (billInvoices != null && billInvoices.length > 0) {
            return  Arrays.stream(billInvoices).map(dynamicObject -> dynamicObject.getLong("eafc_invoiceid")).collect(Collectors.toSet());
        }
        return null;
    }

    /**
     * 按文件类型分组
     *
     * @param fileList 文件列表
     * @return Map<String, List<FileInfoEntity>>
     */
    public Map<String, List<FileInfoEntity>> fileGroupByType(List<FileInfoEntity> fileList) {
        // 分拣出主件文件
        List<FileInfoEntity> mainFiles = fileList.stream()
                .filter(file -> file.getFileType() != null && file.getFileType().equals("1"))
                .collect(Collectors.toList());

        // 分拣扫描类和附件类文件
        List<FileInfoEntity> others = fileList.stream()
                .filter(file -> file.getFileType() == null || !file.getFileType().equals("1"))
                .collect(Collectors.toList());
        List<FileInfoEntity> scanFiles = new ArrayList<>();
        List<FileInfoEntity> attachments = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(others)) {
            Map<Boolean, List<FileInfoEntity>> groupedFiles = others.stream()
                    .collect(Collectors.partitioningBy(file -> "1".equals(file.getFileSource()) || "2".equals(file.getFileSource())));
            // 获取影像文件并且排序
            scanFiles = groupedFiles.get(true).stream()
                    .sorted(Comparator.comparing(FileInfoEntity::getScanType,
                                    Comparator.nullsFirst(Comparator.naturalOrder()))
                            .thenComparing(FileInfoEntity::getFileOrder,
                                    Comparator.nullsFirst(Comparator.naturalOrder())))
                    .collect(Collectors.toList());
            attachments = groupedFiles.get(false);
        }

        // Callers read these lists by the keys mainFiles, scanFiles and attachments. Each key is
        // always present, so the lists can be used without null checks.
        Map<String, List<FileInfoEntity>> result = new HashMap<>(4);
        result.put("mainFiles", mainFiles);
        result.put("scanFiles", scanFiles);
        result.put("attachments", attachments);
        return result;
    }

    /**
     * 区分单据的影像文件的类型
     * @param scanFiles 影像文件列表，已经按影像类型、扫描顺序排序
     * @return Map<String, List<FileInfoEntity>>
     */
    public Map<String, List<FileInfoEntity>> classifyBillImageFiles(List<FileInfoEntity> scanFiles) {
        // Scan type "1" goes to invoice images and "0" to cover images. Every other value,
        // including null, goes to attachment images. The input order is kept within each group.
        List<FileInfoEntity> invoiceImages = new ArrayList<>();
        List<FileInfoEntity> coverImages = new ArrayList<>();
        List<FileInfoEntity> attachmentImages = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(scanFiles)) {
            for (FileInfoEntity file : scanFiles) {
                String scanType = file.getScanType();
                if ("1".equals(scanType)) {
                    invoiceImages.add(file);
                } else if ("0".equals(scanType)) {
                    file.setRelationType("文档-文件");
                    file.setRelationDesc("单据-影像（封面）");
                    coverImages.add(file);
                } else {
                    file.setRelationType("文档-文件");
                    file.setRelationDesc("单据-影像（附件）");
                    attachmentImages.add(file);
                }
            }
        }
        Map<String, List<FileInfoEntity>> result = new HashMap<>(3);
        result.put("invoiceImages", invoiceImages);
        result.put("coverImages", coverImages);
        result.put("attachmentImages", attachmentImages);
        return result;
    }


    /**
     * 根据单据id获取文件信息，单据id可以是单据、发票或回单
     * @param baseBillIds 单据id
     * @return List<FileInfoEntity>
     */
    public List<FileInfoEntity> getFileInfoByBaseBill(Set<Object> baseBillIds) {
        List<FileInfoEntity> fileList = new LinkedList<>();
        // All ids are loaded as eafc_base_bill records, so the same method serves bills, vouchers
        // and receipts.
        DynamicObject[] baseBillArray = BusinessDataServiceHelper.load(baseBillIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (baseBillArray == null) {
            return fileList;
        }
        for (DynamicObject baseBillObject : baseBillArray) {
            DynamicObjectCollection fileCollection = baseBillObject.getDynamicObjectCollection("eafc_entryfile");
            if (CollectionUtils.isEmpty(fileCollection)) {
                continue;
            }
            for (DynamicObject fileObject : fileCollection) {
                FileInfoEntity fileEntity = FileInfoEntity.toEntity(fileObject);
                if (fileEntity.getFileId() != null) {
                    // Each file records the id of the record it came from, which the templates can
                    // use to group files.
                    fileEntity.setRelatedBillId(String.valueOf(baseBillObject.getPkValue()));
                    fileList.add(fileEntity);
                }
            }
        }
        return fileList;
    }

    /**
     * 通过发票id获取文件信息
     *
     * @param invoiceIds 发票ID列表
     * @return List<FileInfoEntity>
     */
    public List<FileInfoEntity> getFileInfoByInvoice(Set<Object> invoiceIds) {
        List<FileInfoEntity> fileList = new LinkedList<>();
        // 1.根据发票id获取发票信息
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
        if (invoiceArray == null || invoiceArray.length == 0) {
            return fileList;
        }
        // 2.根据发票信息获取影像文件信息
        for (DynamicObject invoiceObject : invoiceArray) {
            // Invoice files come from FileInfoEntity.toInvoiceEntityList rather than an entry
            // collection. Those without a file id are dropped and the rest are forced to type "1".
            List<FileInfoEntity> fileInfoEntityList = FileInfoEntity.toInvoiceEntityList(invoiceObject);
            if (CollectionUtils.isEmpty(fileInfoEntityList)) {
                continue;
            }
            for (FileInfoEntity fileEntity : fileInfoEntityList) {
                if (Objects.nonNull(fileEntity.getFileId())) {
                    fileEntity.setRelatedBillId(String.valueOf(invoiceObject.getPkValue()));
                    fileEntity.setFileType("1");
                    fileList.add(fileEntity);
                }
            }
        }
        return fileList;
    }

    /**
     * 根据文件模板 生成文件
     *
     * @param file 文件
     * @param params 参数
     * @param template 文件模板
     */
    public void createFileByTemplate(File file, JSONObject params, Template template){
        // Files.newBufferedWriter writes UTF-8 and truncates an existing file. Any template or I/O
        // error is logged and rethrown as a KDBizException, so a partly written file may remain.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath())) {
            template.process(params, writer);
        } catch (Exception e) {
            logger.error("生成文件失败",e);
            throw new KDBizException("生成文件失败");
        }
    }

    /**
     * When isGen is true, templateStr is the template source itself, named after nodeId. Otherwise
     * it is a file name under templates/volume/ on the classpath.
     */
    public Template generateTemplate(String templateStr, String nodeId, boolean isGen) {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
        cfg.setClassForTemplateLoading(this.getClass(), "/");
        cfg.setDefaultEncoding("UTF-8");
        // The "#" number format prints numbers without grouping, so 1234567 renders as 1234567
        // rather than 1,234,567.
        cfg.setNumberFormat("#");
        Template template = null;
        try {
            if (isGen) {
                template =new Template(nodeId + "template", templateStr, cfg);
            } else {
                template = cfg.getTemplate("templates/volume/" + templateStr);
            }
        } catch (IOException e) {
            logger.error("模板文件获取失败",e);
            throw new KDBizException("模板文件不存在");
        }
        return template;
    }

    /**
     * 根据文件模板 生成文件
     *
     * @param file 文件
     * @param params 参数
     * @param templateName 模板名称
     */
    public void createFileByTemplate(File file, JSONObject params, String templateName){
        // A fresh FreeMarker configuration is built on each call with the same settings as
        // generateTemplate, so no template cache is shared between calls.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
        cfg.setClassForTemplateLoading(this.getClass(), "/");
        cfg.setDefaultEncoding("UTF-8");
        cfg.setNumberFormat("#");
        Template template = null;
        try {
            template = cfg.getTemplate("templates/volume/" + templateName);
        } catch (IOException e) {
            logger.error("模板文件获取失败",e);
            throw new KDBizException(ResManager.loadKDString("模板文件不存在","VolumeHandleService_2", "eafc-fm",
                    new Object[0]));
        }
        // A missing template and a failed render raise different localized messages, which tells
        // the two failure points apart.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath())) {
            template.process(params, writer);
        } catch (Exception e) {
            logger.error("生成文件失败",e);
            throw new KDBizException(ResManager.loadKDString("生成文件失败","VolumeHandleService_3",
                    "eafc-fm",new Object[0]));
        }
    }

    /**
     * 获取当前累计文件大小
     */
    public Long getAllFileSize(List<BaseBillCatalogueEntity> itemEntityList) {
        // An empty or null list gives 0 without calling the converter. Otherwise the byte total
        // from getCurrentFileSize is converted by DeliverUtil.bytesToKb.
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return 0L;
        }
        Long allSize = getCurrentFileSize(itemEntityList);
        return DeliverUtil.bytesToKb(allSize);
    }

    /**
     * 从当前条目处理的文件信息中获取条目累计总文件大小
     *
     * @param itemEntityList 条目列表
     * @return 总文件大小
     */
    public Long getCurrentFileSize(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return 0L;
        }
        Long allSize = 0L;
        for (BaseBillCatalogueEntity entity : itemEntityList) {
            List<FileInfoEntity> fileInfoList = entity.getFileInfoList();
            if (CollectionUtils.isNotEmpty(fileInfoList)) {
                // Null sizes count as zero. For example, files of 100, null and 250 bytes add up
                // to 350.
                Long fileSize = fileInfoList.stream()
                        .map(file -> Optional.ofNullable(file.getFileSize()).orElse(0L))
                        .reduce(0L, Long::sum);
                allSize += fileSize;
            }
        }
        return allSize;
    }

    /**
     * Counts the file entries on each item, whether or not their sizes are set. Items with a null
     * or empty list add nothing.
     */
    public Integer getCurrentFileCount(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return 0;
        }
        Integer count = 0;
        for (BaseBillCatalogueEntity entity : itemEntityList) {
            List<FileInfoEntity> fileInfoList = entity.getFileInfoList();
            if (CollectionUtils.isNotEmpty(fileInfoList)) {
                count += fileInfoList.size();
            }
        }
        return count;
    }

    public void createFile(String fileUrl, File exportFile) throws Exception {
        // Copies in 8192-byte chunks until read returns -1. Both streams are closed by
        // try-with-resources even when the copy fails, and the target file is truncated if it
        // already exists.
        try (BufferedInputStream bin = new BufferedInputStream(fileService.getInputStream(fileUrl));
             BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))) {
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        }
    }

    /**
     * Same copy loop as the URL variant, but for a stream the caller supplies. That stream is
     * closed here as well.
     */
    public void createFile(File exportFile,InputStream fileInputStream) throws Exception {
        try (BufferedInputStream bin = new BufferedInputStream(fileInputStream);
             BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(exportFile.toPath()))) {
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, len);
            }
        }
    }

    /**
     * 移除文件夹
     * @param dirPath 文件夹路径
     */
    public void deleteAll(String dirPath) {
        logger.info("文件删除路径:{}", dirPath);
        try {
            Path deletePath = Paths.get(dirPath);
            if (Files.exists(deletePath)) {
                // Reverse order of the walked paths puts children before their parent directory,
                // so each directory is empty when its turn to be deleted comes.
                Files.walk(deletePath).sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        } catch (Exception e) {
            // Failures are only logged and never thrown, and individual deletes that return false
            // are not reported at all.
            logger.error("文件删除失败", e);
        }
    }

    /**
     * 获得业务单据，组合文件类型
     */
    public String getBillCombineType(List<FileInfoEntity> fileList) {
        if (CollectionUtils.isEmpty(fileList)) {
            return "";
        }
        // One file gives the single-file label, two or more give the combined-file label, and an
        // empty or null list gives an empty string.
        return fileList.size() == 1 ?
                ResManager.loadKDString("单件","VolumeHandleService_4", "eafc-fm",new Object[0])
                : ResManager.loadKDString("组合文件","VolumeHandleService_5", "eafc-fm",new Object[0]);
    }

    /**
     * 获得案卷，组合文件类型
     */
    public String getVolumeCombineType(List<BaseBillCatalogueEntity> itemEntityList) {
        if (CollectionUtils.isEmpty(itemEntityList)) {
            return "";
        }
        // Null items and items without a file list are skipped. For example, two items with one
        // file each count as two files and so get the combined label.
        List<FileInfoEntity> fileList = itemEntityList.stream()
                .filter(entity -> entity != null && entity.getFileInfoList() != null)
                .flatMap(entity -> entity.getFileInfoList().stream())
                .collect(Collectors.toList());

        return getBillCombineType(fileList);
    }
    /**
     * 生成案卷压缩包
     *
     * @param basePath 存放地址
     * @param rootPath 根目录地址
     * @param appId    压缩包文件名前缀
     * @return ZIP
     */
    public File createZipFile(String basePath, String rootPath, String appId) throws Exception {
        // The archive goes into a TEMP_ZIP folder under basePath, while its content comes from
        // rootPath.
        String zipDirPath = basePath + TEMP_ZIP_PATH + File.separator;
        File zipDir = FileUtils.createNewFile(zipDirPath);
        FileUtils.createDir(zipDir);

        String zipFilePath = zipDirPath + this.getZipFileName(appId);
        // After ZipUtils writes the archive, the existence check turns a silent failure into a
        // localized error.
        ZipUtils.zipFiles(rootPath, zipFilePath);
        File zipFile = FileUtils.createNewFile(zipFilePath);
        if (!zipFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("压缩包生成失败","VolumeHandleService_6",
                    "eafc-fm",new Object[0]));
        }
        return zipFile;
    }

    /**
     * 生成案卷压缩包
     *
     * @param basePath 存放地址
     * @param rootPath 根目录地址
     * @param appId 下载修改案卷的压缩包文件名
     * @param zipName 压缩包zip文件名
     * @return ZIP
     */
    public File createZipFile(String basePath, String rootPath, String appId, String zipName) throws Exception {
        // A blank zipName falls back to the generated appId-date-counter name, which advances the
        // shared daily counter.
        if (StringUtils.isBlank(zipName)) {
            zipName = this.getZipFileName(appId);
        }
        String zipDirPath = basePath + TEMP_ZIP_PATH + File.separator;
        File zipDir = FileUtils.createNewFile(zipDirPath);
        FileUtils.createDir(zipDir);

        String zipFilePath = zipDirPath + zipName;
        ZipUtils.zipFiles(rootPath, zipFilePath);
        File zipFile = FileUtils.createNewFile(zipFilePath);
        if (!zipFile.exists()) {
            throw new KDBizException("压缩包生成失败");
        }
        return zipFile;
    }

    public File createAsipFile(String basePath, String rootPath,  String appId, String zipName) throws Exception {
        File zipFile = createZipFile(basePath, rootPath, appId, zipName);
        String fileName = zipFile.getName();
        // Every ".zip" in the name is replaced. For example, app-yyyyMMdd-000003.zip becomes
        // app-yyyyMMdd-000003.asip. The move overwrites an existing file of that name.
        File asipFile = new File(zipFile.getParentFile(), fileName.replace(".zip", ".asip"));
        Files.move(zipFile.toPath(), asipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return asipFile;
    }

    public File createAsipFileByLiangZiWeiYe(String basePath, String rootPath, String appId) throws Exception {
        // Same rename as createAsipFile, but the name always comes from getZipFileName because
        // this path has no zipName parameter.
        File zipFile = createZipFile(basePath, rootPath, appId);
        String fileName = zipFile.getName();
        File asipFile = new File(zipFile.getParentFile(), fileName.replace(".zip", ".asip"));
        Files.move(zipFile.toPath(), asipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return asipFile;
    }

    /**
     * 压缩包命名规则 "appId-yyyyMMdd-000001.zip"
     *
     * @return String
     */
    public String getZipFileName(String appId) {
        String date = DateUtils.getDate("yyyyMMdd");
        // The counter is keyed only by date, so all appIds share one sequence per day. Each call
        // also resets the key's lifetime to 86400 seconds.
        long incr = CACHE.incrBy("apply:no" + date, 1);
        CACHE.expireAfter("apply:no" + date, 60 * 60 * 24);
        // The counter is zero-padded to six digits. For example, appId A1 with count 3 gives
        // A1-yyyyMMdd-000003.zip, and counts above 999999 simply grow wider.
        return String.format(appId + "-%s-%06d", date, incr) + ".zip";
    }

    /**
     * 生成案卷eep文件
     * @param volumeFilePath 案卷eep文件路径
     * @param paramJson 参数
     */
    public void createVolumeEepFile(String volumeFilePath, JSONObject paramJson, String volumeId) {
        File volumeFile = FileUtils.createNewFile(volumeFilePath);
        // volume.ftl receives the caller's JSON as it is. Signing runs only after the existence
        // check passes.
        createFileByTemplate(volumeFile, paramJson, "volume.ftl");
        if (!volumeFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("案卷","VolumeHandleService_7", "eafc-fm",new Object[0])
                    + volumeId + ResManager.loadKDString("eep文件生成失败","VolumeHandleService_1", "eafc-fm"
                    ,new Object[0]));
        }
        DeliverUtil.updateSignResult(volumeFile);
    }

    /**
     * 生成目录文件
     *
     * @param rootPath  路径
     * @param paramJson 参数
     */
    public void createCatalogueFile(String rootPath, JSONObject paramJson) {
        // The output file name is itself passed through ResManager.loadKDString, so the shown name
        // serves as its text key.
        String cataloguePath = rootPath + ResManager.loadKDString("目录案卷.xml",
                "VolumeHandleService_8", "eafc-fm",new Object[0]);
        File catalogueFile = FileUtils.createNewFile(cataloguePath);
        createFileByTemplate(catalogueFile, paramJson, "category.ftl");
        if (!catalogueFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("目录案卷文件生成失败",
                    "VolumeHandleService_9", "eafc-fm",new Object[0]));
        }
    }

    /**
     * 生成 说明文件
     * @param rootPath 根目录路径
     * @param paramJson 参数
     */
    public void createNoticeFile(String rootPath, JSONObject paramJson) {
        // Writes the plain-text notice from notice.ftl into rootPath. Existence is the only
        // success check.
        String noticePath = rootPath + ResManager.loadKDString("说明文件.txt",
                "VolumeHandleService_10", "eafc-fm",new Object[0]);
        File noticeFile = FileUtils.createNewFile(noticePath);
        createFileByTemplate(noticeFile, paramJson, "notice.ftl");
        if (!noticeFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("说明文件生成失败",
                    "VolumeHandleService_11", "eafc-fm",new Object[0]));
        }
    }

    /**
     * 生成 说明文件
     * @param rootPath 根目录路径
     * @param paramJson 参数
     */
    public void createNoticeFileByLiangZiWeiYe(String rootPath, JSONObject paramJson) {
        // Writes the notice as an XML file from a separate template, under the same
        // resource-loaded naming scheme as the text variant.
        String noticePath = rootPath + ResManager.loadKDString("说明文件.xml",
                "VolumeHandleService_12", "eafc-fm",new Object[0]);
        File noticeFile = FileUtils.createNewFile(noticePath);
        createFileByTemplate(noticeFile, paramJson, "notice_liangziweiye.ftl");
        if (!noticeFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("说明文件生成失败",
                    "VolumeHandleService_11", "eafc-fm",new Object[0]));
        }
    }

    /**
     * 生成"目录文件.xml"
     *
     * @param rootPath  路径
     * @param paramJson 参数
     */
    public void createCategoryFileByLiangZiWeiYe(String rootPath, JSONObject paramJson) {
        // 生成"目录文件.xml"
        File categoryFile = FileUtils.createNewFile(rootPath + ResManager.loadKDString("目录文件.xml",
                "VolumeHandleService_13", "eafc-fm",new Object[0]));
        createFileByTemplate(categoryFile, paramJson, "category_liangziweiye.ftl");
        if (!categoryFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("目录文件生成失败",
                    "VolumeHandleService_14", "eafc-fm",new Object[0]));
        }

        // 签名element
        String signatureData = DeliverUtil.getSignatureDataByLiangZiWeiYe(categoryFile);

        SAXReader saxReader = new SAXReader();
        try {
            Document document = saxReader.read(categoryFile);

            Element root = document.getRootElement();

            Element signRuleElement = DocumentHelper.createElement(ResManager.loadKDString("签名规则",
                    "VolumeHandleService_15", "eafc-fm",new Object[0]));
            signRuleElement.setText("SM3");

            Element signTimeElement = DocumentHelper.createElement(ResManager.loadKDString("签名时间",
                    "VolumeHandleService_16", "eafc-fm",new Object[0]));
            signTimeElement.setText(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

            Element signResultElement = DocumentHelper.createElement(ResManager.loadKDString("签名结果",
                    "VolumeHandleService_17", "eafc-fm",new Object[0]));
            // The signature result is the SM3 hash of the signature data. Rule and algorithm are
            // both the text SM3, and the time is the current time.
            signResultElement.setText(SM3Util.hash(signatureData));

            Element signAlgorithmElement = DocumentHelper.createElement(ResManager.loadKDString("签名算法标识",
                    "VolumeHandleService_18", "eafc-fm",new Object[0]));
            signAlgorithmElement.setText("SM3");

            Element signatureElement = DocumentHelper.createElement(ResManager.loadKDString("电子签名",
                    "VolumeHandleService_19", "eafc-fm",new Object[0]));
            signatureElement.add(signRuleElement);
            signatureElement.add(signTimeElement);
            signatureElement.add(signResultElement);
            signatureElement.add(signAlgorithmElement);

            // The signature element is appended as the last child of the document root, after all
            // rendered content.
            root.add(signatureElement);

            OutputFormat format = OutputFormat.createPrettyPrint();

            XMLWriter writer = null;
            // The FileOutputStream truncates the category file, and the whole document, including
            // the new element, is written back pretty-printed.
            try (FileOutputStream fileOutputStream = new FileOutputStream(categoryFile)) {
                writer = new XMLWriter(fileOutputStream, format);
                writer.write(document);
            } catch (IOException e) {
                logger.error("目录文件增加节点失败", e);
                throw new KDBizException(ResManager.loadKDString("目录文件生成失败",
                        "VolumeHandleService_14", "eafc-fm",new Object[0]));
            } finally {
                // The writer is closed separately in finally. A failure there is only logged,
                // because the document was already written.
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    logger.info("目录文件增加节点关闭流失败", e);
                }
            }
        } catch (DocumentException e) {
            logger.info("目录文件增加节点失败", e);
            throw new KDBizException(ResManager.loadKDString("目录文件生成失败",
                    "VolumeHandleService_14", "eafc-fm",new Object[0]));
        }
    }

    /**
     * 逐条生成 条目文件
     *
     * @param rootPath           根目录路径
     * @param baseBillEntityList 条目列表
     * @param taskId             任务id
     */
    public void createBillFileByLiangZiWeiYe(String rootPath, List<BaseBillCatalogueEntity> baseBillEntityList, VolumeCatalogueEntity volumeCatalogueEntity,Long taskId) throws Exception {
        for (BaseBillCatalogueEntity baseBillEntity : baseBillEntityList) {
            // Each item's folder is rootPath plus the bill id. Its metadata XML is written inside
            // that folder, not beside it.
            String filePath = rootPath + baseBillEntity.getBillId() + File.separator;
            File fileDir = FileUtils.createNewFile(filePath);
            FileUtils.createDir(fileDir);

            // The file gathering and duplicate-name handling match createBillFile, but each kept
            // file gets an SM3 digest and a timestamp instead of an MD5 and a relative address.
            List<FileInfoEntity> fileInfoEntityList = getFileInfoList(Long.valueOf(baseBillEntity.getBillId()));

            Set<String> fileNameSet = new LinkedHashSet<>();
            List<FileInfoEntity> fileList = new ArrayList<>();
            int i;
            if (CollectionUtils.isNotEmpty(fileInfoEntityList)) {
                i = 0;
                for (FileInfoEntity file : fileInfoEntityList) {

                    if (fileNameSet.contains(file.getFileName())){
                        logger.info("文件已存在，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                        continue;
                    }
                    String exportFilePath = filePath + file.getFileName();
                    File exportFile = FileUtils.createNewFile(exportFilePath);
                    String fileUrl = file.getFileUrl();
                    createFile(fileUrl, exportFile);
                    if (!exportFile.exists()) {
                        logger.error("文件不存在，fileUrl={}", fileUrl);
                        continue;
                    }
                    logger.info("获取条目文件成功，地址={}", exportFile.getPath());
                    file.setFilePath(exportFilePath);
                    file.setFileSize(exportFile.length());
                    file.setFileSm3(SM3Util.encryptFile(exportFile));
                    file.setEncryptionTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                    i ++;
                    file.setFileSeqNo(i + "");

                    String fileSign = file.getFileSign();
                    if (StringUtils.isNotEmpty(fileSign)) {
                        // Strips the file extension from the sign text. For example, invoice.pdf
                        // becomes invoice. A sign without an extension is left unchanged.
                        String extension = FilenameUtils.getExtension(fileSign);
                        if(StringUtils.isNotEmpty(extension)) {
                            fileSign = fileSign.replace("." + extension, "");
                            file.setFileSign(fileSign);
                        }
                    }

                    fileList.add(file);
                    fileNameSet.add(file.getFileName());
                }

                logger.info("条目下文件列表信息={}", JSONObject.toJSONString(fileList));
                baseBillEntity.setFileInfoList(fileList);
                // The total count is the number of files kept after skipping duplicates and failed
                // copies.
                baseBillEntity.setFileTotalCnt(fileList.size());
                baseBillEntity.setCombineType(getBillCombineType(fileList));
                baseBillEntity.setFileNames(String.join("|", fileNameSet));
                baseBillEntity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                String fileMetaDataXml = filePath + ResManager.loadKDString("文件元数据",
                        "VolumeHandleService_20", "eafc-fm",new Object[0]) + ".xml";
                File fileMetaDataXmlFile = FileUtils.createNewFile(fileMetaDataXml);

                JSONObject paramJson = new JSONObject();
                paramJson.put("data", baseBillEntity);
                // The metadata template receives the item, the volume entity and the behavior and
                // user lists prepared by getBehaviorData.
                paramJson.put("volumeCatalogueEntity", volumeCatalogueEntity);
                Map<String, Object> behaviorDataMap = getBehaviorData(baseBillEntity);
                paramJson.put("behaviorData", behaviorDataMap.get("behavior"));
                paramJson.put("behaviorUserData", behaviorDataMap.get("behaviorUser"));
                createFileByTemplate(fileMetaDataXmlFile, paramJson, "file_metadata_liangziweiye.ftl");
                if (!fileMetaDataXmlFile.exists()) {
                    throw new KDBizException(ResManager.loadKDString("文件元数据xml "
                            + "生成失败：","VolumeHandleService_21",
                            "eafc-fm",new Object[0]) + baseBillEntity.getBillId());
                }
                // The SM3 digest is taken after the signature step, so it covers the file bytes
                // exactly as they stay on disk.
                DeliverUtil.updateSignResultByLiangZiWeiYe(fileMetaDataXmlFile);

                // 文件元数据 xml 计算SM3摘要
                baseBillEntity.setFileMetaDataXmlSM3(SM3Util.doDigestToBase64Str(FileUtils.fileToBytes(fileMetaDataXmlFile)));

                logger.info("任务id：{}, 条目处理成功，条目id={}", taskId, baseBillEntity.getBillId());
            }
        }
    }

    /**
     * 获取操作数据
     */
    public Map<String, Object> getBehaviorData(BaseBillCatalogueEntity baseBillEntity) {
        String billId = baseBillEntity.getBillId();
        // 操作数据fpy_behavior_log
        QFilter idFilter = new QFilter("eafc_bill_relationid", "=", Long.valueOf(billId));
        String selectProperties = "id,eafc_behavior_time,eafc_data_stauts,eafc_behavior,eafc_userid,eafc_user_name,description,userposition,behaviorbasis, bsidentifier";
        DynamicObject[] behaviors = BusinessDataServiceHelper.load("fpy_behavior_log", selectProperties, new QFilter[]{idFilter}, "eafc_behavior_time,eafc_behavior");
        List<DeliverBehaviorEntity> deliverBehaviorEntityList = Lists.newArrayList();
        List<DeliverBehaviorUserEntity> deliverBehaviorUserEntityList = Lists.newArrayList();
        if (behaviors.length > 0) {
            int i = 0;
            for (DynamicObject behavior : behaviors) {
                DeliverBehaviorEntity deliverBehaviorEntity = new DeliverBehaviorEntity();
                String date = DateUtils.formatDate(behavior.getDate("eafc_behavior_time"), "yyyy-MM-dd HH:mm:ss");
                String dataStatusValue = behavior.getString("eafc_data_stauts");
                // 业务状态
                FpyBehaviorLogConstant.DataStauts dataStatusEnum = FpyBehaviorLogConstant.DataStauts.getEnumByValue(dataStatusValue);
                String bizStatus = "";
                if (Objects.nonNull(dataStatusEnum)) {
                    bizStatus = dataStatusEnum.getName();
                }
                String bizBehaviorValue = behavior.getString("eafc_behavior");
                // 业务行为
                FpyBehaviorLogConstant.Behavior behaviorEnum = FpyBehaviorLogConstant.Behavior.getEnumByValue(bizBehaviorValue);
                String bizBehavior = "";
                if (Objects.nonNull(behaviorEnum)) {
                    bizBehavior = behaviorEnum.getName();
                }

                String behaviorUserId = behavior.getString("eafc_userid");
                // A row without a user id uses its own log id as the user id and contributes a
                // user entry built from the log row's name and position.
                if (StringUtils.isEmpty(behaviorUserId)) {
                    // 操作人id
                    behaviorUserId = behavior.getString("id");
                    DeliverBehaviorUserEntity deliverBehaviorUserEntity = new DeliverBehaviorUserEntity();
                    deliverBehaviorUserEntity.setUserId(behaviorUserId);
                    deliverBehaviorUserEntity.setUserName(behavior.getString("eafc_user_name"));
                    deliverBehaviorUserEntity.setUserPosition(behavior.getString("userposition"));
                    deliverBehaviorUserEntityList.add(deliverBehaviorUserEntity);
                }

                // Sequence numbers start at 1 and follow the query order. For example, three rows
                // get 1, 2 and 3.
                deliverBehaviorEntity.setSeqNo(String.valueOf(++i));
                deliverBehaviorEntity.setBizBehaviorTime(date);
                deliverBehaviorEntity.setBizStatus(bizStatus);
                deliverBehaviorEntity.setBizBehavior(bizBehavior);
                deliverBehaviorEntity.setUserId(behaviorUserId);
                deliverBehaviorEntity.setBizBehaviorDescription(behavior.getString("description"));

                deliverBehaviorEntity.setBehaviorBasis(behavior.getString("behaviorbasis"));
                deliverBehaviorEntity.setBsidentifier(behavior.getString("bsidentifier"));

                deliverBehaviorEntityList.add(deliverBehaviorEntity);
            }

            // The lookup set includes the log ids that stood in for missing user ids, and repeated
            // users collapse to one id.
            Set<String> userIdSet = deliverBehaviorEntityList.stream().map(DeliverBehaviorEntity::getUserId).collect(Collectors.toSet());
            //fpy_org_user
            Map<Object, DynamicObject> behaviorUserInfoMap = BusinessDataServiceHelper.loadFromCache("fpy_org_user",
                    "eafc_userid,eafc_user_name,eafc_user_type,userposition,eafc_user_org",
                    new QFilter("eafc_userid", "in", userIdSet).toArray());

            // addedUserIds only prevents repeats among the org-user rows. It does not check the
            // entries already added from log rows.
            Set<String> addedUserIds = Sets.newHashSet();
            if (behaviorUserInfoMap.size() > 0) {
                for (DynamicObject dynamicObject : behaviorUserInfoMap.values()) {
                    if (addedUserIds.contains(dynamicObject.getString("eafc_userid"))) {
                        continue;
                    }
                    DeliverBehaviorUserEntity deliverBehaviorUserEntity = new DeliverBehaviorUserEntity();
                    deliverBehaviorUserEntity.setUserId(dynamicObject.getString("eafc_userid"));
                    deliverBehaviorUserEntity.setUserName(dynamicObject.getString("eafc_user_name"));
                    deliverBehaviorUserEntity.setUserType(dynamicObject.getString("eafc_user_type"));
                    deliverBehaviorUserEntity.setUserPosition(dynamicObject.getString("userposition"));
                    deliverBehaviorUserEntity.setUserOrg(dynamicObject.getString("eafc_user_org"));
                    deliverBehaviorUserEntityList.add(deliverBehaviorUserEntity);
                    addedUserIds.add(deliverBehaviorUserEntity.getUserId());
                }
            }
        } else {
            // With no log rows, a single transfer entry with sequence "1", the archived status
            // label, the current time and the item's user is produced, together with that user.
            DeliverBehaviorEntity deliverBehaviorEntity = new DeliverBehaviorEntity();
            deliverBehaviorEntity.setSeqNo("1");
            deliverBehaviorEntity.setUserId(baseBillEntity.getUserId());
            deliverBehaviorEntity.setBizBehavior(ResManager.loadKDString("移交",
                    "VolumeHandleService_22", "eafc-fm",new Object[0]));
            deliverBehaviorEntity.setBizStatus(ResManager.loadKDString("已归档",
                    "VolumeHandleService_23", "eafc-fm",new Object[0]));
            deliverBehaviorEntity.setBizBehaviorTime(DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            deliverBehaviorEntityList.add(deliverBehaviorEntity);

            DeliverBehaviorUserEntity deliverBehaviorUserEntity = new DeliverBehaviorUserEntity();
            deliverBehaviorUserEntity.setUserId(baseBillEntity.getUserId());
            deliverBehaviorUserEntity.setUserName(baseBillEntity.getUserName());
            deliverBehaviorUserEntityList.add(deliverBehaviorUserEntity);
        }

        Map<String, Object> result = Maps.newHashMap();
        result.put("behavior", deliverBehaviorEntityList);
        result.put("behaviorUser", deliverBehaviorUserEntityList);
        return result;
    }

    public void createOtherFile(String rootPath, JSONObject paramJson) {
        // Creates a subfolder under rootPath and renders other.ftl into the XML file inside it.
        // The folder and file names come from resources.
        String otherPath = rootPath + ResManager.loadKDString("其他文件夹",
                "VolumeHandleService_24", "eafc-fm",new Object[0])
                + File.separator;
        File otherDir = FileUtils.createNewFile(otherPath);
        FileUtils.createDir(otherDir);
        String otherFilePath = otherPath + ResManager.loadKDString("其他.xml",
                "VolumeHandleService_25", "eafc-fm",new Object[0]);
        File otherFile = FileUtils.createNewFile(otherFilePath);
        createFileByTemplate(otherFile, paramJson, "other.ftl");
        if (!otherFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("其他文件生成失败",
                    "VolumeHandleService_26", "eafc-fm",new Object[0]));
        }
    }

    /**
     * 创建电子文件移交接收登记表
     *
     * @param rootPath       根目录路径
     * @param fileAmount     文件总数
     * @param acrOrgName     移交单位名称
     */
    public void createReceiveRegisterFile(String rootPath, Integer fileAmount, String fileSize,
                                          String acrOrgName, String recordDetailTime) throws Exception {
        String registerPath = rootPath +
                ResManager.loadKDString("电子文件移交接收登记表.docx",
                        "VolumeHandleService_27", "eafc-fm",new Object[0]);
        // The template path is also read through ResManager, like the output name, and points to a
        // .docx under templates/volume.
        String templatePath =
                ResManager.loadKDString("/templates/volume/电子文件移交接收登记表.docx",
                        "VolumeHandleService_28", "eafc-fm",new Object[0]);

        // 填充文档内容
        DeliverUtil.handleEditDoc(templatePath, registerPath, fileSize, fileAmount + "", "1", acrOrgName, recordDetailTime);
        File registerFile = FileUtils.createNewFile(registerPath);
        if (!registerFile.exists()) {
            throw new KDBizException(ResManager.loadKDString("电子文件移交接收登记表生成失败",
                    "VolumeHandleService_29", "eafc-fm",new Object[0]));
        }
    }

    /**
     * 创建目录文件（电子会计档案登记表）
     *
     * @param rootPath           根目录路径
     * @param batchList          附件关联单据列表
     */
    public void createArchiveRegisterFile(String rootPath,
                                          List<BaseBillCatalogueEntity> batchList) throws Exception {
        // An empty or null list returns early without writing any register file.
        if (CollectionUtils.isEmpty(batchList)) {
            return;
        }
        String registerPath = rootPath +
                ResManager.loadKDString("目录文件（电子会计档案登记表）.xlsx",
                        "VolumeHandleService_30", "eafc-fm",new Object[0]);
        String templatePath =
                ResManager.loadKDString("/templates/volume/目录文件（电子会计档案登记表）.xlsx",
                        "VolumeHandleService_31", "eafc-fm",new Object[0]);

        // 填充文档内容
        List<Map<String, String>> list = new ArrayList<>(batchList.size());
        // Each entity becomes one row keyed by localized column titles, numbered from 1 in list
        // order.
        int i = 1;
        for (BaseBillCatalogueEntity baseBill : batchList) {
            Map<String, String> map = new HashMap<>(8);
            map.put(ResManager.loadKDString("序号","VolumeHandleService_32",
                    "eafc-fm",new Object[0]), i + "");
            map.put(ResManager.loadKDString("档号","VolumeHandleService_33",
                    "eafc-fm",new Object[0]), baseBill.getArchiveNum());
            map.put(ResManager.loadKDString("文件号","VolumeHandleService_34",
                    "eafc-fm",new Object[0]), baseBill.getFileCode());
            map.put(ResManager.loadKDString("题名","VolumeHandleService_35",
                    "eafc-fm",new Object[0]), baseBill.getFileSign());
            map.put(ResManager.loadKDString("形成日期","VolumeHandleService_36",
                    "eafc-fm",new Object[0]), baseBill.getCreateTime());
            map.put(ResManager.loadKDString("保管期限","VolumeHandleService_37",
                    "eafc-fm",new Object[0]), baseBill.getStoragePeriodEnglish());
            List<FileInfoEntity> fileInfoList = baseBill.getFileInfoList();
            // The file-name column shows only the first file's name, and the count column shows
            // the number of files. Both are empty when the item has no files.
            map.put(ResManager.loadKDString("电子文件名","VolumeHandleService_38", "eafc-fm",
                    new Object[0]),
                    CollectionUtils.isEmpty(fileInfoList) ? "" : fileInfoList.get(0).getFileName());
            map.put(ResManager.loadKDString("数量","VolumeHandleService_39",
                            "eafc-fm",new Object[0]),
                    CollectionUtils.isEmpty(fileInfoList) ? "" : fileInfoList.size() + "");
            map.put(ResManager.loadKDString("备注","VolumeHandleService_40",
                    "eafc-fm",new Object[0]), baseBill.getDesc());

            list.add(map);
            i++;
        }
        // DeliverUtil writes the rows into a copy of the .xlsx template at registerPath. Its
        // existence is checked afterwards.
        DeliverUtil.fillXlsxFile(registerPath, templatePath, list);
        File registerFile = FileUtils.createNewFile(registerPath);
        if (!registerFile.exists()) {
            throw new KDBizException(
                    ResManager.loadKDString("目录文件（电子会计档案登记表）生成失败",
                            "VolumeHandleService_41",
                            "eafc-fm",new Object[0]));
        }
    }

    /**
     * Loads eafc_xbrlfile rows whose fileid is in the given set and converts each with
     * FileInfoEntity.toXbrlEntity. Conversions that return null are dropped. The result is never
     * null; an empty list means no rows matched.
     */
    private List<FileInfoEntity> getXbrlFileInfo (Set<Object> idSet) {
        List<FileInfoEntity> fileList = new LinkedList<>();
        String selectProperties = "id, fileid, serialno, bankuniqueno, xbrlurl, deallogic, voucherclassify, archivedsource, createtime, eafc_file_size, preparer";
        QFilter filter = new QFilter("fileid", "in", idSet);
        DynamicObject[] xbrlFileArray = BusinessDataServiceHelper.load(
                "eafc_xbrlfile", selectProperties, new QFilter[]{filter});

        if (xbrlFileArray == null || xbrlFileArray.length == 0) {
            return fileList;
        }

        for(DynamicObject xbrlFile : xbrlFileArray){
            FileInfoEntity fileEntity = FileInfoEntity.toXbrlEntity(xbrlFile);
            if(Objects.nonNull(fileEntity)){
                // Every xbrl file is marked type "1". In the voucher list this is later overridden
                // to "2", as for every other non-voucher file.
                fileEntity.setFileType("1");
                fileList.add(fileEntity);
            }
        }
        return fileList;
    }

}
