/*
 * A bill allocation with an exact BigDecimal amount and its type, name and date kept as strings.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.math.BigDecimal;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherBillAllocationDTO {
    private BigDecimal amount;
    private String billType;
    private String name;
    private String billDate;
}
