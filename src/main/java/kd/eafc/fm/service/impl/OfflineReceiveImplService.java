/*
 * Stores a packaged file in the platform attachment file service, records it as a finished
 * download job, then messages the submitter of the matching deliver application. receive uploads
 * the file under a unique path. It then builds an eafc_download_mag record, taking the name from
 * getDownloadName and the operator from getUserInfo, and saves it. Only after that does it send
 * the system message. All three notice overloads return null, so no external endpoint is called.
 */
package kd.eafc.fm.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang.StringUtils;

public class OfflineReceiveImplService implements BaseReceiveService {

    private static final Log LOGGER = LogFactory.getLog(OfflineReceiveImplService.class);
    /**
     * One attachment file service instance is shared by all objects of this class.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Base directory for uploads, resolved per instance through EafcUtil under the
     * DELIVER_APPLY_DOWNLOAD key.
     */
    private final String SAVE_PATH = EafcUtil.getInvoiceDir("DELIVER_APPLY_DOWNLOAD");
    private VolumeCatalogueEntity volumeEntity;
    private ReceiverConfigEntity entity;

    public OfflineReceiveImplService(VolumeCatalogueEntity volumeEntity) {
        this.volumeEntity = volumeEntity;
        this.entity = volumeEntity.getReceiverConfigEntity();
    }

    @Override
    public String receive(File file) {
        String uploadId = null;
        // A random UUID folder keeps uploads of same-named files apart, e.g. SAVE_PATH + uuid +
        // "/a.zip".
        String attachmentUrl = SAVE_PATH + UUID.randomUUID() + "/" + file.getName();
        // try-with-resources closes the stream whether or not the upload succeeds.
        try(InputStream zipIn = Files.newInputStream(file.toPath())){
            FileItem fileItem = new FileItem(file.getName(), attachmentUrl, zipIn);
            // Asks the file service to create a new file rather than fail when the target path
            // already exists.
            fileItem.setCreateNewFileWhenExists(true);
            // The id returned here is stored as the job's download url and is also what receive
            // returns.
            uploadId = fileService.upload(fileItem);
        }catch (IOException e){
            // Only IOException from opening or reading the file becomes KDBizException; the log
            // records the target path, not the cause.
            LOGGER.error("档案移交-上传文件服务器异常，attachmentUrl={}", attachmentUrl);
            throw new KDBizException(ResManager.loadKDString("档案移交-上传文件服务器失败", "OfflineReceiveImplService_0", "eafc-fm", new Object[0]));
        }
        String downloadName = getDownloadName();

        //封装下载管理数据
        DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject("eafc_download_mag");
        // The job number is the volume's task id, and both timestamps take the current time.
        magDyObj.set("billno", volumeEntity.getTaskId());
        magDyObj.set("eafc_name", downloadName);
        magDyObj.set("createtime", new Date());
        magDyObj.set("modifytime", new Date());
        // getUserInfo may return null, leaving the operator empty when no user id is set or no
        // user matches.
        magDyObj.set("eafc_opt_user", getUserInfo());
        // The job is stored as already complete: progress "100%", status "2" and operation time 1.
        magDyObj.set("eafc_taskprocess", "100%");
        magDyObj.set("eafc_taskstatus", "2");
        magDyObj.set("eafc_operation_time", 1);
        magDyObj.set("eafc_des_status",ResManager.loadKDString("文件已生成","OfflineReceiveImplService_1", "eafc-fm", new Object[0]));
        magDyObj.set("eafc_downloadurl", uploadId);
        // The record is saved before the message is sent, so the named job is already stored when
        // the notification refers to it.
        SaveServiceHelper.save(new DynamicObject[]{magDyObj});

        //发出消息
        sendCreateFileMsg(downloadName);
        return uploadId;
    }

    /**
     * Finds the deliver application by the volume's apply number; if none is found, no message is
     * sent and receive still returns normally.
     */
    private void sendCreateFileMsg(String downloadName) {

        QFilter applyQf = new QFilter("eafc_apply_no", "=", volumeEntity.getApplyNo());
        DynamicObject deliverObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_apply", EafcUtil.getAllFieldSql("eafc_deliver_apply"), new QFilter[]{applyQf});
        if(deliverObject == null){
            return ;
        }
        // The recipient is the single user held in the application's eafc_deliver_user field.
        Long userId = deliverObject.getDynamicObject("eafc_deliver_user").getLong("id");
        // %S prints the apply number in upper case, while %s leaves the job name unchanged.
        String content = String.format(ResManager.loadKDString("移交申请单：%S，已完成信息包生成，作业名称：%s，可到档案云-档案管理-档案下载中下载到本地！", "OfflineReceiveImplService_2", "eafc-fm", new Object[0]), volumeEntity.getApplyNo(), downloadName);
        String title = ResManager.loadKDString("档案移交消息通知", "OfflineReceiveImplService_3", "eafc-fm", new Object[0]);
        DeliverUtil.sendSysMsg(title, Collections.singletonList(userId), content);
    }

    /**
     * Example: outputType "2", apply number A1 and task number T1 give the backup label +
     * "_A1_T1"; outputType null or "1" with null volume id, task T1 and batch 3 give the deliver
     * label + "_T1_3".
     */
    private String getDownloadName() {
        //作业名：档案移交_任务编号_卷号_打包序号；备份：档案备份_申请单号_任务编号
        //移交打包类型（outputType）：为空或1时档案移交，其余为档案备份

        String outputType = volumeEntity.getOutputType();
        // commons-lang isEmpty treats only null and "" as empty, so a whitespace-only type selects
        // backup mode.
        if (!StringUtils.isEmpty(outputType) && !"1".equals(outputType)){
            //备份模式
            return ResManager.loadKDString("档案备份", "OfflineReceiveImplService_5", "eafc-fm", new Object[0]) + "_"+ volumeEntity.getApplyNo() +"_"+volumeEntity.getTaskNo();
        }else {
            // 移交模式
            String volumeId = volumeEntity.getVolumeId() == null ? "" : volumeEntity.getVolumeId() + "_";
            return ResManager.loadKDString("档案移交", "OfflineReceiveImplService_4", "eafc-fm", new Object[0]) + "_" + volumeEntity.getTaskNo() + "_"+ volumeId + volumeEntity.getBatchNumber();
        }

    }

    /**
     * Returns the first bos_user whose id matches the volume's user id, loading only id, name and
     * number; a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    private DynamicObject getUserInfo() {
        if (StringUtils.isNotEmpty(volumeEntity.getUserId())) {
            Long userOptIdLong = Long.parseLong(volumeEntity.getUserId());
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name,number" ,
                    new QFilter("id", "=",userOptIdLong).toArray());
            if (users != null && users.length > 0){
                return users[0];
            }
        }
        return null;
    }

    /**
     * All three notice overloads ignore their arguments and return null.
     */
    @Override
    public String notice(String filePath, File file) {
        return null;
    }

    @Override
    public String notice(File file, VolumeCatalogueEntity entity) {
        return null;
    }

    @Override
    public String notice(JSONObject object) {
        return null;
    }

}
