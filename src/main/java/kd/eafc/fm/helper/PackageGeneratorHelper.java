/*
 * Builds an archive package on disk for one volume catalogue entity. The package-structure config
 * is turned into a node tree, the root directory is created, and buildPackageStruct walks the tree
 * recursively. As it goes, it creates folders, copies bill attachments, renders FreeMarker files
 * and fills register files in Word, Excel or PDF form. Two pieces of state run through the walk: a
 * JSONObject whose "data" key holds the volume or the current bill for templates, and a
 * thread-local sign method that every digest step reads. generatePackage must run first on the
 * thread so that the sign method is set. The bill entities are changed in place: their file lists,
 * counts, relative paths and digests are rewritten as files are produced.
 */
package kd.eafc.fm.helper;

import com.alibaba.fastjson.JSONObject;

import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.file.SM3Util;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.FileInfoEntity;
import kd.eafc.fm.model.PackSchEntConfigEntity;
import kd.eafc.fm.model.PackSchemeConfigEntity;
import kd.eafc.fm.model.PackageStructureConfigEntity;
import kd.eafc.fm.model.TreeNode;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.VolumeHandleService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

public class PackageGeneratorHelper {
    private static Log logger = LogFactory.getLog(PackageGeneratorHelper.class);

    /**
     * Fixed print settings that printpdf applies to every export: Chinese language, PDF output,
     * and no vertical or horizontal paper economising.
     */
    public static final String PRINTLANG = "zh_CN";
    public static final String PRINTTYPE = "pdf";
    /**
     * Each thread starts with "3" until generatePackage sets a value, and nothing ever removes it.
     * A public method called directly on a thread therefore sees either "3" or whatever the last
     * generatePackage on that thread left behind.
     */
    private static final ThreadLocal<String> signMethod = ThreadLocal.withInitial(() -> "3");
    public static final Boolean ISVERECONOMIZEPAPER = false;
    public static final Boolean ISHORECONOMIZEPAPER = false;
    /**
     * Cache region name, formatted with a volume id. createPDFReceiveRegisterFile stores the
     * volume entity in this region under the same id before printing it.
     */
    private static final String CACHE_EAFC_DELIVER_APPLY_PRTPL = "eafc_deliver_apply_prtpl_%s";

    /**
     * 创建包结构方法
     *
     * @param entity
     * @param rootPath
     * @param dimension
     */
    public static void generatePackage(VolumeCatalogueEntity entity, String rootPath, String dimension) {
        PackSchemeConfigEntity packSchemeConfigEntity = entity.getPackSchemeConfigEntity();
        // Every digest step below, including createBillFile, createAccountBillFile and
        // generatorFile, reads this. It holds the sign method of the most recent generatePackage
        // call on the same thread, so packages built at once on other threads keep their own.
        signMethod.set(packSchemeConfigEntity.getSignMethod());
        // Maps each package node id, as a Long, to its XML entry configs. genTemplate looks these
        // up by parsing the tree node's string id.
        Map<Long, List<PackSchEntConfigEntity>> xmlConfigMap = packSchemeConfigEntity.getPackSchEntConfigMap();
        List<PackageStructureConfigEntity> packageStructureList = packSchemeConfigEntity.getPackageStructureList();
        // 根据包结构列表，构建组织层级包结构树
        TreeNode rootNode = buildPackageStructureTreeList(packageStructureList);
        // 创建根目录
        File rootDir = createRootDir(rootPath);
        // This fails only when the path exists as a non-directory or mkdirs fails. The package is
        // then silently skipped and no exception is raised. An existing directory is reused.
        if (rootDir == null) {
            return;
        }
        // At the top level "data" is the volume itself. Per-bill levels replace it with the bill
        // being processed.
        JSONObject paramJson = new JSONObject();
        paramJson.put("data", entity);
        //案卷级内容命名
        if(EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
            // Under dimension VAR_B the volume is also stored under its own key. The per-bill
            // copies made with putAll therefore keep it, and nested templates can still read the
            // volume.
            paramJson.put("volumeCatalogueEntity", entity);
        }
        try {
            List<BaseBillCatalogueEntity> itemEntityList = entity.getItemEntityList();
            // 遍历并创建子目录和文件
            buildPackageStruct(rootDir, rootNode, xmlConfigMap, entity, paramJson, itemEntityList, dimension);
        } catch (Exception e) {
            logger.error("创建文件时出错: ", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 创建案卷包
     *
     * @param rootDir
     * @param rootNode
     * @param xmlConfigMap
     * @param entity
     * @param paramJson
     * @param itemEntityList
     * @param dimension
     * @throws Exception
     */
    private static void buildPackageStruct(File rootDir, TreeNode rootNode, Map<Long, List<PackSchEntConfigEntity>> xmlConfigMap, VolumeCatalogueEntity entity, JSONObject paramJson, List<BaseBillCatalogueEntity> itemEntityList, String dimension) throws Exception {
        // Leaf nodes end the recursion. A folder with no configured children is still created by
        // the caller, but it stays empty.
        List<TreeNode> children = rootNode.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        // A new service is made at every recursion level, so each folder level works through its
        // own instance.
        VolumeHandleService handleService = new VolumeHandleService();
        for (TreeNode childNode : children) {
            String type = childNode.getType();
            //文件夹
            if (EafcPackSchemeConstant.Type.VAR_1.getValue().equals(type)) {
                // fileName starts as the pack name plus the extension suffix. Unless the naming
                // method is VAR_A, every item in a loop reuses this one name. All items then share
                // one folder, because createSubdirectory returns the existing directory.
                String fileName = childNode.getName();
                if (childNode.isList()) {
                    // A non-null item list is present only where the volume's bills are passed
                    // down. Per-bill recursions pass null, so inside a bill folder a cycling
                    // folder iterates that bill's related mortgage, receipt or invoice lists
                    // instead.
                    if (itemEntityList != null) {
                        for (BaseBillCatalogueEntity baseBillEntity : itemEntityList) {
                            // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                            if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                                fileName = getFileName(childNode, baseBillEntity);
                            }
                            File file = createSubdirectory(rootDir, fileName);
                            // If the folder cannot be created, for example because a file with
                            // that name exists, requireNonNull throws. generatePackage then wraps
                            // the error.
                            logger.info("生成文件夹: {}", Objects.requireNonNull(file).getPath());
                            // 生成记账单及附件
                            createBillFile(baseBillEntity, handleService, file, rootDir);
                            JSONObject param = new JSONObject();
                            // In dimension VAR_B each bill gets a copy of paramJson, so its
                            // templates also see the volume, and later siblings keep this level's
                            // "data" rather than the last bill.
                            if(EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                                param.putAll(paramJson);
                                param.put("data", baseBillEntity);
                            }else{
                                param.put("data", baseBillEntity);
                            }
                            String billMateId = baseBillEntity.getBillMateId();
                            Map<String, Object> businessTypeValueMap = baseBillEntity.getBussinessTypeValueMap();
                            // The bill's business-type values are also put under its bill mate id,
                            // so templates can address them by that id.
                            param.put(billMateId, businessTypeValueMap);
                            buildPackageStruct(file, childNode, xmlConfigMap, entity, param, null, dimension);
                        }
                    } else {
                        String associatedBsType = childNode.getAssociatedBsType();
                        // Here "data" must be a bill, which holds inside a per-bill folder where
                        // the item list is null. Any other value type would fail this cast.
                        BaseBillCatalogueEntity billEntity = (BaseBillCatalogueEntity) paramJson.get("data");
                        // Only "DY", "HD" and "FP" have loops. Any other associated type under a
                        // null item list creates nothing for this node.
                        if ("DY".equals(associatedBsType)) {//抵押设置为循环
                            List<BaseBillCatalogueEntity> relBillList = billEntity.getRelBillList();
                            if (relBillList != null && !relBillList.isEmpty()) {
                                for (BaseBillCatalogueEntity baseBillEntity : relBillList) {
                                    // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                                    if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                                        fileName = getFileName(childNode, baseBillEntity);
                                    }
                                    File file = createSubdirectory(rootDir, fileName);
                                    logger.info("生成文件夹: {}", file.getPath());
                                    // 生成记账单及附件
                                    createBillFile(baseBillEntity, handleService, file, rootDir);
                                    JSONObject param = new JSONObject();
                                    if(EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                                        param.putAll(paramJson);
                                        param.put("data", baseBillEntity);
                                    }else{
                                        param.put("data", baseBillEntity);
                                    }
                                    String billMateId = baseBillEntity.getBillMateId();
                                    Map<String, Object> businessTypeValueMap = baseBillEntity.getBussinessTypeValueMap();
                                    param.put(billMateId, businessTypeValueMap);
                                    buildPackageStruct(file, childNode, xmlConfigMap, entity, param, null, dimension);
                                }
                            }
                        } else if ("HD".equals(associatedBsType)) {//回单设置为循环
                            List<BaseBillCatalogueEntity> relBankList = billEntity.getRelBankList();
                            if (relBankList != null && !relBankList.isEmpty()) {
                                for (BaseBillCatalogueEntity baseBillEntity : relBankList) {
                                    // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                                    if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                                        fileName = getFileName(childNode, baseBillEntity);
                                    }
                                    File file = createSubdirectory(rootDir, fileName);
                                    logger.info("生成文件夹: {}", file.getPath());
                                    // 生成记账单及附件
                                    createBillFile(baseBillEntity, handleService, file, rootDir);
                                    JSONObject param = new JSONObject();
                                    if(EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                                        param.putAll(paramJson);
                                        param.put("data", baseBillEntity);
                                    }else{
                                        param.put("data", baseBillEntity);
                                    }
                                    String billMateId = baseBillEntity.getBillMateId();
                                    Map<String, Object> businessTypeValueMap = baseBillEntity.getBussinessTypeValueMap();
                                    param.put(billMateId, businessTypeValueMap);
                                    buildPackageStruct(file, childNode, xmlConfigMap, entity, param, null, dimension);
                                }
                            }
                        } else if ("FP".equals(associatedBsType)) {//查询发票设置为循环
                            List<BaseBillCatalogueEntity> relInvoiceList = billEntity.getRelInvoiceList();
                            if (relInvoiceList != null && !relInvoiceList.isEmpty()) {
                                for (BaseBillCatalogueEntity baseBillEntity : relInvoiceList) {
                                    // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                                    if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                                        fileName = getFileName(childNode, baseBillEntity);
                                    }
                                    File file = createSubdirectory(rootDir, fileName);
                                    logger.info("生成文件夹: {}", file.getPath());
                                    // 生成记账单及附件
                                    createBillFile(baseBillEntity, handleService, file, rootDir);
                                    JSONObject param = new JSONObject();
                                    if(EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                                        param.putAll(paramJson);
                                        param.put("data", baseBillEntity);
                                    }else{
                                        param.put("data", baseBillEntity);
                                    }
                                    String billMateId = baseBillEntity.getBillMateId();
                                    Map<String, Object> businessTypeValueMap = baseBillEntity.getBussinessTypeValueMap();
                                    param.put(billMateId, businessTypeValueMap);
                                    buildPackageStruct(file, childNode, xmlConfigMap, entity, param, null, dimension);
                                }
                            }
                        }
                    }
                    // This runs after a cycling folder's loop. A receive register file among later
                    // siblings reads the value, so the register node must come after the list
                    // folder in the config order. Nested levels call this with a null list.
                    entity.setCurrentFileSize(handleService.getCurrentFileSize(itemEntityList) + "");
                } else {
                    // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                    if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                        // A non-cycling folder is always named from the volume entity, even when
                        // it sits inside a bill folder.
                        fileName = getFileName(childNode, entity);
                    }
                    File file = createSubdirectory(rootDir, fileName);
                    logger.info("生成文件夹: {}", Objects.requireNonNull(file).getPath());
                    // The same params and item list pass through unchanged, so a plain folder is
                    // transparent: cycling nodes beneath it still loop over all bills.
                    buildPackageStruct(file, childNode, xmlConfigMap, entity, paramJson, itemEntityList, dimension);
                }
                //文件
            } else {
                String fileName = childNode.getName();
                if (childNode.isList()) {
                    //配置项是否循环
                    if (itemEntityList != null) {
                        // The template is built once per node and reused for each bill. A null
                        // template skips only this node; its siblings continue.
                        Template template = genTemplate(xmlConfigMap, childNode, handleService);
                        if (template == null) {
                            logger.error("生成模板为空，请检查配置信息。");
                            continue;
                        }
                        for (BaseBillCatalogueEntity baseBillEntity : itemEntityList) {
                            // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                            if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                                fileName = getFileName(childNode, baseBillEntity);
                            }
                            JSONObject param = new JSONObject();
                            if(EafcPackSchemeConstant.Dimension.VAR_B.getValue().equals(dimension)){
                                param.putAll(paramJson);
                                param.put("data", baseBillEntity);
                            }else{
                                param.put("data", baseBillEntity);
                            }
                            String billMateId = baseBillEntity.getBillMateId();
                            Map<String, Object> businessTypeValueMap = baseBillEntity.getBussinessTypeValueMap();
                            param.put(billMateId, businessTypeValueMap);
                            // Each bill's file is written directly into the current folder.
                            // Without VAR_A naming all bills target the same file name.
                            generatorFile(rootDir, childNode, fileName, handleService, param, template);
                        }
                    }
                } else {
                    // 判断是否命名方式是需要根据配置生成名称时，重新设置文件名称
                    if (EafcPackSchemeConstant.Namingmethod.VAR_A.getValue().equals(childNode.getNamingMethod())) {
                        // The name comes from the current "data": the volume at the top level, or
                        // the bill inside a per-bill folder. Naming logics that cast to
                        // VolumeCatalogueEntity need the volume.
                        Object data = paramJson.get("data");
                        fileName = getFileName(childNode, data);
                    }
                    String extension = childNode.getExtension();
                    //构建电子文件移交接收登记表
                    if (EafcPackSchemeConstant.Extension.VAR_4.getValue().equals(extension)
                            || EafcPackSchemeConstant.Extension.VAR_5.getValue().equals(extension)) {
                        // The file count is the number of bills passed down. A register node
                        // therefore belongs at a level where the item list is not null.
                        createReceiveRegisterFile(rootDir, itemEntityList.size(), entity,
                                childNode.getTpl(), fileName);
                        //构建xlsx文件（电子会计档案登记表）
                    } else if (EafcPackSchemeConstant.Extension.VAR_6.getValue().equals(extension)
                            || EafcPackSchemeConstant.Extension.VAR_7.getValue().equals(extension)) {
                        createArchiveRegisterFile(rootDir, itemEntityList, childNode.getTpl(), fileName, entity);
                    } else if (EafcPackSchemeConstant.Extension.VAR_8.getValue().equals(extension)) {
                        createPDFReceiveRegisterFile(rootDir, entity, fileName, childNode.getTpl());
                    } else {
                        // Other extensions use a stored template if the node has one, and
                        // otherwise a template generated from the node's XML entry configs.
                        Template template = genTemplate(xmlConfigMap, childNode, handleService);
                        if (template == null) {
                            logger.error("生成模板为空，请检查配置信息。");
                            continue;
                        }
                        generatorFile(rootDir, childNode, fileName, handleService, paramJson, template);
                    }
                }
            }
        }
    }

    /**
     * Builds a name from the naming logic and appends the extension's enum name as a suffix, or
     * nothing if the extension has no enum entry. Logics 1, 2, 4, 7, 8, 9, 10 and 12 cast the
     * entity to VolumeCatalogueEntity and throw for a bill. Logics 5 and 11 read the bill and
     * leave the name empty for anything else. An unmatched logic returns only the suffix.
     */
    private static String getFileName(TreeNode node, Object entity) {
        String suffix = EafcPackSchemeConstant.Extension.getEnumByValue(node.getExtension()) == null ? "" : EafcPackSchemeConstant.Extension.getEnumByValue(node.getExtension()).getName();
        String name = "";
        String namingLogic = node.getNamingLogic();
        if (EafcPackSchemeConstant.Naminglogic.VAR_1.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getYear();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_2.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getMonth();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_4.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getVolumeId();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_5.getValue().equals(namingLogic)) {
            if (entity instanceof BaseBillCatalogueEntity) {
                name = ((BaseBillCatalogueEntity) entity).getBillId();
            }
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_7.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getArchiveTypeNumber();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_8.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getCategoryTypeNumber();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_9.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getBusinessNumber();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_10.getValue().equals(namingLogic)) {
            name = ((VolumeCatalogueEntity) entity).getArchiveNum();
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_11.getValue().equals(namingLogic)) {
            if (entity instanceof BaseBillCatalogueEntity) {
                name = ((BaseBillCatalogueEntity) entity).getArchiveNum();
            }
        } else if (EafcPackSchemeConstant.Naminglogic.VAR_12.getValue().equals(namingLogic)) {
            VolumeCatalogueEntity volumeCatalogueEntity = (VolumeCatalogueEntity) entity;
            // String concatenation turns null parts into the text "null". For example, org "A",
            // year "2023" and type "B" give "A2023B".
            name = volumeCatalogueEntity.getAcrOrgName() + volumeCatalogueEntity.getYear() + volumeCatalogueEntity.getArchiveTypeName();
        }
        return name + suffix;
    }

    /**
     * 创建电子会计档案登记表
     *
     * @param rootDir
     * @param batchList
     * @param tpl
     * @param fileName
     * @param entity
     * @throws Exception
     */
    public static void createArchiveRegisterFile(File rootDir, List<BaseBillCatalogueEntity> batchList, String tpl, String fileName, VolumeCatalogueEntity entity) throws Exception {
        // The register is filled from a template under /templates/volume/ and written to the given
        // name in rootDir.
        String registerPath = rootDir.getAbsolutePath() + "/" + fileName;
        String templatePath = "/templates/volume/" + tpl;
        List<Map<String, String>> list = new ArrayList<>();
        // A file name containing "案卷" produces one row for the volume. Otherwise there is one row
        // per bill, numbered from 1; three bills give rows 1, 2 and 3.
        if (fileName.contains("案卷")) {
            Map<String, String> map = getVolumeCategoryMap(entity);
            list.add(map);
        } else {
            if (CollectionUtils.isEmpty(batchList)) {
                // Without bills a file-level register is not written, and no error is raised.
                return;
            }
            int i = 1;
            for (BaseBillCatalogueEntity baseBill : batchList) {
                Map<String, String> map = getFileCategoryMap(baseBill, i);
                list.add(map);
                i++;
            }
        }
        DeliverUtil.fillXlsxFile(registerPath, templatePath, list);
        File registerFile = FileUtils.createNewFile(registerPath);
        // The register must exist after filling, or a KDBizException is thrown.
        if (!registerFile.exists()) {
            throw new KDBizException("目录文件（电子会计档案登记表）生成失败");
        }
    }

    /**
     * One register row for a bill, keyed by the Chinese column labels that are passed to
     * DeliverUtil.fillXlsxFile.
     */
    private static Map<String, String> getFileCategoryMap(BaseBillCatalogueEntity baseBill, int i) {
        Map<String, String> map = new HashMap<>(8);
        map.put("序号", i + "");
        map.put("档号", baseBill.getArchiveNum());
        map.put("文件号", baseBill.getFileCode());
        map.put("题名", baseBill.getFileSign());
        map.put("形成日期", baseBill.getCreateTime());
        map.put("保管期限", baseBill.getStoragePeriodEnglish());
        List<FileInfoEntity> fileInfoList = baseBill.getFileInfoList();
        // With no attachments the file name and count are blank. Otherwise the first attachment's
        // name is used and the count is the list size, so three files give "3".
        map.put("电子文件名", CollectionUtils.isEmpty(fileInfoList) ? "" : fileInfoList.get(0).getFileName());
        map.put("数量", CollectionUtils.isEmpty(fileInfoList) ? "" : fileInfoList.size() + "");
        map.put("备注", baseBill.getDesc());
        return map;
    }


    /**
     * The single volume row always has sequence "1". The date range is written as "start~end", and
     * a null bound prints as "null".
     */
    private static Map<String, String> getVolumeCategoryMap(VolumeCatalogueEntity entity) {
        Map<String, String> map = new HashMap<>(8);
        map.put("序号", "1");
        map.put("档号", entity.getArchiveNum());
        map.put("类别", entity.getCategoryNumber());
        map.put("年度", entity.getYear());
        map.put("案卷号", entity.getVolume());
        map.put("题名", entity.getVolumeName());
        map.put("起止时间", entity.getBillDateStart() + "~" + entity.getBillDateEnd());
        map.put("保管期限", entity.getStoragePeriod());
        map.put("卷内件数", String.valueOf(entity.getFileCount()));
        map.put("备注", entity.getDesc());
        return map;
    }

    /**
     * 创建电子文件移交接收登记表
     *
     * @param rootDir
     * @param fileAmount
     * @param entity
     * @param tpl
     * @param fileName
     * @throws Exception
     */
    public static void createReceiveRegisterFile(File rootDir, Integer fileAmount, VolumeCatalogueEntity entity, String tpl, String fileName) throws Exception {
        // The register is filled from the template with the volume's current file size, the bill
        // count, the org name and the record time. The current file size is set earlier by the
        // list-folder step.
        String registerPath = rootDir.getPath() + "/" + fileName;
        String templatePath = "/templates/volume/" + tpl;
        DeliverUtil.handleEditDoc(templatePath, registerPath, entity.getCurrentFileSize(), fileAmount + "", "1", entity.getAcrOrgName(), entity.getRecordDetailTime());
        // This checks the same path that registerPath names. A missing output raises a
        // KDBizException.
        File registerFile = new File(rootDir, fileName);
        if (!registerFile.exists()) {
            throw new KDBizException("电子文件移交接收登记表生成失败");
        }
    }

    /**
     * 通过打印模板生成PDF登记表
     *
     * @param rootDir  目录
     * @param entity   业务实体
     * @param fileName 文件名
     * @param tpl      打印模板
     * @throws Exception
     */
    public static void createPDFReceiveRegisterFile(File rootDir, VolumeCatalogueEntity entity, String fileName, String tpl) throws Exception {
        // The volume entity is cached under its own id in a region named for that id. The id is
        // then passed as the single primary key of the print task.
        String volumeId = entity.getVolumeId();
        IAppCache appCache = AppCache.get(String.format(CACHE_EAFC_DELIVER_APPLY_PRTPL, volumeId));
        appCache.put(volumeId, entity);
        // The target file exists, possibly empty, before printing writes into it.
        File file = createFile(rootDir, fileName);
        List<Object> pkIds = new ArrayList<>();
        pkIds.add(volumeId);
        printpdf(pkIds, file, tpl);
    }

    /**
     * 按打印模板导出PDF并写入文件
     *
     * @param pkIds 单据主键id
     * @param file  目标文件
     * @param tpl   打印模板
     * @throws Exception
     */
    public static void printpdf(List<Object> pkIds, File file, String tpl) throws Exception {
        // One print task is built from the template id resolved by template number, covering all
        // the given primary keys.
        ArrayList<PrintTask> printTasks = new ArrayList<>();
        PrintTask printTask = new PrintTask();
        // 获取打印模板id
        String tplId = BosPrintServiceHelper.getTplIdByNum(tpl);
        printTask.setTplId(tplId);
        printTask.setPkIds(pkIds);
        printTasks.add(printTask);
        PrintWork work = new PrintWork();
        work.setPrintLang(PRINTLANG);
        work.setExpType(PRINTTYPE);
        work.setVerEconomizePaper(ISVERECONOMIZEPAPER);
        work.setHorEconomizePaper(ISHORECONOMIZEPAPER);
        work.setTaskList(printTasks);
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);

        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        // Every attachment the print service returns is written to the same target file.
        for (PrtAttach.AttachDetail attachDetail : attachDetails) {
            String fileUrl = attachDetail.getFilePath();
            InputStream fileInputStream = BosPrintServiceHelper.getFileInputStream(fileUrl);
            VolumeHandleService service = new VolumeHandleService();
            service.createFile(file, fileInputStream);
        }
    }

    /**
     * Appends a record for a file this class generated, such as a rendered metadata file, to the
     * bill's file list. It then refreshes the bill's count, combine type, joined names and package
     * time.
     */
    public static void createAccountBillFile(BaseBillCatalogueEntity baseBillEntity, File exportFile, VolumeHandleService handleService, String createDateTime) throws Exception {
        Set<String> fileNameSet = new LinkedHashSet<>();
        List<FileInfoEntity> fileInfoEntityList = baseBillEntity.getFileInfoList();
        // A null or empty list is replaced by a new list before the record is appended.
        if (!CollectionUtils.isNotEmpty(fileInfoEntityList)) {
            fileInfoEntityList = new ArrayList<>(10);
        }
        FileInfoEntity file = new FileInfoEntity();
        // The size is read after rendering, so it reflects the finished file.
        file.setFileSize(exportFile.length());
        file.setFileType("2");
        // Strips the characters backslash, slash, colon, asterisk, question mark, double quote,
        // angle brackets, pipe, apostrophe and ampersand. For example, "a:b.xml" becomes "ab.xml".
        // The extension below is still taken from the unstripped name.
        String resultName = exportFile.getName().replaceAll("[\\\\/:*?\"<>|'&]", "");
        file.setFileName(resultName);
        file.setFileSuffix(FilenameUtils.getExtension(exportFile.getName()));
        file.setRelationType("文档-文件");
        file.setRelationDesc("凭证-附件");
        file.setVoucherFile(false);
        file.setFileCreateTime(createDateTime);
        file.setRelatedBillId(baseBillEntity.getBillId());
        // The digest depends on the thread's sign method: MD5 for VAR_1, SM3 for VAR_2, and no
        // digest for any other value.
        if (EafcPackSchemeConstant.Signmethod.VAR_1.getValue().equals(signMethod.get())) {
            file.setFileMd5(DeliverUtil.getMd5ByFile(exportFile));
            file.setEncryptionResult(DeliverUtil.getMd5ByFile(exportFile));
        } else if (EafcPackSchemeConstant.Signmethod.VAR_2.getValue().equals(signMethod.get())) {
            file.setFileSm3(SM3Util.encryptFile(exportFile));
            file.setEncryptionResult(SM3Util.encryptFile(exportFile));
        }
        file.setEncryptionTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // The sequence number is the count before appending. With two existing files the new
        // record gets "2", continuing a numbering that starts at 0.
        file.setFileSeqNo(fileInfoEntityList.size() + "");
        String fileSign = file.getFileSign();
        if (StringUtils.isNotEmpty(fileSign)) {
            String extension = FilenameUtils.getExtension(fileSign);
            if (StringUtils.isNotEmpty(extension)) {
                fileSign = fileSign.replace("." + extension, "");
                file.setFileSign(fileSign);
            }
        }
        fileInfoEntityList.add(file);
        // The set keeps list order and collapses repeated names, so the joined names contain each
        // name once.
        fileInfoEntityList.forEach(info -> fileNameSet.add(info.getFileName()));
        logger.info("条目下文件列表信息={}", JSONObject.toJSONString(fileInfoEntityList));
        baseBillEntity.setFileInfoList(fileInfoEntityList);
        baseBillEntity.setFileTotalCnt(fileInfoEntityList.size());
        baseBillEntity.setCombineType(handleService.getBillCombineType(fileInfoEntityList));
        // fileNames lists the earlier entries' names and then this new file's name.
        baseBillEntity.setFileNames(String.join("|", fileNameSet));
        baseBillEntity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        logger.info("生成条目文件成功");
    }

    /**
     * Downloads each attachment from its URL into rootFile, records its size and digest, and
     * replaces the bill's file list with only the files actually written.
     */
    public static void createBillFile(BaseBillCatalogueEntity baseBillEntity, VolumeHandleService handleService, File rootFile, File rootDir) throws Exception {
        logger.info("开始生成条目文件，地址={}", rootFile.getPath());
        Set<String> fileNameSet = new LinkedHashSet<>();
        List<FileInfoEntity> fileInfoEntityList = baseBillEntity.getFileInfoList();
        // With no attachments the bill entity is left unchanged, including its list, count and
        // names.
        if (!CollectionUtils.isNotEmpty(fileInfoEntityList)) {
            return;
        }
        List<FileInfoEntity> fileList = new ArrayList<>();
        for (int index = 0; index < fileInfoEntityList.size(); index++) {
            FileInfoEntity file = fileInfoEntityList.get(index);
            // Only the first file with a given name is copied. For the list [a.pdf, a.pdf, b.pdf],
            // files 0 and 2 are kept and the count becomes 2.
            if (fileNameSet.contains(file.getFileName())) {
                logger.info("文件已存在，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
                continue;
            }
            String fileName = file.getFileName();
            // An empty file is created first and then filled from the URL. A download that leaves
            // no file drops the entry from the rebuilt list.
            File exportFile = createFile(rootFile, fileName);
            String fileUrl = file.getFileUrl();
            handleService.createFile(fileUrl, exportFile);
            if (!exportFile.exists()) {
                logger.error("文件不存在，fileUrl={}", fileUrl);
                continue;
            }
            file.setFileSize(exportFile.length());
            if (EafcPackSchemeConstant.Signmethod.VAR_1.getValue().equals(signMethod.get())) {
                file.setFileMd5(DeliverUtil.getMd5ByFile(exportFile));
                file.setEncryptionResult(DeliverUtil.getMd5ByFile(exportFile));
            } else if (EafcPackSchemeConstant.Signmethod.VAR_2.getValue().equals(signMethod.get())) {
                file.setFileSm3(SM3Util.encryptFile(exportFile));
                file.setEncryptionResult(SM3Util.encryptFile(exportFile));
            }
            file.setEncryptionTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            // The sequence number is the original list index, so skipped duplicates and failed
            // downloads leave gaps.
            file.setFileSeqNo(index + "");
            String fileSign = file.getFileSign();
            if (StringUtils.isNotEmpty(fileSign)) {
                String extension = FilenameUtils.getExtension(fileSign);
                if (StringUtils.isNotEmpty(extension)) {
                    // replace removes every occurrence of the extension text. For example,
                    // "invoice.pdf" becomes "invoice".
                    fileSign = fileSign.replace("." + extension, "");
                    file.setFileSign(fileSign);
                }
            }
            fileList.add(file);
            fileNameSet.add(file.getFileName());
            logger.info("生成条目文件成功，fileName={},fileUrl={}", file.getFileName(), file.getFileUrl());
        }
        logger.info("条目下文件列表信息={}", JSONObject.toJSONString(fileList));
        // The bill's file list, count, combine type and names now describe only the copied files.
        baseBillEntity.setFileInfoList(fileList);
        baseBillEntity.setFileTotalCnt(fileList.size());
        baseBillEntity.setCombineType(handleService.getBillCombineType(fileList));
        baseBillEntity.setFileNames(String.join("|", fileNameSet));
        baseBillEntity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        logger.info("生成条目文件成功");
    }

    /**
     * 生成模板方法
     *
     * @param xmlConfigMap
     * @param childNode
     * @param handleService
     * @return
     */
    private static Template genTemplate(Map<Long, List<PackSchEntConfigEntity>> xmlConfigMap, TreeNode childNode, VolumeHandleService handleService) {
        // A non-empty node template is used as is, with the flag false. Otherwise an XML template
        // is generated from the node's entry configs, with the flag true. A node without configs
        // yields null, and callers skip it.
        Template template = null;
        try {
            if (childNode.getTpl() != null && !childNode.getTpl().isEmpty()) {
                template = handleService.generateTemplate(childNode.getTpl(), childNode.getId(), false);
            } else {
                // The string node id is parsed to Long to match the map keys. A non-numeric id
                // throws and ends up as the business error below.
                List<PackSchEntConfigEntity> packSchemeXmlList = xmlConfigMap.get(Long.valueOf(childNode.getId()));
                if (packSchemeXmlList == null || packSchemeXmlList.isEmpty()) {
                    return template;
                }
                String xmlGeneratorTpl = xmlGeneratorTpl(packSchemeXmlList, childNode);
                template = handleService.generateTemplate(xmlGeneratorTpl, childNode.getId(), true);
            }
            return template;
        } catch (Exception e) {
            // Any failure, including one from XML generation, becomes a generic KDBizException.
            logger.error("生成模版失败", e);
            throw new KDBizException("生成模版失败！");
        }
    }

    /**
     * 按模板生成文件方法
     *
     * @param rootDir
     * @param childNode
     * @param fileName
     * @param handleService
     * @param paramJson
     * @param template
     * @throws IOException
     */
    private static void generatorFile(File rootDir, TreeNode childNode, String fileName, VolumeHandleService handleService, JSONObject paramJson, Template template) throws IOException {
        try {
            // The file is created before rendering, and the timestamp is taken before rendering as
            // well. The metadata record therefore carries the render start time.
            File file = createFile(rootDir, fileName);
            String createDateTime = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            handleService.createFileByTemplate(file, paramJson, template);
            if (!file.exists()) {
                logger.info("生成文件失败，{}：", fileName);
                throw new KDBizException(fileName + "生成文件失败");
            }
            Object data = paramJson.get("data");
            // Only bill-level output gets a signature, a relative address and optional metadata
            // registration. Files rendered with the volume as "data" are only written.
            if (data instanceof BaseBillCatalogueEntity) {
                BaseBillCatalogueEntity billEntity = (BaseBillCatalogueEntity) data;
                //计算和更新签名值
                DeliverUtil.updateSignResultNew(file, signMethod.get());
                if (EafcPackSchemeConstant.Signmethod.VAR_2.getValue().equals(signMethod.get())) {
                    // Under VAR_2 the bill also keeps a Base64 SM3 digest of the rendered file's
                    // bytes.
                    billEntity.setFileMetaDataXmlSM3(SM3Util.doDigestToBase64Str(FileUtils.fileToBytes(file)));
                }
                //相对路径
                billEntity.setBillRelativeAddress(DeliverUtil.getUnixRelativePath(file.getPath(), rootDir.getParent()));
                //配置为写入元数据时，将该文件加入条目文件信息列表
                if (childNode.isWriteMetadata()) {
                    // Nodes marked to write metadata add the rendered file to the bill's file list
                    // through createAccountBillFile.
                    createAccountBillFile(billEntity, file, handleService, createDateTime);
                }
            }
            logger.info("生成文件成功: {}", file.getPath());
        } catch (Exception e) {
            logger.error("生成文件失败", e);
            throw new KDBizException(fileName + "生成文件失败");
        }
    }

    /**
     * xml模板生成方法
     *
     * @param packSchemeXmlList
     * @param node
     */
    private static String xmlGeneratorTpl(List<PackSchEntConfigEntity> packSchemeXmlList, TreeNode node) {
        // A failure is logged and rethrown, and genTemplate reports it as a business error.
        String xmlTemplate = null;
        try {
            // 根据xml配置列表，构建xml 文件节点树
            TreeNode root = buildXmlTree(packSchemeXmlList);
            // 根据Xml树 生成模板
            xmlTemplate = XmlGenerator.generateXmlTemplate(root);

            // The generated template text is logged in full.
            logger.info(node.getId() + "_template.ftl 模板已生成: " + xmlTemplate);
        } catch (Exception e) {
            logger.error(node.getId() + "_template.ftl 模板生成失敗", e);
            throw e;
        }
        return xmlTemplate;
    }

    /**
     * 根据包结构配置信息生成包结构树方法
     *
     * @param collection
     * @return
     */
    private static TreeNode buildPackageStructureTreeList(List<PackageStructureConfigEntity> collection) {
        // Each config becomes one node, named pack name plus extension suffix, with the parent id
        // stringified and the cycle flag mapped to isList. The collection must not be null.
        // BuildTreeNodeHelper links the nodes and returns the root.
        List<TreeNode> treeNodeList = new ArrayList<>(collection.size());
        // 遍历包结构配置，创建 TreeNode 并构建树形结构
        for (PackageStructureConfigEntity entry : collection) {
            String parentId = String.valueOf(entry.getPid());
            String id = String.valueOf(entry.getId());
            String packName = entry.getPackName();
            String extension = entry.getExtension();
            String type = entry.getType();
            String tpl = entry.getTpl();
            String namingMethod = entry.getNamingMethod();
            String namingLogic = entry.getNamingLogic();
            String associatedBsType = entry.getAssociatedBsType();
            String suffix = EafcPackSchemeConstant.Extension.getEnumByValue(extension) == null ? "" : EafcPackSchemeConstant.Extension.getEnumByValue(extension).getName();
            TreeNode node = new TreeNode(parentId, id, packName + suffix);
            node.setType(type);
            node.setTpl(tpl);
            node.setExtension(extension);
            node.setNamingMethod(namingMethod);
            node.setAssociatedBsType(associatedBsType);
            node.setWriteMetadata(entry.isWriteMetadata());
            node.setList(entry.isCycle());
            node.setNamingLogic(namingLogic);
            treeNodeList.add(node);
        }
        return BuildTreeNodeHelper.buildTree(treeNodeList);
    }

    /**
     * 判断目录是否存在，不存在则创建
     *
     * @param directory
     * @return
     */
    private static boolean createDirectory(File directory) {
        // Returns true for an existing directory or a successful mkdirs. Returns false when a
        // non-directory already exists with that name, or when mkdirs fails.
        if (directory.exists()) {
            if (directory.isDirectory()) {
                return true;
            } else {
                logger.info("同名文件已存在: " + directory.getAbsolutePath());
                return false;
            }
        } else {
            return directory.mkdirs();
        }
    }

    /**
     * 创建文件夹方法
     *
     * @param parent
     * @param directoryName
     * @return
     */
    private static File createSubdirectory(File parent, String directoryName) {
        // Returns null when the directory cannot be made, so callers that dereference the result
        // must expect that.
        File subdirectory = new File(parent, directoryName);
        if (createDirectory(subdirectory)) {
            logger.info("成功创建目录: " + subdirectory.getAbsolutePath());
            return subdirectory;
        }
        return null;
    }

    /**
     * 创建文件的工具方法
     *
     * @param parent
     * @param fileName
     * @return
     */
    private static File createFile(File parent, String fileName) throws IOException {
        // An existing file is returned untouched. A file that could not be created is still
        // returned, so callers check exists() after writing.
        File file = new File(parent, fileName);

        if (file.exists()) {
            logger.info("文件已存在: " + file.getAbsolutePath());
        } else {
            // createNewFile throws IOException when the parent directory is missing, and callers
            // pass that upward.
            if (file.createNewFile()) {
                logger.info("成功创建文件: " + file.getAbsolutePath());
            } else {
                logger.info("无法创建文件: " + file.getAbsolutePath());
            }
        }
        return file;
    }

    /**
     * 根据xml配置表信息，构建xml文件树方法
     *
     * @param packSchemeXmlList
     * @return
     */
    private static TreeNode buildXmlTree(List<PackSchEntConfigEntity> packSchemeXmlList) {
        // Only entries flagged isPack become XML nodes. The sign name becomes the element name,
        // and the value logic becomes its expression.
        List<TreeNode> treeNodeList = new ArrayList<>(packSchemeXmlList.size());
        String signName = "";
        // 遍历xml配置信息，创建 TreeNode 并构建树形结构
        for (PackSchEntConfigEntity entry : packSchemeXmlList) {
            boolean isPack = entry.isPack();
            if (!isPack) {
                continue;
            }
            try {
                String parentId = String.valueOf(entry.getParentEntryId());
                String id = String.valueOf(entry.getId());
                signName = entry.getSignName();
                TreeNode node = new TreeNode(parentId, id, signName);
                if (entry.getAttributes() != null && !entry.getAttributes().isEmpty()) {
                    node.setAttributes(entry.getAttributes());
                }
                node.setValueExpression(entry.getValTakingLogic());
                node.setList(entry.isList());
                treeNodeList.add(node);
            } catch (Exception e) {
                logger.info("signName：", e.getMessage());
            }
        }
        return BuildTreeNodeHelper.buildTree(treeNodeList);
    }

    /**
     * 创建根目录
     *
     * @param rootPath
     * @return
     */
    private static File createRootDir(String rootPath) {
        // An existing directory counts as success and is reused. Only a non-directory at the path,
        // or a failed mkdirs, returns null.
        File rootDir = new File(rootPath);
        if (!createDirectory(rootDir)) {
            logger.info("创建根目录失败或根目录已存在: " + rootDir.getAbsolutePath());
            return null;
        }
        logger.info("成功创建根目录: " + rootDir.getAbsolutePath());
        return rootDir;
    }
}
