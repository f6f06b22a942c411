/*
 * Uploads a packaged file to a remote file server chosen by the receiver configuration, and can
 * then post a signed notice naming the uploaded path. The constructor reads that configuration
 * once from the volume entity. The volume entity itself supplies only the request id for the
 * notice. receive dispatches on server type to the FTP/FTPS or SFTP upload. Each upload returns
 * the remote path, which is the form notice(String, File) sends as its file field.
 */
package kd.eafc.fm.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.constant.fm.EafcReceiverConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FtpUtil;
import kd.eafc.common.util.FtpsUtil;
import kd.eafc.common.util.HttpClientUtil;
import kd.eafc.common.util.SftpUtil;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang3.StringUtils;

public class FileServerReceiveImplService implements BaseReceiveService {
    private static final Log LOGGER = LogFactory.getLog(FileServerReceiveImplService.class);
    public static final String APPID = "eafc";

    public static final String SFTP = "_sftp";
    private VolumeCatalogueEntity volumeEntity;
    /**
     * Receiver settings read in the constructor; every upload and notice takes server,
     * credentials, directory and notice fields from here.
     */
    private ReceiverConfigEntity entity = null;

    /**
     * The volume entity must be non-null, since its receiver configuration is read immediately.
     */
    public FileServerReceiveImplService(VolumeCatalogueEntity volumeEntity) {
        this.volumeEntity = volumeEntity;
        this.entity = volumeEntity.getReceiverConfigEntity();
    }

    @Override
    public String receive(File file) throws Exception {
        // Types "1" and "2" both go through ftpUpload, which then picks FTPS or plain FTP; "4"
        // uses SFTP; any other type uploads nothing and returns null.
        String serverType = entity.getServerType();
        switch (serverType) {
            case "1":
            case "2":
                return this.ftpUpload(file);
            case "4":
                return this.sftpUpload(file);
            default:
                return null;
        }
    }

    public String sftpUpload(File file) throws Exception {
        // Without a configured directory, the default is "/eafc_sftp" followed directly by today's
        // yyyyMMdd date, so one day's files share a folder.
        String dirPath = "/eafc_sftp" + DateUtils.format(new Date(), "yyyyMMdd");
        if(StringUtils.isNotBlank(entity.getDirPath())) {
            dirPath = entity.getDirPath();
        }
        // -1 is passed when no port is configured; a non-numeric port makes Integer.parseInt throw
        // NumberFormatException before any connection is tried.
        int port = -1;
        if(StringUtils.isNotBlank(entity.getPort())) {
            port = Integer.parseInt(entity.getPort());
        }
        SftpUtil sftp = new SftpUtil(entity.getServerAddress(), port, entity.getAccount(), entity.getSecretKey());
        try {
            sftp.connect();
            sftp.upload(file.getPath(), dirPath);
        } catch (Exception e) {
            // Failures from connect or upload are logged and rethrown as a plain Exception whose
            // message appends the collected stack text to a localized prefix.
            LOGGER.error("sftpUpload error", e);
            throw new Exception(ResManager.loadKDString("SFTP上传错误：", "FileServerReceiveImplService_0", "eafc-fm", new Object[0]) + EafcUtil.collectExceptionStackMsg(e));
        }finally {
            // close runs on success and failure alike, so the session is released even when upload
            // throws.
            sftp.close();
        }
        // Returns the remote path; for example, dir "/in" and file "a.zip" give "/in/a.zip".
        return dirPath + "/"+file.getName();
    }

    public String ftpUpload(File file) throws Exception {
        // The FTP default folder differs from the SFTP one only by its prefix: "/eafc" plus the
        // yyyyMMdd date.
        String dirPath = "/eafc" + DateUtils.format(new Date(), "yyyyMMdd");
        if(StringUtils.isNotBlank(entity.getDirPath())) {
            dirPath = entity.getDirPath();
        }

        int port = -1;
        if(StringUtils.isNotBlank(entity.getPort())) {
            port = Integer.parseInt(entity.getPort());
        }
        JSONObject paramJson = new JSONObject();
        paramJson.put("serverAddress", entity.getServerAddress());
        paramJson.put("port", port);
        paramJson.put("account", entity.getAccount());
        paramJson.put("secretKey", entity.getSecretKey());
        paramJson.put("dirPath", dirPath);
        paramJson.put("fileName", file.getName());

        long startTime =System.currentTimeMillis();
        // 判断是否是ftps
        if(entity.getServerType().equals(EafcReceiverConstant.ServerType.VAR_1.getValue())){
            // Both helpers receive the same host, port, credentials, directory and file name; only
            // the transport differs.
            FtpsUtil.upload(entity.getServerAddress(), port, entity.getAccount(), entity.getSecretKey(), dirPath, file.getName(), file);
        }else{
            FtpUtil.uploadFile(entity.getServerAddress(), port, entity.getAccount(), entity.getSecretKey(), dirPath, file.getName(), file);
        }
        // Only the elapsed milliseconds are logged here; exceptions from either helper propagate
        // straight to the caller.
        LOGGER.info("档案移交-FTP上传文件，结束，耗时={}", System.currentTimeMillis()-startTime);
        return dirPath + "/"+file.getName();
    }

    @Override
    public String notice(String filePath, File file) {

        // Only the exact string "true" enables the notice; any other value returns an empty string
        // without contacting the endpoint.
        if(!entity.getNoticeFlag().equals("true")){
            return "";
        }

        // A blank path or null file also skips the notice with an empty string rather than an
        // error.
        if (StringUtils.isBlank(filePath) || file == null) {
            return "";
        }

        // sign is the file's MD5 from DeliverUtil; the rest of the body carries credentials and
        // organization fields from the receiver config plus the volume's request id.
        String sign = DeliverUtil.getMd5ByFile(file);
        JSONObject reqJson = new JSONObject();
        reqJson.put("appid", entity.getAppId());
        reqJson.put("apptoken", entity.getAppToken());
        reqJson.put("companycode", entity.getOrgNumber());
        reqJson.put("fondsname", entity.getOrgName());
        reqJson.put("reqid", volumeEntity.getReqId());
        reqJson.put("file", filePath);
        reqJson.put("sign", sign);
        long startTime =System.currentTimeMillis();
        String result = HttpClientUtil.doPost(entity.getNoticeUrl(), reqJson.toJSONString(), "UTF-8");
        // A null result from the POST counts as a call failure and raises KDBizException.
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("通知接口调用失败", "FileServerReceiveImplService_1", "eafc-fm", new Object[0]));
        }
        JSONObject resultJson = JSONObject.parseObject(result);
        // Any response whose status is not exactly "succeed" raises KDBizException with the raw
        // body appended; the raw response is returned only on success.
        if (StringUtils.isBlank(resultJson.getString("status")) || !"succeed".equals(resultJson.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("通知接口返回错误，详细信息：", "FileServerReceiveImplService_2", "eafc-fm", new Object[0]) + result);
        }

        return result;
    }

}
