/*
 * Holds the stored codes of the receiver setup eafc_receiver for its transfer type and server type
 * fields, with no names or reverse lookup.
 */
package kd.eafc.common.constant.fm;

/**
 * 接收方配置（eafc_receiver）
 */
public class EafcReceiverConstant {

    /**
     * 传输方式（eafc_transfer_type）
     */
    public enum TransferType {
        VAR_1("1"),
        VAR_2("2"),
        VAR_3("3");

        private final String value;

        TransferType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 服务器类型（eafc_server_type）
     */
    public enum ServerType {
        /**
         * Only server type code "1" is defined here.
         */
        VAR_1("1");

        private final String value;

        ServerType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
