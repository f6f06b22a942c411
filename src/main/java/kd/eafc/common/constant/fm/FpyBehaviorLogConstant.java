package kd.eafc.common.constant.fm;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案行为日志（fpy_behavior_log）
 */
public class FpyBehaviorLogConstant {

    /**
     * 业务行为
     */
    public enum Behavior {
        VAR_20("20", ResManager.loadKDString("鉴定", "FpyBehaviorLogConstant_0", "eafc-fm")),
        VAR_21("21", ResManager.loadKDString("移交", "FpyBehaviorLogConstant_2", "eafc-fm")),
        VAR_22("22", ResManager.loadKDString("备份", "FpyBehaviorLogConstant_3", "eafc-fm")),
        VAR_23("23", ResManager.loadKDString("销毁", "FpyBehaviorLogConstant_1", "eafc-fm"));

        private final String value;
        private final String name;

        Behavior(String value, String name) {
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
