// Stand-in for the platform interface kd.bos.form.IFormView.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void updateView();

    void close();

    OperationResult invokeOperation(String operateKey);

    void download(String url);

    void sendFormAction(IFormView view);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /** Shows a field's new value; the stand-in view shows the whole model. */
    default void updateView(String key) {
        updateView();
    }
}
