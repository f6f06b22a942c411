/*
 * Holds the entity key eafc_invoice for invoice data.
 */
package kd.eafc.common.constant.base;

/**
 * 发票（eafc_invoice）
 */
public class EafcInvoiceConstant {

    public static final String DT = "eafc_invoice";
}
