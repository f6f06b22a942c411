package kd.eafc.common.dto.invoice;

import kd.eafc.common.util.ConvertFieldUtil.DataEntity;

/**
 * 进项发票业务数据，按发票流水号（serial_no）与档案发票对应
 */
@DataEntity("eafc_input_invoice")
public class InputInvoiceDto {
}
