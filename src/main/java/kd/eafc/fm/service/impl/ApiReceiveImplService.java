/*
 * Implements the receive service, but the constructor ignores its argument, and receive and both
 * notice overloads return null without uploading or sending anything.
 */
package kd.eafc.fm.service.impl;

import java.io.File;

import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;

public class ApiReceiveImplService implements BaseReceiveService{
    public ApiReceiveImplService(VolumeCatalogueEntity volumeEntity) {
    }

    @Override
    public String receive(File file) {
        return null;
    }

    @Override
    public String notice(String filePath, File file) {
        return null;
    }

    @Override
    public String notice(File file, VolumeCatalogueEntity entity) {
        return null;
    }
}
