/*
 * Holds dispatch and transport details read from JSON, with Lombok-generated accessors; unknown
 * JSON fields are ignored instead of failing deserialization.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DispatchDetailsDTO {
    private String transporterName;
    private String transporterGstin;
    private String transportMode;

    /**
     * Input may name this either "vehicleNo" or "vehicleNumber"; output always uses "vehicleNo".
     */
    @JsonAlias("vehicleNumber")
    private String vehicleNo;

    private String lrNumber;
    private String lrDate;
    private String distance;
}
