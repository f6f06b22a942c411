/*
 * An invoice record identified only by its archive id.
 */
package kd.eafc.common.dto.archive;

/**
 * 发票（eafc_invoice）
 */
public class ArcInvoiceDto extends ArcBaseDto {

    public ArcInvoiceDto(Long id) {
        super(id);
    }
}
