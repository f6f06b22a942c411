package kd.eafc.fm.service;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import kd.eafc.fm.model.VolumeCatalogueEntity;

/**
 * @Description 接收接口
 */
public interface BaseReceiveService {


    /**
     * Default returns an empty string, so implementations that never send files need not override
     * it.
     */
    default String sendFile(File file, VolumeCatalogueEntity catalogueEntity){
        return "";
    }

    /**
     * 接收文件
     *
     * @param receiveObjectFile
     * @return
     */
    String receive(File receiveObjectFile) throws Exception;


    /**
     * 通知
     *
     * @param filePath
     * @return
     */
    String notice(String filePath,File receiveObjectFile);

    /**
     * 通知结果
     * @param receiveObjectFile
     * @return
     */
    default String notice(File receiveObjectFile,VolumeCatalogueEntity catalogueEntity){
        // Empty-string defaults let implementations support only the notice variants they use.
        return "";
    }

    /**
     * 通知结果
     * @param reqJson
     * @return
     */
    default String notice(JSONObject reqJson) {
        return "";
    }
}
