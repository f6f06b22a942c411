package kd.eafc.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.common.dto.invoice.InputInvoiceDto;

/**
 * 进项发票类型：发票类型编码及其业务数据
 */
public enum InputInvoiceTypeEnum {
    VAT_SPECIAL("01", ResManager.loadKDString("增值税专用发票", "InputInvoiceTypeEnum_0", "eafc-fm"), InputInvoiceDto.class),
    VAT_ORDINARY("04", ResManager.loadKDString("增值税普通发票", "InputInvoiceTypeEnum_1", "eafc-fm"), InputInvoiceDto.class),
    VAT_ELECTRONIC_SPECIAL("08", ResManager.loadKDString("增值税电子专用发票", "InputInvoiceTypeEnum_2", "eafc-fm"), InputInvoiceDto.class),
    VAT_ELECTRONIC_ORDINARY("10", ResManager.loadKDString("增值税电子普通发票", "InputInvoiceTypeEnum_3", "eafc-fm"), InputInvoiceDto.class);

    private final String value;
    private final String name;
    private final Class<?> entityClazz;

    InputInvoiceTypeEnum(String value, String name, Class<?> entityClazz) {
        this.value = value;
        this.name = name;
        this.entityClazz = entityClazz;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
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
        for (InputInvoiceTypeEnum invoiceType : values()) {
            if (invoiceType.value.equals(type)) {
                return invoiceType;
            }
        }
        return null;
    }
}
