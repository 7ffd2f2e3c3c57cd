/*
 * Feeds small Tally XML exports straight to MasterParser, with no network involved. One test
 * covers masters and one covers a GST sales invoice, and both check the DTO fields the parser
 * fills. The voucher test covers the header fields, the inventory line with its unit and quantity,
 * and the ledger entries keyed by name, each checked for its type, its GST duty head and its bill
 * allocation.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.dto.voucher.VoucherDTO;
import com.pridevio.connector.dto.voucher.VoucherInventoryDTO;
import com.pridevio.connector.dto.voucher.VoucherLedgerEntryDTO;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class MasterParserVoucherTest {

    /**
     * The invoice balances: the party is debited 11800 (written as -11800.00), which equals 10000
     * in sales plus 900 CGST plus 900 SGST. The quantities carry a leading space and a unit, and
     * the rate has the form "1000.00/Nos".
     */
    private static final String SALES_INVOICE = """
            <ENVELOPE><BODY><DATA><TALLYMESSAGE>
            <VOUCHER>
              <GUID>v-guid-1</GUID><ALTERID>42</ALTERID><MASTERID>7</MASTERID>
              <DATE>20240515</DATE><VOUCHERTYPENAME>Sales</VOUCHERTYPENAME><VOUCHERNUMBER>S-001</VOUCHERNUMBER>
              <PARTYLEDGERNAME>Acme Retail</PARTYLEDGERNAME><ISINVOICE>Yes</ISINVOICE><ISDELETED>No</ISDELETED>
              <ALLLEDGERENTRIES.LIST>
                <LEDGERNAME>Acme Retail</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><ISPARTYLEDGER>Yes</ISPARTYLEDGER>
                <AMOUNT>-11800.00</AMOUNT>
                <BILLALLOCATIONS.LIST><NAME>S-001</NAME><BILLTYPE>New Ref</BILLTYPE><AMOUNT>-11800.00</AMOUNT></BILLALLOCATIONS.LIST>
              </ALLLEDGERENTRIES.LIST>
              <ALLLEDGERENTRIES.LIST>
                <LEDGERNAME>Sales Account</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>10000.00</AMOUNT>
              </ALLLEDGERENTRIES.LIST>
              <ALLLEDGERENTRIES.LIST>
                <LEDGERNAME>Output CGST</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>900.00</AMOUNT>
              </ALLLEDGERENTRIES.LIST>
              <ALLLEDGERENTRIES.LIST>
                <LEDGERNAME>Output SGST</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>900.00</AMOUNT>
              </ALLLEDGERENTRIES.LIST>
              <ALLINVENTORYENTRIES.LIST>
                <STOCKITEMNAME>Steel Widget</STOCKITEMNAME><RATE>1000.00/Nos</RATE><AMOUNT>10000.00</AMOUNT>
                <ACTUALQTY> 10 Nos</ACTUALQTY><BILLEDQTY> 10 Nos</BILLEDQTY>
              </ALLINVENTORYENTRIES.LIST>
            </VOUCHER>
            </TALLYMESSAGE></DATA></BODY></ENVELOPE>
            """;

    @Test
    void mastersKeepEachTagsOwnValue() {
        // The NAME and PHONENUMBER inside CONTACTDETAILS.LIST must be read from that list. The
        // ledger's own name sits in the NAME attribute, not in a NAME tag.
        var ledger = MasterParser.parseLedgers("""
                <ENVELOPE><DATA><LEDGER NAME="Acme Retail"><ALTERID>5</ALTERID>
                <CONTACTDETAILS.LIST><NAME>Ravi Kumar</NAME><PHONENUMBER>98450 12345</PHONENUMBER></CONTACTDETAILS.LIST>
                </LEDGER></DATA></ENVELOPE>""", "company-guid", "Sunrise Traders").get(0);
        assertEquals("Ravi Kumar", ledger.getContactName());
        assertEquals("98450 12345", ledger.getPhoneNumber());

        // The first item's closing rate has a currency symbol and extra flags, the second is
        // plain. The tags of one item must not bleed into the next.
        var items = MasterParser.parseStockItems("""
                <ENVELOPE><DATA>
                <STOCKITEM NAME="LED Bulb 9W"><CLOSINGRATE>$ 1.20/Nos</CLOSINGRATE><ISCOSTCENTRESON>Yes</ISCOSTCENTRESON><ISRESERVED>No</ISRESERVED></STOCKITEM>
                <STOCKITEM NAME="Tube Light 20W"><CLOSINGRATE>180.00/Nos</CLOSINGRATE></STOCKITEM>
                </DATA></ENVELOPE>""", "company-guid", "Sunrise Traders");
        assertEquals(2, items.size());
        // An explicit ISRESERVED No gives Boolean.FALSE, not null.
        assertEquals(Boolean.FALSE, items.get(0).getIsReserved());
        // The unit suffix is stripped: "180.00/Nos" gives 180.0.
        assertEquals(180.0, items.get(1).getClosingRate());
    }

    @Test
    void salesInvoiceIsParsedWithInventoryAndClassifiedLedgers() throws Exception {
        List<VoucherDTO> vouchers = MasterParser.parseVouchers(SALES_INVOICE, "company-guid", false);

        assertEquals(1, vouchers.size());
        VoucherDTO v = vouchers.get(0);
        assertEquals("v-guid-1", v.getGuid());
        assertEquals(42L, v.getAlterId());
        assertEquals("Sales", v.getVoucherType());
        assertEquals("Acme Retail", v.getPartyLedgerName());
        assertEquals("company-guid", v.getCompanyId());
        // BigDecimal.compareTo is used because equals would treat 10000.00 and 10000 as different.
        // The expected total is 10000 (the goods and the sales ledger), not the party's 11800.
        assertEquals(0, new BigDecimal("10000").compareTo(v.getTotalAmount()));

        VoucherInventoryDTO line = v.getInventoryEntries().get(0);
        assertEquals("Steel Widget", line.getStockItemName());
        // The unit comes from the quantity or rate text: " 10 Nos" gives 10 and "Nos", and
        // "1000.00/Nos" gives 1000.
        assertEquals("Nos", line.getUom());
        assertEquals(0, new BigDecimal("10").compareTo(line.getActualQtyNum()));
        assertEquals(0, new BigDecimal("1000").compareTo(line.getRate()));

        // toMap throws on a repeated ledger name; the four names in the fixture are distinct.
        Map<String, VoucherLedgerEntryDTO> byName = v.getLedgerEntries().stream()
                .collect(Collectors.toMap(VoucherLedgerEntryDTO::getLedgerName, le -> le));
        assertEquals("PARTY", byName.get("Acme Retail").getLedgerType());
        // The XML carries -11800.00 for the party, but a positive 11800 is expected, so the sign
        // is not kept in the stored amount.
        assertEquals(0, new BigDecimal("11800").compareTo(byName.get("Acme Retail").getAmount()));
        assertEquals("S-001", byName.get("Acme Retail").getBillAllocations().get(0).getName());
        assertEquals("SALES", byName.get("Sales Account").getLedgerType());
        assertEquals("TAX", byName.get("Output CGST").getLedgerType());
        assertEquals("CGST", byName.get("Output CGST").getGstDutyHead());
        // Output SGST maps to the combined head "SGST/UTGST", not to plain "SGST".
        assertEquals("SGST/UTGST", byName.get("Output SGST").getGstDutyHead());
    }
}
