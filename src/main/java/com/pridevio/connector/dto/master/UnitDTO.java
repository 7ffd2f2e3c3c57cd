/*
 * JSON-bound unit record. conversion is a BigDecimal, so the factor keeps its exact decimal
 * digits, and decimalPlaces is a nullable Integer.
 */
package com.pridevio.connector.dto.master;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.math.BigDecimal;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnitDTO {
    private String companyGuid;
    private BigDecimal conversion;
    private Integer decimalPlaces;
    private String firstUnit;
    private String guid;
    private Boolean isCompound;
    private String name;
    private String secondUnit;
    private String symbol;
}
