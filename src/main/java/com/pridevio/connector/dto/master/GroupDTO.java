/*
 * Group fields use boxed types, so a field absent from the JSON stays null rather than false or
 * zero. Unknown fields are ignored, and Lombok generates the accessors.
 */
package com.pridevio.connector.dto.master;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDTO {
    private Boolean affectsGrossProfit;
    private String companyGuid;
    private String guid;
    private Boolean isDeemedPositive;
    private Boolean isReserved;
    private Boolean isRevenue;
    private String name;
    private String parentGuid;
    private String parentName;
    private String primaryGroup;
    private Integer sortPosition;
}
