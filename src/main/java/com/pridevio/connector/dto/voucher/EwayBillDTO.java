/*
 * Every field, including dates, distance and pincodes, is a String, so values pass through exactly
 * as received with no parsing or range check on binding. Unknown fields are ignored, and Lombok
 * supplies the accessors.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EwayBillDTO {
    private String billDate;
    private String billNumber;
    private String cancelDate;
    private String cancelReason;
    private String consigneeAddress;
    private String consigneeName;
    private String consigneePincode;
    private String consigneePlace;
    private String consignorAddress;
    private String consignorName;
    private String consignorPincode;
    private String consignorPlace;
    private String distance;
    private String documentType;
    private String irpSource;
    private String shippedFromState;
    private String shippedToState;
    private String subType;
    private String transportMode;
    private String validUpto;
    private String vehicleNumber;
}
