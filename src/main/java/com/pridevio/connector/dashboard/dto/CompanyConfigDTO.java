/*
 * A code and value string pair read from JSON, ignoring unknown fields.
 */
package com.pridevio.connector.dashboard.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompanyConfigDTO {
    private String code;
    private String value;
}
