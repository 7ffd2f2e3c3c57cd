/*
 * Binds a stock item record from JSON with every field nullable. Unknown fields are ignored, and
 * Lombok @Data supplies getters, setters, equals, hashCode and toString.
 */
package com.pridevio.connector.dto.master;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.math.BigDecimal;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class StockItemDTO {
    private Double cessRate;
    private Double cgstRate;
    private Boolean gstIneligibleItc;
    private String gstSupplyType;
    private Double igstRate;
    private Boolean isReverseChargeApplicable;
    private Double sgstRate;
    private String alias;
    private Long alterId;
    private String alternateUnit;
    private String categoryName;
    private Double closingBalance;
    private Double closingQuantity;
    private Double closingRate;
    /**
     * The value fields use BigDecimal, while the quantities, rates and closingBalance beside them
     * use Double, so combining the two needs an explicit conversion.
     */
    private BigDecimal closingValue;
    private String companyGuid;
    private String companyName;
    private Double conversionFactor;
    private String costingMethod;
    private String description;
    private String gstCalculationType;
    private String gstHsnCode;
    private String gstHsnDescription;
    private String gstTaxability;
    private String guid;
    private Boolean ignoreNegativeStock;
    private Boolean ignorePhysicalDifference;
    private Double inwardQuantity;
    private BigDecimal inwardValue;
    private Boolean isBatchwise;
    private Boolean isGodownTracking;
    private Boolean isReserved;
    /**
     * Dates stay as the raw strings received, and nothing here parses them.
     */
    private String lastPurchaseDate;
    private String lastPurchaseParty;
    private BigDecimal lastPurchasePrice;
    private Double lastPurchaseQuantity;
    private String lastSaleDate;
    private String lastSaleParty;
    private BigDecimal lastSalePrice;
    private Double lastSaleQuantity;
    private String name;
    private String notes;
    private Double openingQuantity;
    private Double openingRate;
    private BigDecimal openingValue;
    private Double outwardQuantity;
    private BigDecimal outwardValue;
    private String partNo;
    private String stockGroupGuid;
    private String stockGroupName;
    private Boolean treatPurchasesAsConsumed;
    private Boolean treatRejectsAsScrap;
    private Boolean treatSalesAsManufactured;
    private String unitName;
    private String valuationMethod;
    /**
     * gstRate is kept apart from cgstRate, sgstRate and igstRate, and nothing in this class
     * derives one from the others.
     */
    private Double gstRate;
}
