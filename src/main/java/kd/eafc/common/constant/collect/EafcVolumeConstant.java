package kd.eafc.common.constant.collect;

import kd.bos.dataentity.resource.ResManager;

/**
 * 案卷（eafc_volume）
 */
public class EafcVolumeConstant {

    /**
     * 案卷状态（eafc_volume_stauts）
     */
    public enum VolumeStauts {
        VAR_8("8", ResManager.loadKDString("已归档", "EafcVolumeConstant_0", "eafc-fm")),
        VAR_9("9", ResManager.loadKDString("已销毁", "EafcVolumeConstant_1", "eafc-fm"));

        private final String value;
        private final String name;

        VolumeStauts(String value, String name) {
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
