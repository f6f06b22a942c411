package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 销毁单（eafc_destruction_info）
 */
public class EafcDestructionInfoConstant {

    /**
     * 单据状态
     */
    public enum Billstatus {
        VAR_A("A", ResManager.loadKDString("暂存", "EafcDestructionInfoConstant_0", "eafc-fm"));

        private final String value;
        private final String name;

        Billstatus(String value, String name) {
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
     * 处置状态：销毁单状态，也是鉴定单明细的处置结果
     */
    public enum Status {
        VAR_1("1", ResManager.loadKDString("待处置", "EafcDestructionInfoConstant_1", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("处置中", "EafcDestructionInfoConstant_2", "eafc-fm")),
        VAR_3("3", ResManager.loadKDString("已处置", "EafcDestructionInfoConstant_3", "eafc-fm"));

        private final String value;
        private final String name;

        Status(String value, String name) {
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
     * 销毁维度：1 案卷，2 文件
     */
    public enum Dimension {
        VAR_1("1", ResManager.loadKDString("案卷", "EafcDestructionInfoConstant_4", "eafc-fm")),
        VAR_2("2", ResManager.loadKDString("文件", "EafcDestructionInfoConstant_5", "eafc-fm"));

        private final String value;
        private final String name;

        Dimension(String value, String name) {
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
