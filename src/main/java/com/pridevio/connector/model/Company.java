/*
 * JSON-bound company record. Unknown fields are ignored, and Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.pridevio.connector.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company {
    private String address;
    private String baseCurrency;
    /**
     * Date-like fields such as booksFrom, financialYearFrom and lastVoucherDate stay as strings in
     * whatever format the source sends.
     */
    private String booksFrom;
    private String booksTo;
    private String cinNumber;
    private String email;
    private String financialYearFrom;
    private String financialYearTo;
    private String formalName;
    private String gstin;
    private String guid;
    /**
     * The feature flags are Boolean objects, so an absent flag is null, and readers must handle
     * null as well as true and false.
     */
    private Boolean isAccountingOn;
    private Boolean isBatchesOn;
    private Boolean isBillWiseOn;
    private Boolean isCostCenterOn;
    private Boolean isDeleted;
    private Boolean isDiscountApplicable;
    private Boolean isInventoryOn;
    private Boolean isPayrollOn;
    private Boolean isSeparateActualBilledQty;
    private String lastVoucherDate;
    private String mobile;
    private String name;
    private String pan;
    private String phone;
    private String state;
    private String tallyProductName;
    private String tallyProductVersion;
    private String timezone;
}
