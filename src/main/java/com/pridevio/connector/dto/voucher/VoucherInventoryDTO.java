/*
 * Carries one inventory line of a voucher as read from JSON, mixing stock, quantity, pricing, GST
 * and godown details with nested ledger and batch allocations; Jackson fills it, skipping keys it
 * does not know.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field below.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherInventoryDTO {

    private String stockItemGuid;
    private String stockItemName;
    private String actualQty;
    private BigDecimal actualQtyNum;
    /**
     * Reading JSON accepts either "billedQty" or "quantity"; writing still uses "billedQty".
     */
    @JsonAlias("quantity")
    private String billedQty;          // e.g. "4.000 Nos"
    @JsonAlias("per")
    private String uom;               // e.g. "Nos"
    @JsonAlias("rate")
    private BigDecimal rate;
    @JsonAlias("amount")
    private BigDecimal amount;
    private BigDecimal taxableValue;
    private BigDecimal discount;
    private BigDecimal discountAmount;
    private String hsnCode;
    private String hsnDescription;
    private String gstTaxability;
    private BigDecimal gstRate;        // can be null
    private BigDecimal igstRate;
    private BigDecimal cgstRate;
    private BigDecimal sgstRate;
    private BigDecimal cessRate;
    private String hsnName;
    private String typeOfSupply;
    private BigDecimal gstAssblValue;
    private BigDecimal cgstAmount;
    private BigDecimal sgstAmount;
    private BigDecimal igstAmount;
    @JsonAlias("godown")
    private String godownName;
    private String batchName;

    /**
     * Any of the three keys sets ledgerName; if several appear, the last one read wins.
     */
    @JsonAlias({"salesLedger", "accountingLedger"})
    private String ledgerName;
    /**
     * A missing key leaves this null rather than an empty list.
     */
    private List<VoucherLedgerEntryDTO> accountingAllocations;
    private List<VoucherBatchAllocationDTO> batchAllocations;
    private String basicUserDescription;
    /**
     * Boxed so a missing flag stays null instead of false.
     */
    private Boolean isDeemedPositive;
}
