package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接收方配置（eafc_receiver）
 */
public class EafcReceiverConstant {

    /**
     * 传输方式（eafc_transfer_type）
     */
    public enum TransferType {
        VAR_1("1", ResManager.loadKDString("接口接收", "EafcReceiverConstant_0", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("文件服务器接收", "EafcReceiverConstant_1", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("自定义实现", "EafcReceiverConstant_2", "eafc-fm"));

        private final String value;
        private final String name;

        TransferType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * 服务器类型（eafc_server_type）
     */
    public enum ServerType {
        VAR_1("1", ResManager.loadKDString("FTPS", "EafcReceiverConstant_3", "eafc-fm"));

        private final String value;
        private final String name;

        ServerType(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
