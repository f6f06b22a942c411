/*
 * Opens the file-location form as a modal dialog over the given plugin's view. Its caption comes
 * from resource key FormShowUtil_0 of eafc-fm, and the file id is passed as custom parameter
 * fileId for the opened form to read.
 */
package kd.eafc.common.util.formshow;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开公共页面
 */
public class FormShowUtil {

    /** 文件存放位置页面 */
    public static final String FILE_LOCATION_FORM = "eafc_file_location";

    /**
     * 弹出文件的存放位置（盒号、架位）
     */
    public static void showFileLocation(AbstractFormPlugin plugin, String fileId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FILE_LOCATION_FORM);
        parameter.setCaption(ResManager.loadKDString("存放位置", "FormShowUtil_0", "eafc-fm"));
        parameter.setCustomParam("fileId", fileId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(parameter);
    }
}
