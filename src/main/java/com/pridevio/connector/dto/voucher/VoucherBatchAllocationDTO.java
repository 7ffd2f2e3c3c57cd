/*
 * JSON-bound batch allocation line. actualQty and billedQty are Strings, unlike the Double rate
 * and amount, so quantity text stays unparsed.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherBatchAllocationDTO {
    private String batchName;
    private String godownName;
    private Double rate;
    private String actualQty;
    private Double amount;
    private Double batchDiscount;
    private Long batchId;
    private String billedQty;
    private String indentNo;
    private String orderNo;
    private String trackingNumber;
}
