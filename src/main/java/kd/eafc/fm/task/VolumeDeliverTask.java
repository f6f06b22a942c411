/*
 * Runs one archive volume handover task on a worker thread. Under a distributed lock keyed by task
 * id, it confirms the stored task is still pending, splits the volume's items into batches, builds
 * a package for each batch and sends it through a receiver service, then records the outcome on
 * the task record. The shared VolumeCatalogueEntity carries all state: for each batch, run
 * overwrites its item list, batch number, request id, counts and sizes before VolumeHandleService,
 * PackageGeneratorHelper and the receiver services read them. The receiver's reception plan picks
 * one of three packaging branches, and deliver mode plus transfer type pick the sending
 * implementation. Any exception or error after the status check marks the task failed; either way
 * the task's temporary directory is deleted, the task is saved and archive management status is
 * reset.
 */
package kd.eafc.fm.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcArchiveIntentConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.constant.fm.EafcReceiverConstant;
import kd.eafc.common.constant.syset.EafcPackSchemeConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.servicehelper.ArchiveMgmtStatusServiceHelper;
import kd.eafc.common.util.BeanUtils;
import kd.eafc.common.util.CQAuthUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.file.SM3Util;
import kd.eafc.fm.constant.ReceptionPlanEnum;
import kd.eafc.fm.helper.PackageGeneratorHelper;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.PackSchemeConfigEntity;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.TaskFileEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.service.VolumeHandleService;
import kd.eafc.fm.service.impl.ApiReceiveImplService;
import kd.eafc.fm.service.impl.FileServerReceiveImplService;
import kd.eafc.fm.service.impl.OfflineReceiveImplService;
import kd.eafc.fm.service.impl.OnlineReceiveImplService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 案卷移交任务（多线程执行）
 *
 */
public class VolumeDeliverTask implements Runnable {

    private static Log logger = LogFactory.getLog(VolumeDeliverTask.class);
    /**
     * Task data shared with every collaborator and mutated batch by batch, so after a split run it
     * holds the last batch's item list and per-batch fields rather than the whole volume's.
     */
    private VolumeCatalogueEntity entity;

    public VolumeDeliverTask(VolumeCatalogueEntity entity) {
        this.entity = entity;
    }

    /**
     * Root under which each task gets its own work directory named by task id; run deletes that
     * directory in its finally block.
     */
    private static final String APP_NUMBER_PATH = FileUtils.getDownLoadDir("DELIVER_APPLY");
    private static final String APP_ID = "EAFC";
    /**
     * Subfolder of the task directory holding one numbered folder per batch, e.g. task 42, batch 2
     * gives <download dir>/42/TEMP_FILE/2/.
     */
    private static final String TEMP_FILE_PATH = "TEMP_FILE";
    VolumeHandleService handleService = new VolumeHandleService();

    @Override
    public void run() {
        // The lock name is derived from the task id, so only runners of the same task exclude each
        // other; try-with-resources releases the lock even when the body throws.
        String lockKey = "ExecuteDeliverTask_" + entity.getTaskId();
        try (DLock lock = DLock.create("lock_" + lockKey, ResManager.loadKDString("档案移交任务处理锁", "VolumeDeliverTask_0", "eafc-fm", new Object[0]))) {
            // tryLock does not wait: a second runner for the same task only logs and leaves,
            // without touching the task record or its files.
            if (lock.tryLock()) {
                // 任务开始执行时间
                long startTime = System.currentTimeMillis();
                logger.info("档案移交-批次号：{}，任务id：{}，开始时间：{}", entity.getApplyNo(), entity.getTaskId(), DateUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
                // Per-task work directory; every batch folder and package is built beneath it,
                // which lets one deleteAll in the finally block clear them all.
                String basePath = APP_NUMBER_PATH + File.separator + entity.getTaskId() + File.separator;
                // The start time is set before the status check; the deliver date is derived from
                // it as yyyyMMdd, and the LIANG_ZI_WEI_YE branch later overwrites it with a full
                // timestamp.
                entity.setStartTime(new Date());
                // 交付日期
                entity.setDeliverDate(DateUtils.format(entity.getStartTime(), "yyyyMMdd"));

                // Returns before the inner try, so for a missing or non-pending task nothing is
                // saved, nothing is deleted and the stored status stays as it was.
                if (!canExecute()) {
                    return;
                }

                try {

                    List<BaseBillCatalogueEntity> baseBillEntityList = entity.getItemEntityList();
                    // An empty volume throws KDBizException, which the catch below turns into a
                    // failed status whose reason carries the volume id.
                    if (CollectionUtils.isEmpty(baseBillEntityList)) {
                        throw new KDBizException(ResManager.loadKDString("案卷", "VolumeDeliverTask_1", "eafc-fm", new Object[0]) + entity.getVolumeId() + ResManager.loadKDString("下没有条目，无需移交", "VolumeDeliverTask_2", "eafc-fm", new Object[0]));
                    }
                    // File count is the whole volume's item count, taken before the entity's item
                    // list is replaced by a batch; per-batch counts go into currentFileCount
                    // instead.
                    entity.setFileCount(baseBillEntityList.size());
                    // 按条目数量分包
                    Map<Integer, List<BaseBillCatalogueEntity>> batchMap = splitPackage(baseBillEntityList);
                    // 封装返回结果
                    List<TaskFileEntity> taskFileEntityList = Lists.newArrayListWithExpectedSize(16);
                    // 批次文件总大小
                    long totalSize = 0;
                    Long taskId = entity.getTaskId();
                    PackSchemeConfigEntity packSchemeConfigEntity = entity.getPackSchemeConfigEntity();
                    // Each batch is packaged and sent on its own. An exception in any batch skips
                    // the remaining batches, and because the file entries are set on the entity
                    // only after this loop, already-sent batches are not written to the task
                    // record.
                    for (Map.Entry<Integer, List<BaseBillCatalogueEntity>> entry : batchMap.entrySet()) {
                        int batchNumber = entry.getKey();
                        entity.setBatchNumber(batchNumber);
                        logger.info("档案移交-任务id：{}, 分包批次={}", entity.getTaskId(), batchNumber);
                        List<BaseBillCatalogueEntity> batchList = entry.getValue();
                        // Replaces the entity's item list so that handle services, the package
                        // helper and receiver services reading the entity see only this batch.
                        entity.setItemEntityList(batchList);

                        String rootPath = basePath + TEMP_FILE_PATH + File.separator + batchNumber + File.separator;
                        // Request id is the current millisecond time followed by
                        // DeliverUtil.getRandomStr(3); it is stored on the entity for the receiver
                        // and on this batch's file entry.
                        String reqId = System.currentTimeMillis() + DeliverUtil.getRandomStr(3);
                        entity.setReqId(reqId);
                        // 接受方配置项
                        ReceiverConfigEntity receiverConfigEntity = entity.getReceiverConfigEntity();
                        // Codes other than ZI_GUANG and LIANG_ZI_WEI_YE, including TAI_YU, fall to
                        // the last branch, which uses the pack scheme configuration.
                        String receptionPlan = receiverConfigEntity.getReceptionPlan();
                        File zipFile = null;
                        String filePath = "";
                        String response = "";
                        logger.info("封装方案receptionPlan：{}", receptionPlan);
                        // 根据紫光参数，处理文件
                        if (ReceptionPlanEnum.ZI_GUANG.getCode().equals(receptionPlan)) {
                            // Layout for this plan: rootPath/<localized folder>/ holds one folder
                            // per volume id with the bill files plus a volume-id.eep file beside
                            // it.
                            String archivePath = rootPath + ResManager.loadKDString("电子档案", "VolumeDeliverTask_3", "eafc-fm", new Object[0]) + File.separator;
                            String volumePath = archivePath + entity.getVolumeId() + File.separator;
                            handleService.createBillFile(batchList, volumePath, archivePath, taskId);
                            String volumeFilePath = archivePath + entity.getVolumeId() + ".eep";
                            entity.setCombineType(handleService.getVolumeCombineType(entity.getItemEntityList()));
                            entity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            // 设置案卷相对地址
                            entity.setVolumeRelativeAddress(DeliverUtil.getUnixRelativePath(volumeFilePath, archivePath));
                            // Stored as the raw number returned by getCurrentFileSize, with no
                            // unit, unlike the LIANG_ZI_WEI_YE branch, which converts it to kb.
                            entity.setCurrentFileSize(handleService.getCurrentFileSize(batchList) + "");
                            entity.setCurrentFileCount(handleService.getCurrentFileCount(batchList));
                            JSONObject paramJson = new JSONObject();
                            // The JSONObject holds the entity by reference, so fields set after
                            // this put, such as the notice sign code below, are still reachable
                            // through paramJson in later calls.
                            paramJson.put("data", entity);
                            handleService.createVolumeEepFile(volumeFilePath, paramJson, entity.getVolumeId());
                            // 档案目录数据文件
                            handleService.createCatalogueFile(rootPath, paramJson);
                            // Computed over the archive folder after the bill files and the eep
                            // file have been written there, and before the notice and list files
                            // are created.
                            entity.setNoticeSignCode(DeliverUtil.getSignCode(archivePath));
                            // 案卷交接通知单文件
                            handleService.createNoticeFile(rootPath, paramJson);
                            // 档案移交交接清单
                            handleService.createOtherFile(rootPath, paramJson);
                            // 档案移交接收登记表
                            handleService.createReceiveRegisterFile(rootPath, batchList.size(), entity.getCurrentFileSize(), entity.getAcrOrgName(), entity.getRecordDetailTime());
                            // 档案移交接交清单
                            handleService.createArchiveRegisterFile(rootPath, batchList);
                            logger.info("档案移交-任务id：{}, 案卷处理成功，案卷id={}", entity.getTaskId(), entity.getVolumeId());

                            // Zips the batch folder; the path returned by receive is then passed,
                            // with the zip, to notice.
                            zipFile = handleService.createZipFile(basePath, rootPath, APP_ID);
                            logger.info("档案移交-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());
                            BaseReceiveService receiveService = getReceiveService();
                            filePath = receiveService.receive(zipFile);
                            response = receiveService.notice(filePath, zipFile);
                        } else if (ReceptionPlanEnum.LIANG_ZI_WEI_YE.getCode().equals(receptionPlan)) {
                            JSONObject paramJson = new JSONObject();
                            entity.setCurrentTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            // Carrier number is "DZKJ", then today's yyyyMMdd, then a fresh long
                            // id from ID.genLongId, so each batch gets its own number.
                            entity.setCarrierNumber("DZKJ" + DateUtils.format(new Date(), "yyyyMMdd") + ID.genLongId());
                            entity.setDeliverDate(DateUtils.format(entity.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                            paramJson.put("data", entity);
                            // 创建根文件夹
                            File fileDir = FileUtils.createNewFile(rootPath);
                            FileUtils.createDir(fileDir);
                            entity.setFileCount(baseBillEntityList.size());
                            // 档案文件
                            handleService.createBillFileByLiangZiWeiYe(rootPath, batchList, entity, taskId);
                            // 档案类目文件
                            handleService.createCategoryFileByLiangZiWeiYe(rootPath, paramJson);
                            // 单位：kb
                            entity.setCurrentFileSize(DeliverUtil.bytesToKb(handleService.getCurrentFileSize(batchList)) + "kb");
                            // Here the current count is the batch's item count, while the other
                            // branches ask handleService.getCurrentFileCount.
                            entity.setCurrentFileCount(batchList.size());
                            // 通知文件
                            handleService.createNoticeFileByLiangZiWeiYe(rootPath, paramJson);

                            zipFile = handleService.createAsipFileByLiangZiWeiYe(basePath, rootPath, APP_ID);
                            logger.info("档案移交-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());
                            BaseReceiveService receiveService = getReceiveService();
                            logger.info("载体编号：{}", entity.getCarrierNumber());
                            // This plan sends with sendFile and notifies with notice(zipFile,
                            // entity) rather than the receive/notice(path, zip) pair.
                            filePath = receiveService.sendFile(zipFile,entity);
                            response = receiveService.notice(zipFile,entity);
                        } else {
                            // Combine type, timestamps and counts are set before generatePackage,
                            // because the package helper reads them from the entity.
                            entity.setCombineType(handleService.getVolumeCombineType(entity.getItemEntityList()));
                            entity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                            entity.setCurrentFileCount(handleService.getCurrentFileCount(batchList));
                            entity.setCurrentTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            entity.setFileCount(baseBillEntityList.size());

                            String packType = packSchemeConfigEntity.getPackType();
                            String dimension = packSchemeConfigEntity.getDimension();
                            // 先生成包，包中可能用到生成包的相对路径，所以先生成包
                            generatePackage(rootPath, dimension);

                            // TAI_YU uses a fixed zip name, chooses its sender by deliver mode
                            // only, and notifies with a JSON request built from the returned path.
                            if (ReceptionPlanEnum.TAI_YU.getCode().equals(receptionPlan)) {
                                String zipName = getZipName(entity);
                                // 先生成文件包
                                zipFile = getFile(packType, basePath, rootPath, zipName);

                                // 方式不同
                                BaseReceiveService receiveService = getTaiYuReceiveService();
                                filePath = receiveService.receive(zipFile);
                                JSONObject reqJson = getReqJson(filePath, entity, zipFile);
                                response = receiveService.notice(reqJson);
                            } else {
                                // 先生成文件包
                                zipFile = getFile(packType, basePath, rootPath, "");

                                // Other plans get their sender from deliver mode and transfer
                                // type; an unnamed package ("" zip name) is passed to
                                // handleService.
                                BaseReceiveService receiveService = getReceiveService();
                                logger.info("载体编号：{}", entity.getCarrierNumber());
                                filePath = receiveService.receive(zipFile);
                                response = notice(receiveService, zipFile, filePath);
                            }
                        }

                        TaskFileEntity taskFileEntity = new TaskFileEntity();
                        // Per-batch size is getAllFileSize of the batch items with a "kb" suffix,
                        // independent of the package size counted in totalSize.
                        taskFileEntity.setFileSize(handleService.getAllFileSize(batchList) + "kb");
                        taskFileEntity.setFileName(Objects.nonNull(zipFile) ? zipFile.getName() : null);
                        taskFileEntity.setFileAddress(filePath);
                        taskFileEntity.setResponse(response);
                        taskFileEntity.setReqId(reqId);
                        taskFileEntityList.add(taskFileEntity);
                        // Adds the package length in bytes; the sum is converted to kb once after
                        // the loop.
                        totalSize += Objects.nonNull(zipFile) ? zipFile.length() : 0L;
                    }
                    entity.setTotalFileSize(DeliverUtil.bytesToKb(totalSize) + "kb");
                    entity.setTaskFileEntities(taskFileEntityList);
                    entity.setTestDesc(ResManager.loadKDString("检测成功", "VolumeDeliverTask_4", "eafc-fm", new Object[0]));
                    // Reached only when every batch was packaged and sent without throwing.
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_2.getValue());

                } catch (KDBizException e) {
                    // Business exceptions keep their own message as the reason, truncated to 800
                    // characters; the two catches below add a localized prefix.
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_3.getValue());
                    entity.setReason(DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(e), 800));
                    logger.error("档案移交-业务异常，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), e);
                } catch (Exception e) {
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_3.getValue());
                    entity.setReason(ResManager.loadKDString("档案移交异常：", "VolumeDeliverTask_5", "eafc-fm", new Object[0]) + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(e), 800));
                    logger.error("档案移交-系统异常，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), e);
                } catch (Throwable e) {
                    // Catching Throwable covers Errors as well, so the status is set to failed and
                    // the task is still saved after them.
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_3.getValue());
                    entity.setReason(ResManager.loadKDString("档案移交错误：", "VolumeDeliverTask_6", "eafc-fm", new Object[0]) + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(e), 800));
                    logger.error("档案移交-系统错误，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), e);
                } finally {
                    // Runs on success and on failure, before saveTaskInfo, so no batch folder or
                    // package is left under the task directory.
                    handleService.deleteAll(basePath);
                }

                long endTime = System.currentTimeMillis();
                // Elapsed milliseconds, stored as a string.
                entity.setExecutionTime(endTime - startTime + "");
                // Saved on both outcomes; status is either the success or the failure value at
                // this point.
                saveTaskInfo();
                logger.info("档案移交-批次号：{}，任务id：{}，结束时间：{}，耗时：{}", entity.getApplyNo(), entity.getTaskId(), DateUtils.format(new Date(endTime), "yyyy-MM-dd HH:mm:ss"), entity.getExecutionTime());
            } else {
                // Another runner holds the lock for this task id.
                logger.info("同一任务不能并发处理{}", lockKey);
            }
        }
    }

    /**
     * Chooses the sender for the TAI_YU plan from deliver mode alone: offline when the mode is
     * VAR_2, otherwise online; transfer type and custom class are not consulted.
     */
    private BaseReceiveService getTaiYuReceiveService() {
        BaseReceiveService receiveService;
        if (entity.getDeliverMode().equals(EafcDeliverTaskConstant.DeliverMode.VAR_2.getValue())) {
            receiveService = new OfflineReceiveImplService(entity);
        } else {
            receiveService = new OnlineReceiveImplService(entity);
        }
        return receiveService;
    }

    /**
     * For dimension VAR_A it first sets the volume's relative address from the eep path under the
     * fixed folder name, then lets PackageGeneratorHelper write the package files for the entity's
     * current batch into rootPath.
     */
    private void generatePackage(String rootPath, String dimension) {
        if (EafcPackSchemeConstant.Dimension.VAR_A.getValue().equals(dimension)) {
            String archivePath = rootPath + "电子档案" + File.separator;
            String volumeFilePath = archivePath + entity.getVolumeId() + ".eep";
            entity.setVolumeRelativeAddress(DeliverUtil.getUnixRelativePath(volumeFilePath, archivePath));
        }
        logger.info("档案移交-任务id：{}, 案卷id={}, 生成包开始", entity.getTaskId(), entity.getVolumeId());
        PackageGeneratorHelper.generatePackage(entity, rootPath, dimension);
        logger.info("档案移交-任务id：{}, 案卷id={}, 生成包结束", entity.getTaskId(), entity.getVolumeId());
    }

    /**
     * Picks the notice call by sender type: the file server sender is notified with the uploaded
     * path and the zip, every other sender with the zip and the entity.
     */
    private String notice(BaseReceiveService receiveService, File zipFile, String filePath) {
        String response;
        if (receiveService instanceof FileServerReceiveImplService) {
            response = receiveService.notice(filePath, zipFile);
        } else {
            response = receiveService.notice(zipFile,entity);
        }
        return response;
    }

    /**
     * Pack type VAR_1 produces a zip file; any other pack type, including null, produces an ASIP
     * file; both are built from rootPath into basePath with the given name.
     */
    private File getFile(String packType, String basePath, String rootPath, String zipName) throws Exception {
        File zipFile;
        // 先生成文件包
        if (EafcPackSchemeConstant.Packtype.VAR_1.getValue().equals(packType)) {
            zipFile = handleService.createZipFile(basePath, rootPath, APP_ID, zipName);
            logger.info("档案移交-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());
        } else {
            zipFile = handleService.createAsipFile(basePath, rootPath, APP_ID, zipName);
            logger.info("档案移交-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());
        }
        return zipFile;
    }

    /**
     * 将压缩包统一命名
     *
     * @param entity
     * @return
     */
    private String getZipName(VolumeCatalogueEntity entity) {
        // Concatenates org name, year and archive type name with no separator and appends ".zip",
        // e.g. "OrgA", "Y1" and "TypeB" give "OrgAY1TypeB.zip".
        return entity.getAcrOrgName() + entity.getYear() + entity.getArchiveTypeName() + ".zip";
    }

    /**
     * TaiYu 接口通知请求参数
     *
     * @param filePath
     * @param entity
     * @param zipFile
     * @return
     */
    private JSONObject getReqJson(String filePath, VolumeCatalogueEntity entity, File zipFile) throws IOException {
        // Account and tenant come from the current request context, so this must run on a thread
        // where RequestContext is set.
        String accountId = RequestContext.get().getAccountId();
        String tenantId = RequestContext.get().getTenantId();
        Map<String, String> paramMap = ConfigHelper.getValueMap("taiyu_api_");
        String user = paramMap.get("taiyu_api_user");
        String userType = paramMap.get("taiyu_api_user_type");
        String appId = paramMap.get("taiyu_api_app_id");
        String appSecret = paramMap.get("taiyu_api_app_secret");
        String erpUrl = paramMap.get("taiyu_api_base_url");
        // Returns null, with only an info log, when any taiyu_api_ parameter or the tenant or
        // account id is empty.
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(userType) || StringUtil.isEmpty(tenantId) || StringUtil.isEmpty(accountId) || StringUtil.isEmpty(appId) || StringUtil.isEmpty(appSecret) || StringUtil.isEmpty(erpUrl)) {
            logger.info("未配置以'taiyu_api_'开头的全局参数");
            return null;
        }
        // 获取access_token
        String accessToken = CQAuthUtil.getAccessToken(tenantId, accountId, appId, appSecret, user, userType, erpUrl);
        // The access token obtained with the configured app credentials is appended to the
        // download URL below, whose path parameter is URL-encoded as UTF-8.
        JSONObject reqJson = new JSONObject();
        // 数据上报路径
        String dataPath = String.format("%s/attachment/download.do?path=%s&access_token=%s", erpUrl, URLEncoder.encode(filePath, StandardCharsets.UTF_8), accessToken);
        reqJson.put("dataPath", dataPath);
        reqJson.put("deptName", entity.getAcrOrgName());
        reqJson.put("deptCode", entity.getArcOrgRemark());
        reqJson.put("dataName", zipFile.getName());
        // SM3Util.encryptFile yields the SM3 digest of the zip file's bytes.
        reqJson.put("sm3", SM3Util.encryptFile(zipFile));

        return reqJson;
    }

    /**
     * 判断任务是否允许继续执行
     *
     * @return
     */
    public boolean canExecute() {
        // Reloads the task record so the decision uses the stored status, not the entity's copy.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "eafc_deliver_task");
        if (task == null) {
            logger.error("无效的任务，任务id：{}", entity.getTaskId());
            return false;
        }

        // 只允许执行待执行状态的任务
        if (task.getString("eafc_status").equals(EafcDeliverTaskConstant.Status.VAR_1.getValue())) {
            return true;
        } else {
            entity.setStatus(task.getString("eafc_status"));
            logger.info("该任务状态={}，无需再次执行，任务id：{}", EafcDeliverTaskConstant.Status.getEnumByValue(task.getString("eafc_status")).getName(), entity.getTaskId());
            return false;
        }
    }

    /**
     * 案卷分包逻辑
     *
     * @param baseBillEntityList
     * @return
     */
    public Map<Integer, List<BaseBillCatalogueEntity>> splitPackage(List<BaseBillCatalogueEntity> baseBillEntityList) {
        // Split flag is compared with the literal string "true"; any other value puts all items in
        // one batch.
        String splitFlag = entity.getReceiverConfigEntity().getSplitFlag();
        // 分批次处理逻辑
        Map<Integer, List<BaseBillCatalogueEntity>> batchMap = new HashMap<>();
        int batchNumber = 1;
        if (splitFlag.equals("true")) {
            // 根据接受方参数，获取每包条目数量
            int batchSize = entity.getReceiverConfigEntity().getSplitFileSize();
            // Fixed-size slices numbered from 1, e.g. 5 items with size 2 give {1: items 0-1, 2:
            // items 2-3, 3: item 4}.
            for (int i = 0; i < baseBillEntityList.size(); i += batchSize) {
                int end = Math.min(i + batchSize, baseBillEntityList.size());
                // subList returns views backed by the original item list, not copies.
                List<BaseBillCatalogueEntity> subList = baseBillEntityList.subList(i, end);
                batchMap.put(batchNumber++, subList);
            }
        } else {
            // 不分包
            batchMap.put(batchNumber, baseBillEntityList);
        }
        // When splitting is off, the map has a single entry, key 1, holding the whole list.
        return batchMap;
    }

    /**
     * 保存移交任务信息
     *
     */
    public void saveTaskInfo() {
        // Returns without saving when the task record no longer exists, which also skips the
        // archive status reset.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "eafc_deliver_task");
        if (task == null) {
            return;
        }
        task.set("eafc_status", entity.getStatus());
        task.set("eafc_execution_time", entity.getExecutionTime());
        // Reason and test description are written as the entity holds them, null included, so a
        // failed run leaves the test description empty.
        task.set("eafc_reason", entity.getReason());
        task.set("eafc_start_time", entity.getStartTime());
        task.set("eafc_test_desc", entity.getTestDesc());
        task.set("eafc_total_size", entity.getTotalFileSize());

        List<TaskFileEntity> taskFileEntities = entity.getTaskFileEntities();
        // File entries are rewritten only on success with at least one entry; on failure the
        // record's existing entries are left as they were.
        if (CollectionUtils.isNotEmpty(taskFileEntities) && entity.getStatus().equals(EafcDeliverTaskConstant.Status.VAR_2.getValue())) {
            DynamicObjectCollection taskCollection = task.getDynamicObjectCollection("eafc_entryentity_file");
            // Clearing first makes the entries reflect this run only, one row per batch.
            taskCollection.clear();

            for (TaskFileEntity taskFileEntity : taskFileEntities) {
                DynamicObject item = taskCollection.addNew();
                item.set("eafc_file_address", taskFileEntity.getFileAddress());
                item.set("eafc_file_name", taskFileEntity.getFileName());
                item.set("eafc_file_size", taskFileEntity.getFileSize());
                item.set("eafc_response_tag", taskFileEntity.getResponse());
                item.set("eafc_req_id", taskFileEntity.getReqId());
            }
        }
        // Saves the status before resetting archive status, so the task record is stored even if
        // the reset throws.
        SaveServiceHelper.save(new DynamicObject[]{task});

        // 任务处理完成（传输成功或失败）后，重置档案管理状态
        if (entity.getStatus().equals(EafcDeliverTaskConstant.Status.VAR_2.getValue())
                || entity.getStatus().equals(EafcDeliverTaskConstant.Status.VAR_3.getValue())) {
            // Both the success and the failure status reset the archive management status; other
            // statuses leave it unchanged.
            resetArchiveMgmtStatus();
        }
    }

    /**
     * 移交任务完成后将案卷及卷内文件的档案管理状态重置为已归档。
     */
    private void resetArchiveMgmtStatus() {
        // 按件移交的任务没有案卷：重置任务条目中的文件
        if (StringUtils.isEmpty(entity.getVolumeId())) {
            // Reloads the task to read its item rows; each row's eafc_relation_id is parsed as a
            // long and reset as a FILE.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "eafc_deliver_task");
            for (DynamicObject item : task.getDynamicObjectCollection("eafc_entryentity")) {
                ArchiveMgmtStatusServiceHelper.resetToArchived(Long.valueOf(item.getString("eafc_relation_id")),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            }
            return;
        }
        // The volume id string must parse as a long, or Long.valueOf throws.
        Long volumeId = Long.valueOf(entity.getVolumeId());
        ArchiveMgmtStatusServiceHelper.resetToArchived(volumeId,
                EafcArchiveIntentConstant.ArchiveType.VOLUME.getValue());
        // Every base bill whose volume relation field equals this volume id is reset as a FILE,
        // not only the items that were handed over.
        List<Object> fileIdObjs = QueryServiceHelper.queryPrimaryKeys(
                "eafc_base_bill",
                new QFilter[]{new QFilter("eafc_volume_relationid", "=", volumeId)},
                null, -1);
        // A null or empty result resets only the volume.
        if (fileIdObjs != null && !fileIdObjs.isEmpty()) {
            for (Object pkObj : fileIdObjs) {
                ArchiveMgmtStatusServiceHelper.resetToArchived(
                        Long.valueOf(pkObj.toString()),
                        EafcArchiveIntentConstant.ArchiveType.FILE.getValue());
            }
        }
    }

    /**
     * 根据移交模式和传输方式，获取发送文件的实现类
     *
     * @return
     * @throws Exception
     */
    public BaseReceiveService getReceiveService() throws Exception {
        // 离线移交
        if (entity.getDeliverMode().equals(EafcDeliverTaskConstant.DeliverMode.VAR_2.getValue())) {
            // Offline deliver mode wins over any transfer type setting.
            return new OfflineReceiveImplService(entity);
        }
        // 根据传输接口，使用不同的实现类
        if (entity.getReceiverConfigEntity().getTransferType().equals(EafcReceiverConstant.TransferType.VAR_1.getValue())) {
            return new ApiReceiveImplService(entity);
        } else if (entity.getReceiverConfigEntity().getTransferType().equals(EafcReceiverConstant.TransferType.VAR_3.getValue())) {
            // Custom transfer instantiates the configured class by name. It fails the task when no
            // class is configured or the class is not a BaseReceiveService.
            ReceiverConfigEntity receiverConfigEntity = entity.getReceiverConfigEntity();
            String customizeClass = receiverConfigEntity.getCustomizeClass();
            if (StringUtils.isNotEmpty(customizeClass)) {
                Object bean = BeanUtils.getNewBean(customizeClass);
                if (bean instanceof BaseReceiveService) {
                    return (BaseReceiveService) bean;
                }
            }
            throw new KDBizException(ResManager.loadKDString("自定义实现类配置无效：", "VolumeDeliverTask_7", "eafc-fm", new Object[0]) + customizeClass);
        }else {
            // Default for every transfer type other than VAR_1 and VAR_3.
            return new FileServerReceiveImplService(entity);
        }
    }


    /**
     * 自定义方式实现接口，返回值统一
     *
     * @param zipFile
     * @return
     */
    public Map<String, String> getReceiveService(File zipFile) throws Exception {
        // Sends through the configured custom class and returns its results under the keys
        // "filePath" and "response".
        Map<String, String> resultMap = new HashMap<>();
        String filePath = "";
        String response = "";
        BaseReceiveService receiveService = null;
        ReceiverConfigEntity receiverConfigEntity = entity.getReceiverConfigEntity();
        String customizeClass = receiverConfigEntity.getCustomizeClass();

        // Without a custom class, or when the class is not a BaseReceiveService, nothing is sent
        // and both values stay empty strings.
        if (StringUtils.isNotEmpty(customizeClass)) {
            Object bean = BeanUtils.getNewBean(customizeClass);
            if (bean instanceof BaseReceiveService) {
                receiveService = (BaseReceiveService) bean;

                // Uses the sendFile and notice(zipFile, entity) pair, the same calls the
                // LIANG_ZI_WEI_YE branch makes.
                filePath = receiveService.sendFile(zipFile,entity);
                response = receiveService.notice(zipFile,entity);
            }
        }
        resultMap.put("filePath", filePath);
        resultMap.put("response", response);
        return resultMap;
    }
}
