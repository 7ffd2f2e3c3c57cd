/*
 * Tax unit record with only String fields, so pinCode and registration numbers keep leading zeros
 * and their exact text.
 */
package com.pridevio.connector.dto.master;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaxUnitDTO {
    private String name;
    private String registrationNumber;
    private String stateName;
    private String address;
    private String companyGuid;
    private String companyName;
    private String gstin;
    private String guid;
    private String pinCode;
    private String taxType;
}
