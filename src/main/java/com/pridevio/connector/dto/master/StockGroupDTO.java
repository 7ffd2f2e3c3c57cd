/*
 * Flat JSON-bound record linking a stock group to its parent by guid and name. Undeclared JSON
 * fields are ignored.
 */
package com.pridevio.connector.dto.master;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class StockGroupDTO {
    private String companyGuid;
    private String companyName;
    private String guid;
    private Boolean isReserved;
    private String name;
    private String parentGuid;
    private String parentName;
}
