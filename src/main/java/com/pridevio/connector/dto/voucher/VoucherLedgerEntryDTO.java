/*
 * JSON-bound ledger entry line with BigDecimal amounts and rates, its bill allocations and an
 * optional bank allocation.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherLedgerEntryDTO {
    private BigDecimal amount;
    /**
     * Starts as an empty list, so a payload without billAllocations gives an empty list. An
     * explicit null in the JSON still sets it to null.
     */
    private List<VoucherBillAllocationDTO> billAllocations = new ArrayList<>();
    private Boolean isDeemedPositive;
    private Boolean isPartyLedger;
    private String ledgerName;
    private String ledgerType;
    private String methodType;
    private BigDecimal cgstAmount;
    private BigDecimal cgstRate;
    private String costCategoryName;
    private String costCenterName;
    private String gstClass;
    private String gstDutyHead;
    private String gstNature;
    private BigDecimal igstAmount;
    private BigDecimal igstRate;
    private Boolean isRoundOff;
    private BigDecimal sgstAmount;
    private BigDecimal sgstRate;
    private String userDescription;
    private String taxType;
    private String billRef;
    private VoucherBankAllocationDTO bankAllocation;
}
