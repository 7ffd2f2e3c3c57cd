/*
 * Five-string bank allocation holder; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.pridevio.connector.dto.voucher;

import lombok.Data;

@Data
public class VoucherBankAllocationDTO {

    private String transactionType;
    private String instrumentNumber;
    /**
     * Stored as unparsed text.
     */
    private String instrumentDate;
    private String favouringName;
    private String transactionReference;
}
