/*
 * JSON-bound voucher type record whose flags are nullable Booleans. Unknown fields are dropped on
 * read.
 */
package com.pridevio.connector.dto.master;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.math.BigDecimal;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherTypeDTO {
    private Boolean active;
    private String bankBranch;
    private String bankIfscCode;
    /**
     * BigDecimal keeps the balance's exact decimal digits, unlike the Double balances used
     * elsewhere in this document.
     */
    private BigDecimal closingBalance;
    private String companyGuid;
    private String companyName;
    private String guid;
    private Boolean isInvoice;
    private Boolean isOptional;
    private Boolean isReserved;
    private String name;
    private String numberingMethod;
    private String parent;
    private String printDeclaration;
    private String printJurisdiction;
    private String vchPrintBankName;
}
