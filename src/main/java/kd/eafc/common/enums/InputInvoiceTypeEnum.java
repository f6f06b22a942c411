/*
 * Maps input-invoice type codes to the data class used for that type, and all four types share one
 * class.
 */
package kd.eafc.common.enums;

import kd.eafc.common.dto.invoice.InputInvoiceDto;

/**
 * 进项发票类型：发票类型编码及其业务数据
 */
public enum InputInvoiceTypeEnum {
    VAT_SPECIAL("01", InputInvoiceDto.class),
    VAT_ORDINARY("04", InputInvoiceDto.class),
    VAT_ELECTRONIC_SPECIAL("08", InputInvoiceDto.class),
    VAT_ELECTRONIC_ORDINARY("10", InputInvoiceDto.class);

    private final String value;
    private final Class<?> entityClazz;

    InputInvoiceTypeEnum(String value, Class<?> entityClazz) {
        this.value = value;
        this.entityClazz = entityClazz;
    }

    /**
     * 该类型发票的业务数据类
     */
    public Class<?> getEntityClazz() {
        return entityClazz;
    }

    /**
     * @param type 发票类型编码
     * @return 对应的类型，没有时为 null
     */
    public static InputInvoiceTypeEnum getByType(String type) {
        // Does a linear scan that calls equals on each constant's own code, so a null or unknown
        // type fails every match and returns null instead of throwing. Example: 04 matches
        // VAT_ORDINARY.
        for (InputInvoiceTypeEnum invoiceType : values()) {
            if (invoiceType.value.equals(type)) {
                return invoiceType;
            }
        }
        return null;
    }
}
