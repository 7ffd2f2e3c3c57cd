/*
 * An order's date and purchase order number, both as raw strings, with unknown fields ignored.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherOrderDTO {
    private String basicOrderDate;
    private String basicPurchaseOrderNo;
}
