/*
 * A financial year label with its start and end as LocalDate, which Jackson reads only when its
 * Java time module is registered.
 */
package com.pridevio.connector.dto.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.time.LocalDate;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FinancialYearDTO {
    private String financialYear;
    private LocalDate startDate;
    private LocalDate endDate;
}
