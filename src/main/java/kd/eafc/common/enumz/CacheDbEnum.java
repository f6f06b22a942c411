/*
 * Lists the distributed cache regions by their string value, and only one is defined.
 */
package kd.eafc.common.enumz;

/**
 * 分布式缓存区域
 */
public enum CacheDbEnum {
    EAFC("eafc");

    private final String value;

    CacheDbEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
