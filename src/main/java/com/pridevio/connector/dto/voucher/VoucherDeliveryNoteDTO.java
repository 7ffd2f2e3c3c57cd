/*
 * A delivery note's date and number, both kept as raw strings.
 */
package com.pridevio.connector.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherDeliveryNoteDTO {
    private String date;
    private String number;
}
