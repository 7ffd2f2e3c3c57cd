package com.pridevio.connector.util;

import com.pridevio.connector.dto.voucher.VoucherLedgerEntryDTO;

import java.util.List;

/**
 * Classifies ledgers in vouchers as:
 * - PARTY: The party/customer/supplier ledger
 * - SALES: Sales/revenue ledgers
 * - PURCHASE: Purchase/cost of goods ledgers
 * - TAX: GST ledgers (CGST, SGST, UTGST, IGST, GST cess)
 * - TCS: Tax collected at source
 * - TDS: Tax deducted at source
 * - ROUND_OFF: Round off adjustments
 * - OTHER: Miscellaneous ledgers
 */
public class LedgerClassifier {

    // Ledger types
    public static final String TYPE_PARTY = "PARTY";
    public static final String TYPE_SALES = "SALES";
    public static final String TYPE_PURCHASE = "PURCHASE";
    public static final String TYPE_TAX = "TAX";
    public static final String TYPE_ROUND_OFF = "ROUND_OFF";
    public static final String TYPE_TCS = "TCS";
    public static final String TYPE_TDS = "TDS";
    public static final String TYPE_OTHER = "OTHER";

    /**
     * Classify a ledger entry based on its name and properties
     */
    public static void classify(VoucherLedgerEntryDTO ledger) {
        if (ledger == null || ledger.getLedgerName() == null) {
            return;
        }

        String name = ledger.getLedgerName().toUpperCase();
        String methodType = ledger.getMethodType() != null ? ledger.getMethodType().toUpperCase() : "";

        // Classification order matters - check specific types first

        // 1. Round Off
        if (isRoundOff(name, methodType)) {
            ledger.setLedgerType(TYPE_ROUND_OFF);
            // Only this branch sets isRoundOff; other branches leave the flag as it was.
            ledger.setIsRoundOff(true);
            return;
        }

        // 2. Tax ledgers (CGST, SGST, UTGST, IGST, GST cess)
        if (isGstTax(name)) {
            ledger.setLedgerType(TYPE_TAX);
            classifyGstDutyHead(ledger, name);
            return;
        }

        // 3. TCS
        if (isTcs(name)) {
            ledger.setLedgerType(TYPE_TCS);
            return;
        }

        // 4. TDS
        if (isTds(name)) {
            ledger.setLedgerType(TYPE_TDS);
            return;
        }

        // 5. Party ledger (already marked)
        if (Boolean.TRUE.equals(ledger.getIsPartyLedger())) {
            ledger.setLedgerType(TYPE_PARTY);
            return;
        }

        // 6. Sales ledgers
        if (isSales(name)) {
            ledger.setLedgerType(TYPE_SALES);
            return;
        }

        // 7. Purchase ledgers
        if (isPurchase(name)) {
            ledger.setLedgerType(TYPE_PURCHASE);
            return;
        }

        // 8. Other
        ledger.setLedgerType(TYPE_OTHER);
    }

    private static boolean isRoundOff(String name, String methodType) {
        // The two words may appear anywhere in the name, so "OFFICE ROUND TRIP" also counts as
        // round off.
        return (name.contains("ROUND") && name.contains("OFF")) ||
               methodType.contains("ROUNDING");
    }

    private static boolean isGstTax(String name) {
        // A bare "GST" with no duty head or CESS is not tax; "GST PAYABLE" falls through to later
        // checks.
        return name.contains("CGST") ||
               name.contains("SGST") ||
               name.contains("UTGST") ||
               name.contains("IGST") ||
               (name.contains("GST") && name.contains("CESS"));
    }

    private static boolean isTcs(String name) {
        return name.contains("TCS") || 
               name.contains("TAX COLLECTED AT SOURCE");
    }

    private static boolean isTds(String name) {
        return name.contains("TDS") || 
               name.contains("TAX DEDUCTED AT SOURCE");
    }

    private static boolean isSales(String name) {
        return name.contains("SALES") ||
               name.startsWith("SALE OF") ||
               name.contains("SERVICE INCOME") ||
               name.contains("REVENUE");
    }

    private static boolean isPurchase(String name) {
        return name.contains("PURCHASE") ||
               name.startsWith("PURCHASE OF") ||
               name.contains("COST OF GOODS");
    }

    private static void classifyGstDutyHead(VoucherLedgerEntryDTO ledger, String name) {
        // isGstTax guarantees that one of these branches matches, so a TAX ledger always gets a
        // duty head. CGST is checked first, and a CESS name is reached only when no other head
        // matches.
        if (name.contains("CGST")) {
            ledger.setGstDutyHead("CGST");
        } else if (name.contains("SGST") || name.contains("UTGST")) {
            ledger.setGstDutyHead("SGST/UTGST");
        } else if (name.contains("IGST")) {
            ledger.setGstDutyHead("IGST");
        } else if (name.contains("CESS")) {
            ledger.setGstDutyHead("CESS");
        }
    }

    /**
     * Classify all ledgers in a list
     */
    public static void classifyAll(List<VoucherLedgerEntryDTO> ledgers) {
        // A null list is ignored, and classify skips null elements.
        if (ledgers == null) return;
        ledgers.forEach(LedgerClassifier::classify);
    }
}
