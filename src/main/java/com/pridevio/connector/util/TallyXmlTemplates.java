/*
 * Holds the XML request envelopes that the connector sends to the accounting server to export
 * companies, masters, vouchers and reports. Each constant is a complete request. Its HEADER names
 * an export type and an ID. Its STATICVARIABLES fix the output format and, in most templates, the
 * company and date range. Many also carry inline TDL definitions: collections with FETCH, COMPUTE
 * and FILTER, or report, form, part, line and field chains. Tokens such as ##COMPANY_NAME##,
 * ##FROM_DATE##, ##TO_DATE##, ##LAST_AlterID## and ##END_AlterID## must be replaced by the caller
 * before a template is sent, because nothing in this class fills them. The templates share no
 * state and need no call order.
 */
package com.pridevio.connector.util;

/**
 * Constant-only holder. Every member is a public static final String that is fixed when the class
 * loads, so the templates are immutable. A caller must take a copy through String replacement to
 * fill tokens; it cannot edit a shared template in place. Text blocks keep any indentation that is
 * deeper than the common minimum, so some envelopes begin with leading spaces and every text block
 * ends with a newline. Before root element, whitespace is legal in an XML prolog, so that extra
 * indentation does not change how the request parses. When adding a template, keep any literal <
 * or & inside TDL formulae escaped as &lt; and &amp;, or the envelope stops being well-formed XML.
 */
public final class TallyXmlTemplates {

    /**
     * Private constructor so the class cannot be instantiated. Callers reach every template
     * through the class name.
     */
    private TallyXmlTemplates() {}

    /**
     * Requests license details as a one-row collection over the Company type, with MAX set to 1 so
     * at most one company object is evaluated. No SVCURRENTCOMPANY is set, so this request does
     * not depend on a company name token and can be sent before any company is chosen. The three
     * COMPUTE lines produce fields named Serial, LicEmail and ExpiryDate from server functions
     * rather than from stored company fields. The expiry value is passed through $$Date, which
     * turns the string returned by the subscription function into a date value before export.
     */
    public static final String GET_LICENSE_INFO = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>EXPORT</TALLYREQUEST>
                    <TYPE>COLLECTION</TYPE>
                    <ID>FullCompanyInfo</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="FullCompanyInfo">
                                    <TYPE>Company</TYPE>
                                    <!-- License Info -->
                                    <COMPUTE>Serial: $$LicenseInfo:SerialNumber</COMPUTE>
                                    <COMPUTE>LicEmail: $$LicenseInfo:AdminEmailId</COMPUTE>
                                    <COMPUTE>ExpiryDate: $$Date:($$TNSubscInfo:TallyNetSubscExpiryDateAsStr)</COMPUTE>
                                    <MAX>1</MAX>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Alternative license request that keeps the collection ID, company type and MAX 1 row limit
     * of GET_LICENSE_INFO. It differs only in the COMPUTE sources: it reads the stored fields
     * $SERIALNUMBER, $Email and $LICENSEEXPIRYDATE directly instead of calling the license and
     * subscription functions. Because the computed field names Serial, LicEmail and ExpiryDate are
     * the same in both templates, one response parser can read either reply. A caller can
     * therefore switch between the two requests without changing how it reads the result.
     */
    public static final String GET_LICENSE_INFO_LEGACY = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>EXPORT</TALLYREQUEST>
                    <TYPE>COLLECTION</TYPE>
                    <ID>FullCompanyInfo</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="FullCompanyInfo">
                                    <TYPE>Company</TYPE>
                                    <!-- License Info Legacy -->
                                    <COMPUTE>Serial: $SERIALNUMBER</COMPUTE>
                                    <COMPUTE>LicEmail: $Email</COMPUTE>
                                    <COMPUTE>ExpiryDate: $LICENSEEXPIRYDATE</COMPUTE>
                                    <MAX>1</MAX>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Lists every company the server exposes, since no SVCURRENTCOMPANY narrows the scope and no
     * MAX limits the rows. FETCH loads the stored fields, and each COMPUTE then renames one value
     * into an upper-case output field. The output names do not map one to one onto the sources:
     * FORMALNAME reads $BasicCompanyFormalName, BASECURRENCY reads $FormalName, and ADDRESS joins
     * every address line through $$FullList. FINANCIALYEARFROM and FINANCIALYEARTO read the system
     * variables ##SVFromDate and ##SVToDate, which have no closing ##. The PRODUCT fields come
     * from $$prodinfo and describe the running server, not the company.
     */
    public static final String GET_COMPANIES = """
                        <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>EXPORT</TALLYREQUEST>
                    <TYPE>COLLECTION</TYPE>
                    <ID>CompanyCollection</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="CompanyCollection">
                                    <TYPE>Company</TYPE>
                                    <FETCH>Name, GUID, BooksFrom, EndingAt, GstRegistrationNumber, IncomeTaxNumber, PhoneNumber, LastVoucherDate, IsSepActualBilledQty, IsDiscountOn, IsCostCentresOn, IsInventoryOn, IsAccountingOn, IsPayrollOn, CompanyCIN, IsBillWiseOn, IsBatchesOn, FormalName, BasicCompanyFormalName, Address, GSTOURENTITIES.*, Email, StateName, MobileNumbers</FETCH>
                                    <COMPUTE>NAME: $Name</COMPUTE>
                                    <COMPUTE>GUID: $GUID</COMPUTE>
                                    <COMPUTE>BOOKSFROM: $BooksFrom</COMPUTE>
                                    <COMPUTE>BOOKSTO: $EndingAt</COMPUTE>
                                    <COMPUTE>FINANCIALYEARFROM: ##SVFromDate</COMPUTE>
                                    <COMPUTE>FINANCIALYEARTO: ##SVToDate</COMPUTE>
                                    <COMPUTE>GSTIN: $GstRegistrationNumber</COMPUTE>
                                    <COMPUTE>PAN: $IncomeTaxNumber</COMPUTE>
                                    <COMPUTE>PHONE: $PhoneNumber</COMPUTE>
                                    <COMPUTE>LASTVOUCHERDATE: $LastVoucherDate</COMPUTE>
                                    <COMPUTE>ISSEPACTUALBILLEDQTY: $IsSepActualBilledQty</COMPUTE>
                                    <COMPUTE>ISDISCOUNTON: $IsDiscountOn</COMPUTE>
                                    <COMPUTE>ISCOSTCENTRESON: $IsCostCentresOn</COMPUTE>
                                    <COMPUTE>ISINVENTORYON: $IsInventoryOn</COMPUTE>
                                    <COMPUTE>ISACCOUNTINGON: $IsAccountingOn</COMPUTE>
                                    <COMPUTE>ISPAYROLLON: $IsPayrollOn</COMPUTE>
                                    <COMPUTE>CINNUMBER: $CompanyCIN</COMPUTE>
                                    <COMPUTE>ISBILLWISEON: $IsBillWiseOn</COMPUTE>
                                    <COMPUTE>ISBATCHESON: $IsBatchesOn</COMPUTE>
                                    <COMPUTE>FORMALNAME: $BasicCompanyFormalName</COMPUTE>
                                    <COMPUTE>BASECURRENCY: $FormalName</COMPUTE>
                                    <COMPUTE>ADDRESS: $$FullList:Address:$Address</COMPUTE>
                                    <COMPUTE>EMAIL: $Email</COMPUTE>
                                    <COMPUTE>STATENAME: $StateName</COMPUTE>
                                    <COMPUTE>PRODUCTVERSION: $$prodinfo:ProdMajorRelease</COMPUTE>
                                    <COMPUTE>PRODUCTNAME: $$prodinfo:ProdName</COMPUTE>
                                    <COMPUTE>MOBILE: $MobileNumbers</COMPUTE>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Exports the account group tree of the company named by ##COMPANY_NAME## as a custom report.
     * The report uses GroupForm. That form's XMLTAG wraps the output in a GROUPS element, and
     * GroupPart repeats GroupLine once for each object in GroupCollection, so each group becomes
     * one GROUP element. LEFTFIELDS fixes both which fields appear and their order. A FIELD
     * definition that is not listed there produces no element. Every boolean is turned into the
     * literal "Yes" or "No" by an IF expression. PARENTGUID comes from the ParentGUID value that
     * the collection computes from $Parent.GUID, so a parser can link each row to its parent
     * without matching on names.
     */
    public static final String GET_GROUPS_XML = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Data</TYPE>
                    <ID>Group Export</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <!-- REPORT -->
                                <REPORT NAME="Group Export">
                                    <FORMS>GroupForm</FORMS>
                                </REPORT>
                                <!-- FORM -->
                                <FORM NAME="GroupForm">
                                    <TOPPARTS>GroupPart</TOPPARTS>
                                    <XMLTAG>"GROUPS"</XMLTAG>
                                </FORM>
                                <!-- PART -->
                                <PART NAME="GroupPart">
                                    <TOPLINES>GroupLine</TOPLINES>
                                    <REPEAT>GroupLine : GroupCollection</REPEAT>
                                    <SCROLLED>Vertical</SCROLLED>
                                </PART>
                                <!-- LINE -->
                                <LINE NAME="GroupLine">
                                    <XMLTAG>"GROUP"</XMLTAG>
                                    <LEFTFIELDS>
                                        CompanyNameField,
                                        CompanyGUIDField,
                                        GroupNameField,
                                        ParentField,
                                        ParentGUIDField,
                                        GUIDField,
                                        IsPrimaryField,
                                        IsRevenueField,
                                        IsDeemedPositiveField,
                                        AffectsGrossProfitField,
                                        IsReservedField,
                                        SortPositionField
                                    </LEFTFIELDS>
                                </LINE>
                                <!-- COMPANY INFO -->
                                <FIELD NAME="CompanyNameField">
                                    <SET>$$CurrentCompany</SET>
                                    <XMLTAG>"COMPANYNAME"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="CompanyGUIDField">
                                    <SET>$GUID:Company:##SVCurrentCompany</SET>
                                    <XMLTAG>"COMPANYGUID"</XMLTAG>
                                </FIELD>
                                <!-- GROUP DATA -->
                                <FIELD NAME="GroupNameField">
                                    <SET>$Name</SET>
                                    <XMLTAG>"NAME"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="ParentField">
                                    <SET>$Parent</SET>
                                    <XMLTAG>"PARENT"</XMLTAG>
                                </FIELD>
                                <!-- Parent GUID -->
                                <FIELD NAME="ParentGUIDField">
                                    <SET>$ParentGUID</SET>
                                    <XMLTAG>"PARENTGUID"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="GUIDField">
                                    <SET>$GUID</SET>
                                    <XMLTAG>"GUID"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="IsPrimaryField">
                                    <SET>IF $IsPrimary THEN "Yes" ELSE "No"</SET>
                                    <XMLTAG>"PRIMARY"</XMLTAG>
                                </FIELD>
                                <!-- ✅ IS REVENUE -->
                                <FIELD NAME="IsRevenueField">
                                    <SET>IF $IsRevenue THEN "Yes" ELSE "No"</SET>
                                    <XMLTAG>"ISREVENUE"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="NatureField">
                                    <SET>$GroupNature</SET>
                                    <XMLTAG>"NATURE"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="IsReservedField">
                                    <SET>IF $IsReserved THEN "Yes" ELSE "No"</SET>
                                    <XMLTAG>"ISRESERVED"</XMLTAG>
                                </FIELD>
                                <FIELD NAME="SortPositionField">
                                    <SET>$SortPosition</SET>
                                    <XMLTAG>"SORTPOSITION"</XMLTAG>
                                </FIELD>
                                <!-- IS DEEMED POSITIVE -->
                                <FIELD NAME="IsDeemedPositiveField">
                                    <SET>IF $IsDeemedPositive THEN "Yes" ELSE "No"</SET>
                                    <XMLTAG>"ISDEEMEDPOSITIVE"</XMLTAG>
                                </FIELD>
                                <!-- AFFECTS GROSS PROFIT -->
                                <FIELD NAME="AffectsGrossProfitField">
                                    <SET>IF $AffectsGrossProfit THEN "Yes" ELSE "No"</SET>
                                    <XMLTAG>"AFFECTSGROSSPROFIT"</XMLTAG>
                                </FIELD>
                                <!-- COLLECTION -->
                                <COLLECTION NAME="GroupCollection">
                                    <TYPE>Group</TYPE>
                                    <!-- COMPUTES -->
                                    <COMPUTE>ParentGUID : $Parent.GUID</COMPUTE>
                                    <FETCH>
                                        Name,
                                        Parent,
                                        GUID,
                                        Parent.GUID,
                                        IsPrimary,
                                        IsRevenue,
                                        IsDeemedPositive,
                                        AffectsGrossProfit,
                                        IsReserved,
                                        SortPosition
                                    </FETCH>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Exports every ledger of the company named by ##COMPANY_NAME##. The collection carries no
     * FILTER, so the result is not limited by AlterID, even though its ID is the same as the one
     * used in GET_LEDGERS_INCREMENTAL. The wildcard in FETCH loads all direct ledger fields. The
     * extra entries pull closing balance, the mailing and GST registration sub-lists, the GST
     * details and the parent group object into each ledger element. The TDLMESSAGE carries
     * ACTION="Create", which the incremental ledger template does not. Response size grows with
     * both the ledger count and the size of each ledger's sub-lists.
     */
    public static final String GET_LEDGERS_XML = """
        <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export Data</TALLYREQUEST>
                <TYPE>Collection</TYPE>
                <ID>Ledger_Incremental_Export</ID>
            </HEADER>
            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE ACTION="Create">

                            <COLLECTION NAME="Ledger_Incremental_Export">
                                <TYPE>Ledger</TYPE>
                                <FETCH>
                                    *,
                                    CLOSINGBALANCE,
                                    LEDMAILINGDETAILS.*,
                                    LEDGSTREGDETAILS.*,
                                    GSTDETAILS.*,
                                    PARENT.*
                                </FETCH>

                            </COLLECTION>
                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
        """;
    /**
     * Exports all ledgers of ##COMPANY_NAME## by naming each wanted field in its own FETCH element
     * instead of using wildcards. List-valued data is requested through its .LIST form, which
     * covers GST registration, GST and HSN details, mailing details, address, contacts and more.
     * The collection has no FILTER, so every ledger is returned in one reply. The address group
     * asks for the mailing-details list first and then the older ADDRESS, MAILINGNAME, PINCODE and
     * STATENAME fields. A response parser can fall back to those older fields when the list is
     * empty. ALTERID is fetched as well, so this full export also reports the change counter for
     * each ledger.
     */
    public static final String GET_LEDGERS_XML_LEGACY = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>LedgerFullExportLegacy</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="LedgerFullExportLegacy">
                                    <TYPE>Ledger</TYPE>
                                    <!-- Core Identity -->
                                    <FETCH>GUID</FETCH>
                                    <FETCH>NAME</FETCH>
                                    <FETCH>PARENT</FETCH>
                                    <FETCH>ALIAS</FETCH>
                                    <FETCH>GROUPGUID</FETCH>
                                    <!-- Balances -->
                                    <FETCH>OPENINGBALANCE</FETCH>
                                    <FETCH>CLOSINGBALANCE</FETCH>
                                    <FETCH>CREDITLIMIT</FETCH>
                                    <!-- Flags -->
                                    <FETCH>ISBILLWISE</FETCH>
                                    <FETCH>ISBILLWISEON</FETCH>
                                    <FETCH>ISINTERESTON</FETCH>
                                    <FETCH>ISCOSTCENTRESON</FETCH>
                                    <FETCH>ISREVENUE</FETCH>
                                    <FETCH>ISPARTY</FETCH>
                                    <!-- GST Registration -->
                                    <FETCH>LEDGSTREGDETAILS.LIST</FETCH>
                                    <FETCH>GSTIN</FETCH>
                                    <FETCH>GSTREGISTRATIONTYPE</FETCH>
                                    <FETCH>VATDEALERTYPE</FETCH>
                                    <FETCH>PLACEOFSUPPLY</FETCH>
                                    <FETCH>GSTAPPLICABLE</FETCH>
                                    <!-- GST Rate Details -->
                                    <FETCH>GSTDETAILS.LIST</FETCH>
                                    <!-- HSN Details -->
                                    <FETCH>HSNDETAILS.LIST</FETCH>
                                    <!-- Address / Mailing (modern list first, legacy fallbacks) -->
                                    <FETCH>LEDMAILINGDETAILS.LIST</FETCH>
                                    <FETCH>ADDRESS.LIST</FETCH>
                                    <FETCH>MAILINGNAME.LIST</FETCH>
                                    <FETCH>PINCODE</FETCH>
                                    <FETCH>STATENAME</FETCH>
                                    <FETCH>COUNTRYOFRESIDENCE</FETCH>
                                    <!-- Tax & Identifiers -->
                                    <FETCH>INCOMETAXNUMBER</FETCH>
                                    <FETCH>TAXTYPE</FETCH>
                                    <!-- Contact Details -->
                                    <FETCH>CONTACTDETAILS.LIST</FETCH>
                                    <FETCH>LEDGERCONTACT</FETCH>
                                    <FETCH>LEDGERPHONE</FETCH>
                                    <FETCH>LEDGERMOBILE</FETCH>
                                    <FETCH>EMAIL</FETCH>
                                    <FETCH>EMAILCC</FETCH>
                                    <FETCH>LEDGERFAX</FETCH>
                                    <!-- Bank Details -->
                                    <FETCH>BANKDETAILS</FETCH>
                                    <FETCH>IFSCODE</FETCH>
                                    <FETCH>BANKINGCONFIGBANK</FETCH>
                                    <FETCH>BANKACCHOLDERNAME</FETCH>
                                    <FETCH>BRANCHNAME</FETCH>
                                    <FETCH>SWIFTCODE</FETCH>
                                    <FETCH>BANKBSRCODE</FETCH>
                                    <!-- Currency & Misc -->
                                    <FETCH>CURRENCYNAME</FETCH>
                                    <FETCH>DESCRIPTION</FETCH>
                                    <FETCH>NARRATION</FETCH>
                                    <FETCH>NOTES</FETCH>
                                    <FETCH>PRICELEVEL</FETCH>
                                    <FETCH>WEBSITE</FETCH>
                                    <FETCH>CITY</FETCH>
                                    <FETCH>PRIORSTATENAME</FETCH>
                                    <FETCH>ALTEREDON</FETCH>
                                    <FETCH>ENTEREDBY</FETCH>
                                    <FETCH>ALTEREDBY</FETCH>
                                    <FETCH>ALTERID</FETCH>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

        /**
         * Full export of every stock item of ##COMPANY_NAME##. There is no FILTER, so a company
         * with many items returns them all in one response. The wildcard and the dotted wildcards
         * load the item together with its GST, HSN, batch, language-name and mailing-name
         * sub-lists. The last-sale, last-purchase, inward, outward, totals and closing figures are
         * both fetched and computed under the same upper-case names. The COMPUTE lines read the
         * server's own method names, such as $LastSaleQty, and write them out as fields such as
         * LASTSALEQUANTITY. This way the XML element names stay the same whatever the underlying
         * method is called.
         */
        public static final String GET_STOCK_ITEMS_XML = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export Data</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>StockItem_Full_Export</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE ACTION="Create">
                                <COLLECTION NAME="StockItem_Full_Export">
                                    <TYPE>StockItem</TYPE>
                                    <FETCH>
                                        *,
                                        GSTDETAILS.*,
                                        HSNDETAILS.*,
                                        BATCHALLOCATIONS.*,
                                        LANGUAGENAME.*,
                                        MAILINGNAME.*,
                                        LASTSALEDATE,
                                        LASTSALEPARTY,
                                        LASTSALEQUANTITY,
                                        LASTSALEPRICE,
                                        LASTPURCDATE,
                                        LASTPURCPARTY,
                                        LASTPURCQUANTITY,
                                        LASTPURCPRICE,
                                        INWARDQUANTITY,
                                        INWARDVALUE,
                                        OUTWARDQUANTITY,
                                        OUTWARDVALUE,
                                        CREDITTOTALS,
                                        DEBITTOTALS,
                                        CLOSINGBALANCE,
                                        CLOSINGVALUE,
                                        ISREVERSECHARGEAPPLICABLE,
                                        GSTINELIGIBLEITC,
                                        GSTTYPEOFSUPPLY
                                    </FETCH>
                                    <COMPUTE>LASTSALEDATE : $LastSaleDate</COMPUTE>
                                    <COMPUTE>LASTSALEPARTY : $LastSaleParty</COMPUTE>
                                    <COMPUTE>LASTSALEQUANTITY : $LastSaleQty</COMPUTE>
                                    <COMPUTE>LASTSALEPRICE : $LastSalePrice</COMPUTE>
                                    <COMPUTE>LASTPURCDATE : $LastPurcDate</COMPUTE>
                                    <COMPUTE>LASTPURCPARTY : $LastPurcParty</COMPUTE>
                                    <COMPUTE>LASTPURCQUANTITY : $LastPurcQty</COMPUTE>
                                    <COMPUTE>LASTPURCPRICE : $LastPurcPrice</COMPUTE>
                                    <COMPUTE>INWARDQUANTITY : $InwardQuantity</COMPUTE>
                                    <COMPUTE>INWARDVALUE : $InwardValue</COMPUTE>
                                    <COMPUTE>OUTWARDQUANTITY : $OutwardQuantity</COMPUTE>
                                    <COMPUTE>OUTWARDVALUE : $OutwardValue</COMPUTE>
                                    <COMPUTE>CREDITTOTALS : $CreditTotals</COMPUTE>
                                    <COMPUTE>DEBITTOTALS : $DebitTotals</COMPUTE>
                                    <COMPUTE>CLOSINGBALANCE : $ClosingBalance</COMPUTE>
                                    <COMPUTE>CLOSINGVALUE : $ClosingValue</COMPUTE>
                                    <COMPUTE>ISREVERSECHARGEAPPLICABLE : $IsReverseChargeApplicable</COMPUTE>
                                    <COMPUTE>GSTINELIGIBLEITC : $GstIneligibleItc</COMPUTE>
                                    <COMPUTE>GSTTYPEOFSUPPLY : $GstTypeOfSupply</COMPUTE>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;
    /**
     * Probes stock items changed after ##LAST_AlterID##. The AlterIDFilter formula keeps only
     * items whose AlterID is strictly greater than that token. For example, a token of 120 keeps
     * an item at 121 and drops one at exactly 120. Only ALTERID is fetched, which keeps the reply
     * small. Each returned item also carries the computed MAXALTERID and MINALTERID fields. Inside
     * the formula, the greater-than sign is written as &gt;. If no item has changed since the
     * given value, the collection is empty, and the reply contains no AlterID to read.
     */
    public static final String GET_MAX_STOCK_ITEM_ALTER_ID =
            """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>EXPORT</TALLYREQUEST>
                    <TYPE>COLLECTION</TYPE>
                    <ID>MaxStockItemAlterIDColl</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="MaxStockItemAlterIDColl">
                                    <TYPE>StockItem</TYPE>
                                    <FILTER>AlterIDFilter</FILTER>
                                    <FETCH>ALTERID</FETCH>
                                    <COMPUTE>MAXALTERID : $$Max:$AlterID</COMPUTE>
                                    <COMPUTE>MINALTERID : $$Min:$AlterID</COMPUTE>
                                </COLLECTION>
                                <SYSTEM TYPE="Formulae" NAME="AlterIDFilter">
                                    $AlterID &gt; ##LAST_AlterID##
                                </SYSTEM>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;
    /**
     * Exports stock items whose AlterID falls in the half-open window above ##LAST_AlterID## and
     * up to ##END_AlterID## inclusive. For example, LAST 100 and END 250 select items 101 through
     * 250, and a following window that starts at 250 continues with no overlap and no gap. The
     * upper bound is escaped as &lt;= because a bare < would break the XML. FETCH and COMPUTE
     * follow GET_STOCK_ITEMS_XML except that INWARDQUANTITY and OUTWARDQUANTITY are not requested
     * here. Because the filter formula is defined before the collection inside the same message,
     * the collection's FILTER can refer to StockItemAlterIDFilter by name.
     */
    public static final String GET_STOCK_ITEMS_INCREMENTAL =
            """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export Data</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>StockItem_Incremental_Export</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE ACTION="Create">
                                <SYSTEM TYPE="Formulae" NAME="StockItemAlterIDFilter">
                                    $AlterID &gt; ##LAST_AlterID## AND $AlterID &lt;= ##END_AlterID##
                                </SYSTEM>
                                <COLLECTION NAME="StockItem_Incremental_Export">
                                    <TYPE>StockItem</TYPE>
                                    <FETCH>
                                        *,
                                        GSTDETAILS.*,
                                        HSNDETAILS.*,
                                        BATCHALLOCATIONS.*,
                                        LANGUAGENAME.*,
                                        MAILINGNAME.*,
                                        LASTSALEDATE,
                                        LASTSALEPARTY,
                                        LASTSALEQUANTITY,
                                        LASTSALEPRICE,
                                        LASTPURCDATE,
                                        LASTPURCPARTY,
                                        LASTPURCQUANTITY,
                                        LASTPURCPRICE,
                                        INWARDVALUE,
                                        OUTWARDVALUE,
                                        CREDITTOTALS,
                                        DEBITTOTALS,
                                        CLOSINGBALANCE,
                                        CLOSINGVALUE,
                                        ISREVERSECHARGEAPPLICABLE,
                                        GSTINELIGIBLEITC,
                                        GSTTYPEOFSUPPLY
                                    </FETCH>
                                    <FILTER>StockItemAlterIDFilter</FILTER>
                                    <COMPUTE>LASTSALEDATE : $LastSaleDate</COMPUTE>
                                    <COMPUTE>LASTSALEPARTY : $LastSaleParty</COMPUTE>
                                    <COMPUTE>LASTSALEQUANTITY : $LastSaleQty</COMPUTE>
                                    <COMPUTE>LASTSALEPRICE : $LastSalePrice</COMPUTE>
                                    <COMPUTE>LASTPURCDATE : $LastPurcDate</COMPUTE>
                                    <COMPUTE>LASTPURCPARTY : $LastPurcParty</COMPUTE>
                                    <COMPUTE>LASTPURCQUANTITY : $LastPurcQty</COMPUTE>
                                    <COMPUTE>LASTPURCPRICE : $LastPurcPrice</COMPUTE>
                                    <COMPUTE>INWARDVALUE : $InwardValue</COMPUTE>
                                    <COMPUTE>OUTWARDVALUE : $OutwardValue</COMPUTE>
                                    <COMPUTE>CREDITTOTALS : $CreditTotals</COMPUTE>
                                    <COMPUTE>DEBITTOTALS : $DebitTotals</COMPUTE>

                                    <COMPUTE>CLOSINGBALANCE : $ClosingBalance</COMPUTE>
                                    <COMPUTE>CLOSINGVALUE : $ClosingValue</COMPUTE>
                                    <COMPUTE>ISREVERSECHARGEAPPLICABLE : $IsReverseChargeApplicable</COMPUTE>
                                    <COMPUTE>GSTINELIGIBLEITC : $GstIneligibleItc</COMPUTE>
                                    <COMPUTE>GSTTYPEOFSUPPLY : $GstTypeOfSupply</COMPUTE>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;
    /**
     * Probes ledgers changed after ##LAST_AlterID##, with the same shape as the stock-item probe
     * but over the Ledger type. Only ALTERID is fetched, and each surviving ledger also carries
     * the MAXALTERID and MINALTERID fields computed by $$Max and $$Min. The filter is strictly
     * greater-than. Passing the highest AlterID already processed therefore returns only later
     * changes, and passing 0 keeps every ledger whose AlterID is above zero. An empty reply means
     * no ledger has changed beyond the given value, so nothing is read from the computed fields.
     */
    public static final String GET_MAX_LEDGER_ALTER_ID = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>EXPORT</TALLYREQUEST>
                    <TYPE>COLLECTION</TYPE>
                    <ID>MaxLedgerAlterIDColl</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="MaxLedgerAlterIDColl">
                                    <TYPE>Ledger</TYPE>
                                    <FILTER>AlterIDFilter</FILTER>
                                    <FETCH>ALTERID</FETCH>
                                    <COMPUTE>MAXALTERID : $$Max:$AlterID</COMPUTE>
                                    <COMPUTE>MINALTERID : $$Min:$AlterID</COMPUTE>
                                </COLLECTION>
                                <SYSTEM TYPE="Formulae" NAME="AlterIDFilter">
                                    $AlterID &gt; ##LAST_AlterID##
                                </SYSTEM>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;
    /**
     * Exports ledgers whose AlterID is greater than ##LAST_AlterID## and at most ##END_AlterID##.
     * For example, LAST 40 and END 90 return ledgers 41 through 90. If both tokens receive the
     * same value, the condition can never be true and the reply is empty. FETCH matches
     * GET_LEDGERS_XML, so both exports describe a ledger with the same elements. The
     * LedgerAlterIDFilter formula is declared ahead of the collection that names it in FILTER.
     * Both bounds sit in one formula joined by AND, so the comparison on each side must stay
     * escaped as &gt; and &lt;= for the envelope to parse.
     */
    public static final String GET_LEDGERS_INCREMENTAL = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export Data</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>Ledger_Incremental_Export</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <SYSTEM TYPE="Formulae" NAME="LedgerAlterIDFilter">
                                    $AlterID &gt; ##LAST_AlterID## AND $AlterID &lt;= ##END_AlterID##
                                </SYSTEM>

                                <COLLECTION NAME="Ledger_Incremental_Export">
                                    <TYPE>Ledger</TYPE>
                                    <FETCH>
                                        *,
                                        CLOSINGBALANCE,
                                        LEDMAILINGDETAILS.*,
                                        LEDGSTREGDETAILS.*,
                                        GSTDETAILS.*,
                                        PARENT.*
                                    </FETCH>
                                    <FILTER>LedgerAlterIDFilter</FILTER>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;
    /**
     * Lists vouchers of ##COMPANY_NAME## whose AlterID is strictly greater than ##LAST_AlterID##,
     * fetching only ALTERID. Unlike the ledger and stock-item probes, this collection has no
     * MAXALTERID or MINALTERID computes. Each matching voucher comes back as its own row, and the
     * largest value has to be found by comparing those rows. The greater-than sign in the formula
     * is written without escaping. That is legal in XML character data, where only < and & must be
     * escaped. Because no date variables are set, the result covers vouchers regardless of their
     * dates.
     */
    public static final String GET_MAX_VOUCHER_ALTER_ID = """
                    <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Collection</TYPE>
                <ID>MaxAlterIDColl</ID>
            </HEADER>
            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE>
                            <COLLECTION NAME="MaxAlterIDColl">
                                <TYPE>Voucher</TYPE>
                                <FETCH>ALTERID</FETCH>
                                <FILTER>AlterIDFilter</FILTER>
                            </COLLECTION>
                            <SYSTEM TYPE="Formulae" NAME="AlterIDFilter">
                    $AlterID > ##LAST_AlterID##
                  </SYSTEM>
                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;

    /**
     * Returns the GUID of every voucher in the period from ##FROM_DATE## to ##TO_DATE## for
     * ##COMPANY_NAME##. NotDeletedFilter keeps only vouchers whose $IsDeleted is false.
     * ISMODIFY="No" declares the collection as a new definition in this message rather than a
     * change to an existing one. Fetching only GUID keeps each row down to one identifier. That
     * makes the reply suitable for set comparisons against stored vouchers, such as finding which
     * GUIDs in the range no longer appear.
     */
    public static final String GET_ALL_VOUCHER_GUIDS = """
        <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Collection</TYPE>
                <ID>VoucherGuidColl</ID>
            </HEADER>
            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                        <SVTODATE>##TO_DATE##</SVTODATE>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE>
                            <COLLECTION NAME="VoucherGuidColl" ISMODIFY="No">
                                <TYPE>Voucher</TYPE>
                                <FETCH>GUID</FETCH>
                                <FILTER>NotDeletedFilter</FILTER>
                            </COLLECTION>
                            <SYSTEM TYPE="Formulae" NAME="NotDeletedFilter">
                                NOT $IsDeleted
                            </SYSTEM>
                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;

    /**
     * Exports every voucher whose AlterID is greater than ##LAST_AlterID## and up to
     * ##END_AlterID##, within the ##FROM_DATE##..##TO_DATE## period of ##COMPANY_NAME##. Both the
     * date range and the AlterID window apply, so a voucher changed inside the window but dated
     * outside the period is not returned. EXPLODE on InventoryEntries, LedgerEntries and
     * TRANSPORTDETAILS.LIST emits those child lists inside each voucher element. The nested
     * CHILDCOLLECTION blocks name the fields that each level of entries, batches, serials, bills
     * and cost centres brings back. Computed fields add a full address, a category and several tax
     * totals.
     */
    public static final String GET_VOUCHERS_INCREMENTAL = """
        <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Collection</TYPE>
                <ID>AllVoucherUnifiedExport</ID>
            </HEADER>

            <BODY>
                <DESC>

                    <!-- ================= STATIC VARIABLES ================= -->
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                        <SVTODATE>##TO_DATE##</SVTODATE>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    </STATICVARIABLES>

                    <!-- ================= TDL ================= -->
                    <TDL>
                        <TDLMESSAGE>

                        <!-- ================= FORMULAE ================= -->

                        <SYSTEM TYPE="Formulae" NAME="BuyerAddressFull">
                            $$Fulllist:ADDRESS:$ADDRESS
                        </SYSTEM>

                        <SYSTEM TYPE="Formulae" NAME="ConsigneeAddressFull">
                            $$Fulllist:BASICBUYERADDRESS:$BASICBUYERADDRESS
                        </SYSTEM>

                        <SYSTEM TYPE="Formulae" NAME="VoucherCategory">
                            IF $$IsSales THEN "SALES"
                            ELSE IF $$IsPurchase THEN "PURCHASE"
                            ELSE IF $$IsReceipt THEN "RECEIPT"
                            ELSE IF $$IsPayment THEN "PAYMENT"
                            ELSE IF $$IsContra THEN "CONTRA"
                            ELSE IF $$IsJournal THEN "JOURNAL"
                            ELSE IF $$IsCreditNote THEN "CREDIT_NOTE"
                            ELSE IF $$IsDebitNote THEN "DEBIT_NOTE"
                            ELSE "OTHER"
                        </SYSTEM>

                        <SYSTEM TYPE="Formulae" NAME="AlterIDFilter">
                            $AlterID &gt; ##LAST_AlterID## AND $AlterID &lt;= ##END_AlterID##
                        </SYSTEM>

                        <!-- ================= MAIN COLLECTION ================= -->

                        <COLLECTION NAME="AllVoucherUnifiedExport">
                            <TYPE>Voucher</TYPE>

                            <NATIVEMETHOD>*</NATIVEMETHOD>
                            <!-- 🔥 REQUIRED FOR CHILD LISTS -->
                            <EXPLODE>InventoryEntries</EXPLODE>
                            <EXPLODE>LedgerEntries</EXPLODE>

                            <!-- ================= FETCH ================= -->
                            <FETCH>
                                *,
                                InventoryEntries.*,
                                LedgerEntries.*,
                                GUID,
                                DATE,
                                VOUCHERTYPENAME,
                                CLASSNAME,
                                VOUCHERNUMBER,
                                ALTERID,
                                MASTERID,
                                NARRATION,

                                PARTYLEDGERNAME,
                                PARTYNAME,
                                PARTYMAILINGNAME,
                                PARTYPINCODE,
                                PARTYGSTIN,
                                GSTREGISTRATION,
                                PLACEOFSUPPLY,

                                CMPGSTIN,
                                CMPGSTSTATE,
                                CMPGSTREGISTRATIONTYPE,

                                DISPATCHFROMNAME,
                                DISPATCHFROMPLACE,
                                DISPATCHFROMSTATENAME,
                                DISPATCHFROMPINCODE,
                                SHIPTOPLACE,
                                BILLTOPLACE,
                                CONSIGNEEMAILINGNAME,
                                BUYERPINNUMBER,
                                STATENAME,
                                COUNTRYOFRESIDENCE,
                                CONSIGNEEPINCODE,
                                CONSIGNEESTATENAME,
                                CONSIGNEECOUNTRYNAME,
                                CONSIGNEEPINNUMBER,

                                IRN,
                                IRNACKDATE,
                                IRNACKNO,
                                IRNQRCODE,
                                IRNIRPSOURCE,
                                ISEWAYBILLAPPLICABLE,

                                BUYERADDRESSFULL,
                                CONSIGNEEADDRESSFULL,
                                VOUCHERCATEGORY,
                                Address,
                                BasicBuyerAddress,
                                DispatchFromAddress,
                                BasicBuyerName,

                                VEHICLENO,
                                TRANSPORTMODE,
                                BASICSHIPVPARTYINVOICENO,
                                BASICSHIPVPARTYINVOICEDATE,
                                REFERENCE,
                                REFERENCEDATE,
                                ISREVERSECHARGEAPPLICABLE,
                                VATPartyTransReturnNumber,
                                VATPartyTransReturnDate,
                                GSTNatureofReturn,

                                ISCANCELLED,
                                ISOPTIONAL,
                                ISPOSTDATED,
                                ISDELETEDRETAINED,
                                PERSISTEDVIEW,
                                NATUREOFVOUCHER,
                                INVOICEORDERLIST.LIST.*,
                                INVOICEDELNOTES.LIST.*
                            </FETCH>

                            <!-- Explode transport details for access -->
                            <EXPLODE>TRANSPORTDETAILS.LIST</EXPLODE>

                            <!-- ================= COMPUTE ================= -->
                            <COMPUTE>
                                BUYERADDRESSFULL : BuyerAddressFull
                            </COMPUTE>

                            <COMPUTE>
                                CONSIGNEEADDRESSFULL : ConsigneeAddressFull
                            </COMPUTE>

                            <COMPUTE>
                                VOUCHERCATEGORY : VoucherCategory
                            </COMPUTE>

                            <COMPUTE>
                                CGSTAMOUNT : $$CollectionAmountByLedgerName:LedgerEntries:"CGST"
                            </COMPUTE>

                            <COMPUTE>
                                SGSTAMOUNT : $$CollectionAmountByLedgerName:LedgerEntries:"SGST"
                            </COMPUTE>

                            <COMPUTE>
                                IGSTAMOUNT : $$CollectionAmountByLedgerName:LedgerEntries:"IGST"
                            </COMPUTE>

                            <COMPUTE>
                                ROUNDOFFAMOUNT : $$CollectionAmountByLedgerName:LedgerEntries:"Round Off"
                            </COMPUTE>

                            <COMPUTE>
                                TAXABLEAMOUNT : $$Number:##vchTaxableNonExciseAmount
                            </COMPUTE>

                            <COMPUTE>
                                INVOICETOTAL : $$Number:$Amount
                            </COMPUTE>

                            <!-- Transport Details Collection -->
                            <CHILDCOLLECTION>
                                <COLLECTION NAME="TransportDetails">
                                    <TYPE>TransportDetails</TYPE>
                                    <FETCH>
                                        VEHICLENUMBER,
                                        TRANSPORTMODE,
                                        DISTANCE,
                                        DOCUMENTNUMBER,
                                        DOCUMENTDATE
                                    </FETCH>
                                </COLLECTION>
                            </CHILDCOLLECTION>

                            <COMPUTE>
                                EWAYBILLNO : $EWAYBILLNUMBER
                            </COMPUTE>

                            <COMPUTE>
                                EWAYBILLVALIDUPTO : $EWAYBILLVALIDITY
                            </COMPUTE>

                            <!-- ================= INVENTORY ================= -->
                            <CHILDCOLLECTION>
                                <COLLECTION NAME="InventoryEntries">
                                    <TYPE>InventoryEntries</TYPE>

                                    <FETCH>
                                        STOCKITEMNAME,
                                        RATE,
                                        AMOUNT,
                                        ACTUALQTY,
                                        BILLEDQTY,
                                        GSTRATE,

                                        GSTHSNNAME,
                                        GSTHSNDESCRIPTION,
                                        GSTOVRDNTAXABILITY,
                                        BASICUSERDESCRIPTION,
                                        CGSTAMOUNT,
                                        SGSTAMOUNT,
                                        IGSTAMOUNT,
                                        ISDEEMEDPOSITIVE
                                    </FETCH>

                                    <EXPLODE>BatchAllocations</EXPLODE>

                                    <CHILDCOLLECTION>
                                        <COLLECTION NAME="BatchAllocations">
                                            <TYPE>BatchAllocations</TYPE>

                                            <FETCH>
                                                GODOWNNAME,
                                                BATCHNAME,
                                                MFDON,
                                                EXPIRYDATE,
                                                ACTUALQTY,
                                                BILLEDQTY,
                                                BATCHRATE,
                                                AMOUNT
                                            </FETCH>

                                            <EXPLODE>SerialAllocations</EXPLODE>

                                            <CHILDCOLLECTION>
                                                <COLLECTION NAME="SerialAllocations">
                                                    <TYPE>SerialAllocations</TYPE>
                                                    <FETCH>
                                                        SERIALNUMBER
                                                    </FETCH>
                                                </COLLECTION>
                                            </CHILDCOLLECTION>

                                        </COLLECTION>
                                    </CHILDCOLLECTION>

                                </COLLECTION>
                            </CHILDCOLLECTION>

                            <!-- ================= LEDGER ================= -->
                            <CHILDCOLLECTION>
                                <COLLECTION NAME="LedgerEntries">
                                    <TYPE>LedgerEntries</TYPE>

                                    <FETCH>
                                        LEDGERNAME,
                                        ISDEEMEDPOSITIVE,
                                        AMOUNT,
                                        GSTCLASS,
                                        GSTOVRDNNATURE,

                                        METHODTYPE,
                                        ISPARTYLEDGER,

                                        CGSTRATE,
                                        CGSTAMOUNT,
                                        SGSTRATE,
                                        SGSTAMOUNT,
                                        IGSTRATE,
                                        IGSTAMOUNT,
                                        IGSTAMOUNT,
                                        USERDESCRIPTION,
                                        BILLALLOCATIONS.LIST.*
                                    </FETCH>

                                    <EXPLODE>BillAllocations</EXPLODE>

                                    <CHILDCOLLECTION>
                                        <COLLECTION NAME="BillAllocations">
                                            <TYPE>BillAllocations</TYPE>
                                            <FETCH>
                                                NAME,
                                                BILLTYPE,
                                                AMOUNT,
                                                BILLDATE
                                            </FETCH>
                                        </COLLECTION>
                                    </CHILDCOLLECTION>

                                    <EXPLODE>CostCenterAllocations</EXPLODE>

                                    <CHILDCOLLECTION>
                                        <COLLECTION NAME="CostCenterAllocations">
                                            <TYPE>CostCentreAllocations</TYPE>
                                            <FETCH>
                                                COSTCENTERNAME,
                                                COSTCATEGORYNAME,
                                                AMOUNT
                                            </FETCH>
                                        </COLLECTION>
                                    </CHILDCOLLECTION>

                                </COLLECTION>
                            </CHILDCOLLECTION>

                            <!-- ================= FILTER ================= -->
                            <FILTER>AlterIDFilter</FILTER>

                        </COLLECTION>

                    </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
        """;

    /**
     * Exports the same AlterID window as GET_VOUCHERS_INCREMENTAL, limited to vouchers above
     * ##LAST_AlterID## and up to ##END_AlterID##, and uses the same date and company variables and
     * the same collection ID. It avoids EXPLODE, CHILDCOLLECTION and COMPUTE and asks for each
     * nested value by a dotted FETCH path. Ledger lines are requested under both
     * ALLLEDGERENTRIES.LIST and LEDGERENTRIES.LIST, so a parser has to read whichever list the
     * server fills. Cost centres come through CATEGORYALLOCATIONS and then COSTCENTREALLOCATIONS.
     * No category or tax-total fields are computed, so any such figures must be derived from the
     * ledger lines.
     */
    public static final String GET_VOUCHERS_INCREMENTAL_LEGACY = """
        <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Collection</TYPE>
                <ID>AllVoucherUnifiedExport</ID>
            </HEADER>

            <BODY>
                <DESC>

                    <!-- ================= STATIC VARIABLES ================= -->
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                        <SVTODATE>##TO_DATE##</SVTODATE>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    </STATICVARIABLES>

                    <!-- ================= TDL ================= -->
                    <TDL>
                        <TDLMESSAGE>

          <!-- ================= FILTER ================= -->
          <SYSTEM TYPE="Formulae" NAME="AlterIDFilter">
            $AlterID &gt; ##LAST_AlterID## AND $AlterID &lt;= ##END_AlterID##
          </SYSTEM>

          <!-- ================= MAIN COLLECTION ================= -->
          <COLLECTION NAME="AllVoucherUnifiedExport">
            <TYPE>Voucher</TYPE>

            <!-- ================= FILTER ================= -->
            <FILTER>AlterIDFilter</FILTER>

            <!-- ================= FETCH ================= -->
            <!-- Voucher Header Fields -->
            <FETCH>GUID</FETCH>
            <FETCH>DATE</FETCH>
            <FETCH>EFFECTIVEDATE</FETCH>
            <FETCH>ALTERID</FETCH>
            <FETCH>MASTERID</FETCH>
            <FETCH>VOUCHERTYPENAME</FETCH>
            <FETCH>VOUCHERNUMBER</FETCH>
            <FETCH>NARRATION</FETCH>
            <FETCH>REFERENCE</FETCH>
            <FETCH>PERSISTEDVIEW</FETCH>
            <FETCH>ISCANCELLED</FETCH>
            <FETCH>ISOPTIONAL</FETCH>
            <FETCH>ISVOID</FETCH>
            <FETCH>ISDELETED</FETCH>
            <FETCH>ISDEEMEDPOSITIVE</FETCH>

            <!-- Party Details -->
            <FETCH>PARTYLEDGERNAME</FETCH>
            <FETCH>PARTYNAME</FETCH>
            <FETCH>BASICBUYERNAME</FETCH>
            <FETCH>PARTYMAILINGNAME</FETCH>
            <FETCH>PARTYGSTIN</FETCH>
            <FETCH>PLACEOFSUPPLY</FETCH>
            <FETCH>STATENAME</FETCH>
            <FETCH>COUNTRYOFRESIDENCE</FETCH>

            <!-- Shipping / Dispatch -->
            <FETCH>BASICSHIPVPARTYINVOICENO</FETCH>
            <FETCH>BASICSHIPVPARTYINVOICEDATE</FETCH>
            <FETCH>BASICSHIPPEDBY</FETCH>
            <FETCH>BASICDESTINATIONCOUNTRY</FETCH>
            <FETCH>BASICPLACEOFRECEIPT</FETCH>
            <FETCH>BASICPORTOFLOADING</FETCH>
            <FETCH>BASICPORTOFDISCHARGE</FETCH>
            <FETCH>BASICFINALDESTINATION</FETCH>
            <FETCH>BASICORDERREF</FETCH>
            <FETCH>VEHICLENO</FETCH>
            <FETCH>TRANSPORTMODE</FETCH>

            <!-- IRN / E-Invoice -->
            <FETCH>IRN</FETCH>
            <FETCH>IRNACKDATE</FETCH>
            <FETCH>IRNACKNO</FETCH>
            <FETCH>IRNQRCODE</FETCH>

            <!-- GST -->
            <FETCH>ISREVERSECHARGEAPPLICABLE</FETCH>
            <FETCH>VCHGSTCLASS</FETCH>
            <FETCH>CMPGSTIN</FETCH>
            <FETCH>GSTREGISTRATION</FETCH>

            <!-- Address Lists -->
            <FETCH>ADDRESS.LIST</FETCH>
            <FETCH>BASICBUYERADDRESS.LIST</FETCH>
            <FETCH>DISPATCHFROMADDRESS.LIST</FETCH>

            <!-- ================= LEDGER ENTRIES ================= -->
            <FETCH>ALLLEDGERENTRIES.LIST</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.LEDGERNAME</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.ISDEEMEDPOSITIVE</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.AMOUNT</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.ISPARTYLEDGER</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.GSTCLASS</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.CGSTRATE</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.CGSTAMOUNT</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.SGSTRATE</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.SGSTAMOUNT</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.IGSTRATE</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.IGSTAMOUNT</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.USERDESCRIPTION</FETCH>

            <!-- ================= LEDGER ENTRIES (LEGACY) ================= -->
            <FETCH>LEDGERENTRIES.LIST</FETCH>
            <FETCH>LEDGERENTRIES.LIST.LEDGERNAME</FETCH>
            <FETCH>LEDGERENTRIES.LIST.ISDEEMEDPOSITIVE</FETCH>
            <FETCH>LEDGERENTRIES.LIST.AMOUNT</FETCH>
            <FETCH>LEDGERENTRIES.LIST.ISPARTYLEDGER</FETCH>
            <FETCH>LEDGERENTRIES.LIST.GSTCLASS</FETCH>
            <FETCH>LEDGERENTRIES.LIST.CGSTRATE</FETCH>
            <FETCH>LEDGERENTRIES.LIST.CGSTAMOUNT</FETCH>
            <FETCH>LEDGERENTRIES.LIST.SGSTRATE</FETCH>
            <FETCH>LEDGERENTRIES.LIST.SGSTAMOUNT</FETCH>
            <FETCH>LEDGERENTRIES.LIST.IGSTRATE</FETCH>
            <FETCH>LEDGERENTRIES.LIST.IGSTAMOUNT</FETCH>
            <FETCH>LEDGERENTRIES.LIST.USERDESCRIPTION</FETCH>

            <!-- Bill Allocations under Ledger Entries -->
            <FETCH>ALLLEDGERENTRIES.LIST.BILLALLOCATIONS.LIST</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.BILLALLOCATIONS.LIST.NAME</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.BILLALLOCATIONS.LIST.BILLTYPE</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.BILLALLOCATIONS.LIST.AMOUNT</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.BILLALLOCATIONS.LIST.BILLDATE</FETCH>

            <!-- Cost Centre Allocations under Ledger Entries -->
            <FETCH>ALLLEDGERENTRIES.LIST.CATEGORYALLOCATIONS.LIST</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.CATEGORYALLOCATIONS.LIST.CATEGORY</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.CATEGORYALLOCATIONS.LIST.COSTCENTREALLOCATIONS.LIST</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.CATEGORYALLOCATIONS.LIST.COSTCENTREALLOCATIONS.LIST.NAME</FETCH>
            <FETCH>ALLLEDGERENTRIES.LIST.CATEGORYALLOCATIONS.LIST.COSTCENTREALLOCATIONS.LIST.AMOUNT</FETCH>

            <!-- ================= INVENTORY ENTRIES ================= -->
            <FETCH>ALLINVENTORYENTRIES.LIST</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.STOCKITEMNAME</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.RATE</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.AMOUNT</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.ACTUALQTY</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BILLEDQTY</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.ISDEEMEDPOSITIVE</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BASICUSERDESCRIPTION</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.GSTHSNNAME</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.GSTRATE</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.CGSTAMOUNT</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.SGSTAMOUNT</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.IGSTAMOUNT</FETCH>

            <!-- Batch Allocations under Inventory -->
            <FETCH>ALLINVENTORYENTRIES.LIST.BATCHALLOCATIONS.LIST</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BATCHALLOCATIONS.LIST.GODOWNNAME</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BATCHALLOCATIONS.LIST.BATCHNAME</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BATCHALLOCATIONS.LIST.ACTUALQTY</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BATCHALLOCATIONS.LIST.BILLEDQTY</FETCH>
            <FETCH>ALLINVENTORYENTRIES.LIST.BATCHALLOCATIONS.LIST.AMOUNT</FETCH>

            <!-- ================= ORDER / DELIVERY NOTES ================= -->
            <FETCH>INVOICEDELNOTES.LIST</FETCH>
            <FETCH>INVOICEDELNOTES.LIST.BASICSHIPDELIVERYNOTE</FETCH>
            <FETCH>INVOICEDELNOTES.LIST.BASICSHIPDELIVERYDATE</FETCH>
            <FETCH>INVOICEORDERLIST.LIST</FETCH>
            <FETCH>INVOICEORDERLIST.LIST.BASICPURCHASEORDERNO</FETCH>
            <FETCH>INVOICEORDERLIST.LIST.BASICPURCHASEORDERDATE</FETCH>

          </COLLECTION>

        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
        """;
    /**
     * Returns one company row, using the same FETCH list and the same COMPUTE output names as
     * GET_COMPANIES, so one parser reads both replies. MAX 1 stops evaluation after the first
     * Company object. With no SVCURRENTCOMPANY set, which company comes first depends on the
     * server's own ordering and current context, not on any value in this request. The
     * FINANCIALYEARFROM and FINANCIALYEARTO fields read the server's period variables, so they
     * report the period the server currently has set. That period is not one passed in by the
     * caller.
     */
    public static final String GET_ACTIVE_COMPANY = """
                    <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                <TYPE>COLLECTION</TYPE>
                <ID>CompanyCollection</ID>
            </HEADER>
            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE>
                            <COLLECTION NAME="CompanyCollection">
                                <TYPE>Company</TYPE>
                                <FETCH>Name, GUID, BooksFrom, EndingAt, GstRegistrationNumber, IncomeTaxNumber, PhoneNumber, LastVoucherDate, IsSepActualBilledQty, IsDiscountOn, IsCostCentresOn, IsInventoryOn, IsAccountingOn, IsPayrollOn, CompanyCIN, IsBillWiseOn, IsBatchesOn, FormalName, BasicCompanyFormalName, Address, GSTOURENTITIES.*, Email, StateName, MobileNumbers</FETCH>
                                <COMPUTE>NAME: $Name</COMPUTE>
                                <COMPUTE>GUID: $GUID</COMPUTE>
                                <COMPUTE>BOOKSFROM: $BooksFrom</COMPUTE>
                                <COMPUTE>BOOKSTO: $EndingAt</COMPUTE>
                                <COMPUTE>FINANCIALYEARFROM: ##SVFromDate</COMPUTE>
                                <COMPUTE>FINANCIALYEARTO: ##SVToDate</COMPUTE>
                                <COMPUTE>GSTIN: $GstRegistrationNumber</COMPUTE>
                                <COMPUTE>PAN: $IncomeTaxNumber</COMPUTE>
                                <COMPUTE>PHONE: $PhoneNumber</COMPUTE>
                                <COMPUTE>LASTVOUCHERDATE: $LastVoucherDate</COMPUTE>
                                <COMPUTE>ISSEPACTUALBILLEDQTY: $IsSepActualBilledQty</COMPUTE>
                                <COMPUTE>ISDISCOUNTON: $IsDiscountOn</COMPUTE>
                                <COMPUTE>ISCOSTCENTRESON: $IsCostCentresOn</COMPUTE>
                                <COMPUTE>ISINVENTORYON: $IsInventoryOn</COMPUTE>
                                <COMPUTE>ISACCOUNTINGON: $IsAccountingOn</COMPUTE>
                                <COMPUTE>ISPAYROLLON: $IsPayrollOn</COMPUTE>
                                <COMPUTE>CINNUMBER: $CompanyCIN</COMPUTE>
                                <COMPUTE>ISBILLWISEON: $IsBillWiseOn</COMPUTE>
                                <COMPUTE>ISBATCHESON: $IsBatchesOn</COMPUTE>
                                <COMPUTE>FORMALNAME: $BasicCompanyFormalName</COMPUTE>
                                <COMPUTE>BASECURRENCY: $FormalName</COMPUTE>
                                <COMPUTE>ADDRESS: $$FullList:Address:$Address</COMPUTE>
                                <COMPUTE>EMAIL: $Email</COMPUTE>
                                <COMPUTE>STATENAME: $StateName</COMPUTE>
                                <COMPUTE>PRODUCTVERSION: $$prodinfo:ProdMajorRelease</COMPUTE>
                                <COMPUTE>PRODUCTNAME: $$prodinfo:ProdName</COMPUTE>
                                <COMPUTE>MOBILE: $MobileNumbers</COMPUTE>
                                <MAX>1</MAX>
                            </COLLECTION>
                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;

    /**
     * Exports the stock group tree of ##COMPANY_NAME## through the report, form, part, line and
     * field chain. Each stock group becomes one STOCKGROUP element inside STOCKGROUPS, with its
     * fields in the order that LEFTFIELDS lists them. PARENTGUID comes from SgParentGUID, which
     * the collection computes from $Parent.GUID. A child row can therefore be linked to its parent
     * by GUID, and a renamed parent does not break the link. ISRESERVED is turned into the literal
     * "Yes" or "No". The company name and GUID repeat on every row, so each row identifies its
     * company without looking at the enclosing elements.
     */
    public static final String GET_STOCK_GROUPS_XML = """
                <ENVELOPE>
                    <HEADER>
                        <VERSION>1</VERSION>
                        <TALLYREQUEST>Export</TALLYREQUEST>
                        <TYPE>Data</TYPE>
                        <ID>StockGroup Export</ID>
                    </HEADER>
                    <BODY>
                        <DESC>
                            <STATICVARIABLES>
                                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                            <TDL>
                                <TDLMESSAGE>
                                    <!-- REPORT -->
                                    <REPORT NAME="StockGroup Export">
                                        <FORMS>StockGroupForm</FORMS>
                                    </REPORT>
                                    <!-- FORM -->
                                    <FORM NAME="StockGroupForm">
                                        <TOPPARTS>StockGroupPart</TOPPARTS>
                                        <XMLTAG>"STOCKGROUPS"</XMLTAG>
                                    </FORM>
                                    <!-- PART -->
                                    <PART NAME="StockGroupPart">
                                        <TOPLINES>StockGroupLine</TOPLINES>
                                        <REPEAT>StockGroupLine : StockGroupCollection</REPEAT>
                                        <SCROLLED>Vertical</SCROLLED>
                                    </PART>
                                    <!-- LINE -->
                                    <LINE NAME="StockGroupLine">
                                        <XMLTAG>"STOCKGROUP"</XMLTAG>
                                        <LEFTFIELDS>
                                            CompanyNameField,
                                            CompanyGUIDField,
                                            SgName,
                                            SgGuid,
                                            SgParent,
                                            SgParentGuid,
                                            SgIsReserved
                                        </LEFTFIELDS>
                                    </LINE>
                                    <!-- COMPANY INFO -->
                                    <FIELD NAME="CompanyNameField">
                                        <SET>$$CurrentCompany</SET>
                                        <XMLTAG>"COMPANYNAME"</XMLTAG>
                                    </FIELD>
                                    <FIELD NAME="CompanyGUIDField">
                                        <SET>$GUID:Company:##SVCurrentCompany</SET>
                                        <XMLTAG>"COMPANYGUID"</XMLTAG>
                                    </FIELD>
                                    <!-- FIELDS -->
                                    <FIELD NAME="SgName"><SET>$Name</SET><XMLTAG>"NAME"</XMLTAG></FIELD>
                                    <FIELD NAME="SgGuid"><SET>$GUID</SET><XMLTAG>"GUID"</XMLTAG></FIELD>
                                    <FIELD NAME="SgParent"><SET>$Parent</SET><XMLTAG>"PARENT"</XMLTAG></FIELD>
                                    <FIELD NAME="SgParentGuid"><SET>$SgParentGUID</SET><XMLTAG>"PARENTGUID"</XMLTAG></FIELD>
                                    <FIELD NAME="SgIsReserved"><SET>IF $IsReserved THEN "Yes" ELSE "No"</SET><XMLTAG>"ISRESERVED"</XMLTAG></FIELD>
                                    <!-- COLLECTION -->
                                    <COLLECTION NAME="StockGroupCollection">
                                        <TYPE>StockGroup</TYPE>
                                        <COMPUTE>SgParentGUID : $Parent.GUID</COMPUTE>
                                        <FETCH>Name, GUID, Parent, Parent.GUID, IsReserved</FETCH>
                                    </COLLECTION>
                                </TDLMESSAGE>
                            </TDL>
                        </DESC>
                    </BODY>
                </ENVELOPE>
                    """;

    /**
     * Exports stock categories of ##COMPANY_NAME## as STOCKCATEGORY rows inside a STOCKCATEGORIES
     * element. The chain is the same as for stock groups, but there is no reserved flag. The
     * parent GUID is computed into ScParentGUID and emitted as PARENTGUID, so rows can be
     * assembled into a tree by GUID. The field names ScName through ScParentGuid are defined only
     * inside this message, so they cannot clash with definitions of the same names in other
     * templates. Because this message declares its own REPORT named StockCategory Export, the
     * header ID resolves to the definition sent here.
     */
    public static final String GET_STOCK_CATEGORIES_XML = """
                <ENVELOPE>
                    <HEADER>
                        <VERSION>1</VERSION>
                        <TALLYREQUEST>Export</TALLYREQUEST>
                        <TYPE>Data</TYPE>
                        <ID>StockCategory Export</ID>
                    </HEADER>
                    <BODY>
                        <DESC>
                            <STATICVARIABLES>
                                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                            <TDL>
                                <TDLMESSAGE>
                                    <!-- REPORT -->
                                    <REPORT NAME="StockCategory Export">
                                        <FORMS>StockCategoryForm</FORMS>
                                    </REPORT>
                                    <!-- FORM -->
                                    <FORM NAME="StockCategoryForm">
                                        <TOPPARTS>StockCategoryPart</TOPPARTS>
                                        <XMLTAG>"STOCKCATEGORIES"</XMLTAG>
                                    </FORM>
                                    <!-- PART -->
                                    <PART NAME="StockCategoryPart">
                                        <TOPLINES>StockCategoryLine</TOPLINES>
                                        <REPEAT>StockCategoryLine : StockCategoryColl</REPEAT>
                                        <SCROLLED>Vertical</SCROLLED>
                                    </PART>
                                    <!-- LINE -->
                                    <LINE NAME="StockCategoryLine">
                                        <XMLTAG>"STOCKCATEGORY"</XMLTAG>
                                        <LEFTFIELDS>
                                            CompanyNameField,
                                            CompanyGUIDField,
                                            ScName,
                                            ScGuid,
                                            ScParent,
                                            ScParentGuid
                                        </LEFTFIELDS>
                                    </LINE>
                                    <!-- COMPANY INFO -->
                                    <FIELD NAME="CompanyNameField">
                                        <SET>$$CurrentCompany</SET>
                                        <XMLTAG>"COMPANYNAME"</XMLTAG>
                                    </FIELD>
                                    <FIELD NAME="CompanyGUIDField">
                                        <SET>$GUID:Company:##SVCurrentCompany</SET>
                                        <XMLTAG>"COMPANYGUID"</XMLTAG>
                                    </FIELD>
                                    <!-- FIELDS -->
                                    <FIELD NAME="ScName"><SET>$Name</SET><XMLTAG>"NAME"</XMLTAG></FIELD>
                                    <FIELD NAME="ScGuid"><SET>$GUID</SET><XMLTAG>"GUID"</XMLTAG></FIELD>
                                    <FIELD NAME="ScParent"><SET>$Parent</SET><XMLTAG>"PARENT"</XMLTAG></FIELD>
                                    <FIELD NAME="ScParentGuid"><SET>$ScParentGUID</SET><XMLTAG>"PARENTGUID"</XMLTAG></FIELD>
                                    <!-- COLLECTION -->
                                    <COLLECTION NAME="StockCategoryColl">
                                        <TYPE>StockCategory</TYPE>
                                        <COMPUTE>ScParentGUID : $Parent.GUID</COMPUTE>
                                        <FETCH>Name, GUID, Parent, Parent.GUID</FETCH>
                                    </COLLECTION>
                                </TDLMESSAGE>
                            </TDL>
                        </DESC>
                    </BODY>
                </ENVELOPE>
                    """;

    /**
     * Exports cost centres of ##COMPANY_NAME## as COSTCENTRE rows inside a COSTCENTRES element.
     * The category a centre belongs to is read from $Category and emitted as CATEGORYNAME. Unlike
     * the group, stock group and godown exports, this one computes no parent GUID. The only
     * structure it reports is the category name, so any hierarchy has to be rebuilt from names.
     * ISRESERVED is turned into "Yes" or "No", and the company name and GUID repeat on each row in
     * the same way as in the other report-style exports.
     */
    public static final String GET_COST_CENTRES_XML = """
                <ENVELOPE>
                    <HEADER>
                        <VERSION>1</VERSION>
                        <TALLYREQUEST>Export</TALLYREQUEST>
                        <TYPE>Data</TYPE>
                        <ID>CostCentre Export</ID>
                    </HEADER>
                    <BODY>
                        <DESC>
                            <STATICVARIABLES>
                                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                            <TDL>
                                <TDLMESSAGE>
                                    <!-- REPORT -->
                                    <REPORT NAME="CostCentre Export">
                                        <FORMS>CostCentreForm</FORMS>
                                    </REPORT>
                                    <!-- FORM -->
                                    <FORM NAME="CostCentreForm">
                                        <TOPPARTS>CostCentrePart</TOPPARTS>
                                        <XMLTAG>"COSTCENTRES"</XMLTAG>
                                    </FORM>
                                    <!-- PART -->
                                    <PART NAME="CostCentrePart">
                                        <TOPLINES>CostCentreLine</TOPLINES>
                                        <REPEAT>CostCentreLine : CostCentreColl</REPEAT>
                                        <SCROLLED>Vertical</SCROLLED>
                                    </PART>
                                    <!-- LINE -->
                                    <LINE NAME="CostCentreLine">
                                        <XMLTAG>"COSTCENTRE"</XMLTAG>
                                        <LEFTFIELDS>
                                            CompanyNameField,
                                            CompanyGUIDField,
                                            CcName,
                                            CcGuid,
                                            CcCategory,
                                            CcIsReserved
                                        </LEFTFIELDS>
                                    </LINE>
                                    <!-- COMPANY INFO -->
                                    <FIELD NAME="CompanyNameField">
                                        <SET>$$CurrentCompany</SET>
                                        <XMLTAG>"COMPANYNAME"</XMLTAG>
                                    </FIELD>
                                    <FIELD NAME="CompanyGUIDField">
                                        <SET>$GUID:Company:##SVCurrentCompany</SET>
                                        <XMLTAG>"COMPANYGUID"</XMLTAG>
                                    </FIELD>
                                    <!-- FIELDS -->
                                    <FIELD NAME="CcName"><SET>$Name</SET><XMLTAG>"NAME"</XMLTAG></FIELD>
                                    <FIELD NAME="CcGuid"><SET>$GUID</SET><XMLTAG>"GUID"</XMLTAG></FIELD>
                                    <FIELD NAME="CcCategory"><SET>$Category</SET><XMLTAG>"CATEGORYNAME"</XMLTAG></FIELD>
                                    <FIELD NAME="CcIsReserved"><SET>IF $IsReserved THEN "Yes" ELSE "No"</SET><XMLTAG>"ISRESERVED"</XMLTAG></FIELD>
                                    <!-- COLLECTION -->
                                    <COLLECTION NAME="CostCentreColl">
                                        <TYPE>CostCentre</TYPE>
                                        <FETCH>Name, GUID, Category, IsReserved</FETCH>
                                    </COLLECTION>
                                </TDLMESSAGE>
                            </TDL>
                        </DESC>
                    </BODY>
                </ENVELOPE>
                    """;

    /**
     * Exports voucher types of ##COMPANY_NAME## as VOUCHERTYPE rows. Booleans become "Yes" or
     * "No", and CLOSINGBALANCE is turned into text through $$String. VCHPRINTBANKNAME carries the
     * bank ledger selected for printing. BANKIFSC and BANKBRANCH look up that ledger through
     * $$LedgerField, so their values depend on a ledger of that name existing. The LEFTFIELDS
     * order, not the order of the FIELD definitions, fixes the element order. That is why
     * VtClosingBalance appears ahead of the print fields in the output even though its definition
     * comes last.
     */
    public static final String GET_VOUCHER_TYPES_XML = """
                    <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Data</TYPE>
                <ID>VoucherType Export</ID>
            </HEADER>

            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE>

                            <!-- REPORT -->
                            <REPORT NAME="VoucherType Export">
                                <FORMS>VoucherTypeForm</FORMS>
                            </REPORT>

                            <!-- FORM -->
                            <FORM NAME="VoucherTypeForm">
                                <TOPPARTS>VoucherTypePart</TOPPARTS>
                                <XMLTAG>"VOUCHERTYPES"</XMLTAG>
                            </FORM>

                            <!-- PART -->
                            <PART NAME="VoucherTypePart">
                                <TOPLINES>VoucherTypeLine</TOPLINES>
                                <REPEAT>VoucherTypeLine : VoucherTypeColl</REPEAT>
                                <SCROLLED>Vertical</SCROLLED>
                            </PART>

                            <!-- LINE -->
                            <LINE NAME="VoucherTypeLine">
                                <XMLTAG>"VOUCHERTYPE"</XMLTAG>
                                <LEFTFIELDS>
                                    CompanyNameField,
                                    CompanyGUIDField,
                                    VtName,
                                    VtGuid,
                                    VtParent,
                                    VtNumbering,
                                    VtIsInvoice,
                                    VtIsOptional,
                                    VtIsReserved,
                                    VtIsActive,
                                    VtClosingBalance,
                                    VtPrintDecl,
                                    VtPrintJuriscl,
                                    VtPrintBankName,
                                    VtBankIfsc,
                                    VtBankBranch
                                </LEFTFIELDS>
                            </LINE>

                            <!-- COMPANY INFO -->
                            <FIELD NAME="CompanyNameField">
                                <SET>$$CurrentCompany</SET>
                                <XMLTAG>"COMPANYNAME"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="CompanyGUIDField">
                                <SET>$GUID:Company:##SVCurrentCompany</SET>
                                <XMLTAG>"COMPANYGUID"</XMLTAG>
                            </FIELD>

                            <!-- VOUCHER TYPE FIELDS -->
                            <FIELD NAME="VtName">
                                <SET>$Name</SET>
                                <XMLTAG>"NAME"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtGuid">
                                <SET>$GUID</SET>
                                <XMLTAG>"GUID"</XMLTAG>
                            </FIELD>

                            <!-- PARENT VOUCHER TYPE (Hierarchy) -->
                            <FIELD NAME="VtParent">
                                <SET>$Parent</SET>
                                <XMLTAG>"PARENT"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtNumbering">
                                <SET>$NumberingMethod</SET>
                                <XMLTAG>"NUMBERINGMETHOD"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtIsInvoice">
                                <SET>IF $IsInvoice THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISINVOICE"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtIsOptional">
                                <SET>IF $IsOptional THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISOPTIONAL"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtIsReserved">
                                <SET>IF $IsReserved THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISRESERVED"</XMLTAG>
                            </FIELD>

                            <!-- IS ACTIVE -->
                            <FIELD NAME="VtIsActive">
                                <SET>IF $IsActive THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISACTIVE"</XMLTAG>
                            </FIELD>

                            <!-- VCH PRINT DECLARATION -->
                            <FIELD NAME="VtPrintDecl">
                                <SET>$VCHPrintDecl</SET>
                                <XMLTAG>"VCHPRINTDECL"</XMLTAG>
                            </FIELD>

                            <!-- VCH PRINT JURISDICTION -->
                            <FIELD NAME="VtPrintJuriscl">
                                <SET>$VCHPrintJurisdiction</SET>
                                <XMLTAG>"VCHPRINTJURISDICTION"</XMLTAG>
                            </FIELD>

                            <!-- SELECTED BANK NAME -->
                            <FIELD NAME="VtPrintBankName">
                                <SET>$VchPrintBankName</SET>
                                <XMLTAG>"VCHPRINTBANKNAME"</XMLTAG>
                            </FIELD>

                            <!-- BANK DETAILS FROM SELECTED LEDGER -->
                            <FIELD NAME="VtBankIfsc">
                                <SET>$$LedgerField:$VchPrintBankName:IFSCODE</SET>
                                <XMLTAG>"BANKIFSC"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtBankBranch">
                                <SET>$$LedgerField:$VchPrintBankName:BANKBRANCH</SET>
                                <XMLTAG>"BANKBRANCH"</XMLTAG>
                            </FIELD>

                            <!-- CLOSING BALANCE -->
                            <FIELD NAME="VtClosingBalance">
                                <SET>$$String:$ClosingBalance</SET>
                                <XMLTAG>"CLOSINGBALANCE"</XMLTAG>
                            </FIELD>

                            <!-- COLLECTION -->
                            <COLLECTION NAME="VoucherTypeColl">
                                <TYPE>VoucherType</TYPE>
                                <FETCH>
                                    Name,
                                    GUID,
                                    Parent,
                                    NumberingMethod,
                                    IsInvoice,
                                    IsOptional,
                                    IsReserved,
                                    IsDeleted,
                                    IsActive,
                                    ClosingBalance,
                                    VCHPrintDecl,
                                    VCHPrintJurisdiction,
                                    VchPrintBankName
                                </FETCH>
                            </COLLECTION>

                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;

    /**
     * Voucher type export with the same report chain, field definitions and element names as
     * GET_VOUCHER_TYPES_XML. It has no BANKIFSC or BANKBRANCH fields: the LEFTFIELDS list ends at
     * VtPrintBankName, and the $$LedgerField lookups on the selected bank ledger are left out.
     * Each row therefore carries the bank ledger name but no details read from that ledger. The
     * collection's FETCH is written as one comma-separated line. A parser that handles this reply
     * also handles the other, as long as it accepts the two bank elements being absent.
     */
    public static final String GET_VOUCHER_TYPES_XML_LEGACY = """
                    <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Data</TYPE>
                <ID>VoucherType Export</ID>
            </HEADER>

            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE>

                            <!-- REPORT -->
                            <REPORT NAME="VoucherType Export">
                                <FORMS>VoucherTypeForm</FORMS>
                            </REPORT>

                            <!-- FORM -->
                            <FORM NAME="VoucherTypeForm">
                                <TOPPARTS>VoucherTypePart</TOPPARTS>
                                <XMLTAG>"VOUCHERTYPES"</XMLTAG>
                            </FORM>

                            <!-- PART -->
                            <PART NAME="VoucherTypePart">
                                <TOPLINES>VoucherTypeLine</TOPLINES>
                                <REPEAT>VoucherTypeLine : VoucherTypeColl</REPEAT>
                                <SCROLLED>Vertical</SCROLLED>
                            </PART>

                            <!-- LINE -->
                            <LINE NAME="VoucherTypeLine">
                                <XMLTAG>"VOUCHERTYPE"</XMLTAG>
                                <LEFTFIELDS>
                                    CompanyNameField,
                                    CompanyGUIDField,
                                    VtName,
                                    VtGuid,
                                    VtParent,
                                    VtNumbering,
                                    VtIsInvoice,
                                    VtIsOptional,
                                    VtIsReserved,
                                    VtIsActive,
                                    VtClosingBalance,
                                    VtPrintDecl,
                                    VtPrintJuriscl,
                                    VtPrintBankName
                                </LEFTFIELDS>
                            </LINE>

                            <!-- COMPANY INFO -->
                            <FIELD NAME="CompanyNameField">
                                <SET>$$CurrentCompany</SET>
                                <XMLTAG>"COMPANYNAME"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="CompanyGUIDField">
                                <SET>$GUID:Company:##SVCurrentCompany</SET>
                                <XMLTAG>"COMPANYGUID"</XMLTAG>
                            </FIELD>

                            <!-- VOUCHER TYPE FIELDS -->
                            <FIELD NAME="VtName">
                                <SET>$Name</SET>
                                <XMLTAG>"NAME"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtGuid">
                                <SET>$GUID</SET>
                                <XMLTAG>"GUID"</XMLTAG>
                            </FIELD>

                            <!-- PARENT VOUCHER TYPE (Hierarchy) -->
                            <FIELD NAME="VtParent">
                                <SET>$Parent</SET>
                                <XMLTAG>"PARENT"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtNumbering">
                                <SET>$NumberingMethod</SET>
                                <XMLTAG>"NUMBERINGMETHOD"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtIsInvoice">
                                <SET>IF $IsInvoice THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISINVOICE"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtIsOptional">
                                <SET>IF $IsOptional THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISOPTIONAL"</XMLTAG>
                            </FIELD>

                            <FIELD NAME="VtIsReserved">
                                <SET>IF $IsReserved THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISRESERVED"</XMLTAG>
                            </FIELD>

                            <!-- IS ACTIVE -->
                            <FIELD NAME="VtIsActive">
                                <SET>IF $IsActive THEN "Yes" ELSE "No"</SET>
                                <XMLTAG>"ISACTIVE"</XMLTAG>
                            </FIELD>

                            <!-- VCH PRINT DECLARATION -->
                            <FIELD NAME="VtPrintDecl">
                                <SET>$VCHPrintDecl</SET>
                                <XMLTAG>"VCHPRINTDECL"</XMLTAG>
                            </FIELD>

                            <!-- VCH PRINT JURISDICTION -->
                            <FIELD NAME="VtPrintJuriscl">
                                <SET>$VCHPrintJurisdiction</SET>
                                <XMLTAG>"VCHPRINTJURISDICTION"</XMLTAG>
                            </FIELD>

                            <!-- SELECTED BANK NAME -->
                            <FIELD NAME="VtPrintBankName">
                                <SET>$VchPrintBankName</SET>
                                <XMLTAG>"VCHPRINTBANKNAME"</XMLTAG>
                            </FIELD>

                            <!-- CLOSING BALANCE -->
                            <FIELD NAME="VtClosingBalance">
                                <SET>$$String:$ClosingBalance</SET>
                                <XMLTAG>"CLOSINGBALANCE"</XMLTAG>
                            </FIELD>

                            <!-- COLLECTION -->
                            <COLLECTION NAME="VoucherTypeColl">
                                <TYPE>VoucherType</TYPE>
                                <FETCH>
                                    Name, GUID, Parent, NumberingMethod, IsInvoice, IsOptional, IsReserved, IsActive, VCHPrintDecl, VCHPrintJurisdiction, VchPrintBankName, ClosingBalance
                                </FETCH>
                            </COLLECTION>
                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;

    /**
     * Exports the tax units of ##COMPANY_NAME## as a plain collection, with no report definitions.
     * FETCH loads the stored fields, and each COMPUTE renames one into an upper-case output field:
     * GSTIN from $GSTRegistrationNumber, PAN from $PANNumber, STATE from $StateName. The ADDRESS
     * field is built with $$FullList over $Address, which joins the address list into one value.
     * Output names are the labels on the left of each COMPUTE, so the response parser must use
     * these labels and not the stored field names.
     */
    public static final String GET_TAX_UNITS_XML = """
        <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Collection</TYPE>
                <ID>TaxUnitCollection</ID>
            </HEADER>
            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    </STATICVARIABLES>
                    <TDL>
                        <TDLMESSAGE>
                            <COLLECTION NAME="TaxUnitCollection">
                                <TYPE>TaxUnit</TYPE>
                                <FETCH>Name, GUID, TaxType, GSTRegistrationNumber, StateName, Address, PinCode, PANNumber, Email</FETCH>
                                <COMPUTE>NAME : $Name</COMPUTE>
                                <COMPUTE>GUID : $GUID</COMPUTE>
                                <COMPUTE>TAXTYPE : $TaxType</COMPUTE>
                                <COMPUTE>GSTIN : $GSTRegistrationNumber</COMPUTE>
                                <COMPUTE>PAN: $PANNumber</COMPUTE>
                                <COMPUTE>EMAIL: $Email</COMPUTE>
                                <COMPUTE>STATE : $StateName</COMPUTE>
                                <COMPUTE>ADDRESS : $$FullList:$Address</COMPUTE>
                                <COMPUTE>PINCODE : $PinCode</COMPUTE>
                            </COLLECTION>
                        </TDLMESSAGE>
                    </TDL>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;

    /**
     * Exports godowns of ##COMPANY_NAME## as GODOWN rows inside a GODOWNS element, using the same
     * report chain as the stock group export. The collection computes GdParentGUID from
     * $Parent.GUID, and the GdParentGuid field emits it as PARENTGUID. Each godown can therefore
     * be attached to its parent by GUID, and a top-level godown produces whatever its parent
     * reference resolves to. Rows carry the company name and GUID first, followed by name, GUID,
     * parent name and parent GUID, in the order that LEFTFIELDS lists them.
     */
    public static final String GET_GODOWNS_XML = """
                <ENVELOPE>
                    <HEADER>
                        <VERSION>1</VERSION>
                        <TALLYREQUEST>Export</TALLYREQUEST>
                        <TYPE>Data</TYPE>
                        <ID>Godown Export</ID>
                    </HEADER>
                    <BODY>
                        <DESC>
                            <STATICVARIABLES>
                                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                            <TDL>
                                <TDLMESSAGE>
                                    <!-- REPORT -->
                                    <REPORT NAME="Godown Export">
                                        <FORMS>GodownForm</FORMS>
                                    </REPORT>
                                    <!-- FORM -->
                                    <FORM NAME="GodownForm">
                                        <TOPPARTS>GodownPart</TOPPARTS>
                                        <XMLTAG>"GODOWNS"</XMLTAG>
                                    </FORM>
                                    <!-- PART -->
                                    <PART NAME="GodownPart">
                                        <TOPLINES>GodownLine</TOPLINES>
                                        <REPEAT>GodownLine : GodownCollection</REPEAT>
                                        <SCROLLED>Vertical</SCROLLED>
                                    </PART>
                                    <!-- LINE -->
                                    <LINE NAME="GodownLine">
                                        <XMLTAG>"GODOWN"</XMLTAG>
                                        <LEFTFIELDS>
                                            CompanyNameField,
                                            CompanyGUIDField,
                                            GdName,
                                            GdGuid,
                                            GdParent,
                                            GdParentGuid
                                        </LEFTFIELDS>
                                    </LINE>
                                    <!-- COMPANY INFO -->
                                    <FIELD NAME="CompanyNameField">
                                        <SET>$$CurrentCompany</SET>
                                        <XMLTAG>"COMPANYNAME"</XMLTAG>
                                    </FIELD>
                                    <FIELD NAME="CompanyGUIDField">
                                        <SET>$GUID:Company:##SVCurrentCompany</SET>
                                        <XMLTAG>"COMPANYGUID"</XMLTAG>
                                    </FIELD>
                                    <!-- FIELDS -->
                                    <FIELD NAME="GdName"><SET>$Name</SET><XMLTAG>"NAME"</XMLTAG></FIELD>
                                    <FIELD NAME="GdGuid"><SET>$GUID</SET><XMLTAG>"GUID"</XMLTAG></FIELD>
                                    <FIELD NAME="GdParent"><SET>$Parent</SET><XMLTAG>"PARENT"</XMLTAG></FIELD>
                                    <FIELD NAME="GdParentGuid"><SET>$GdParentGUID</SET><XMLTAG>"PARENTGUID"</XMLTAG></FIELD>
                                    <!-- COLLECTION -->
                                    <COLLECTION NAME="GodownCollection">
                                        <TYPE>Godown</TYPE>
                                        <COMPUTE>GdParentGUID : $Parent.GUID</COMPUTE>
                                        <FETCH>Name, GUID, Parent, Parent.GUID</FETCH>
                                    </COLLECTION>
                                </TDLMESSAGE>
                            </TDL>
                        </DESC>
                    </BODY>
                </ENVELOPE>
                    """;

    /**
     * Exports units of measure of ##COMPANY_NAME## as UNIT rows inside a UNITS element. The
     * collection builds on the definition named DSPUnit through USE. This message does not define
     * DSPUnit, so the request depends on the server already knowing it. Each row gives symbol and
     * decimal places, and ISCOMPOUND becomes "Yes" or "No". FIRSTUNIT, SECONDUNIT and CONVERSION
     * give the parts of a compound unit. A simple unit is still emitted with all three elements,
     * whatever its empty fields produce.
     */
    public static final String GET_UNITS_XML = """
                <ENVELOPE>
                    <HEADER>
                        <VERSION>1</VERSION>
                        <TALLYREQUEST>Export</TALLYREQUEST>
                        <TYPE>Data</TYPE>
                        <ID>Unit Export</ID>
                    </HEADER>
                    <BODY>
                        <DESC>
                            <STATICVARIABLES>
                                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            </STATICVARIABLES>
                            <TDL>
                                <TDLMESSAGE>
                                    <!-- REPORT -->
                                    <REPORT NAME="Unit Export">
                                        <FORMS>UnitForm</FORMS>
                                    </REPORT>
                                    <!-- FORM -->
                                    <FORM NAME="UnitForm">
                                        <TOPPARTS>UnitPart</TOPPARTS>
                                        <XMLTAG>"UNITS"</XMLTAG>
                                    </FORM>
                                    <!-- PART -->
                                    <PART NAME="UnitPart">
                                        <TOPLINES>UnitLine</TOPLINES>
                                        <REPEAT>UnitLine : UnitCollection</REPEAT>
                                        <SCROLLED>Vertical</SCROLLED>
                                    </PART>
                                    <!-- LINE -->
                                    <LINE NAME="UnitLine">
                                        <XMLTAG>"UNIT"</XMLTAG>
                                        <LEFTFIELDS>
                                            CompanyNameField,
                                            CompanyGUIDField,
                                            UnitName,
                                            UnitGuid,
                                            UnitSymbol,
                                            UnitDecimal,
                                            IsCompound,
                                            FirstUnit,
                                            SecondUnit,
                                            ConversionFactor
                                        </LEFTFIELDS>
                                    </LINE>
                                    <!-- COMPANY INFO -->
                                    <FIELD NAME="CompanyNameField">
                                        <SET>$$CurrentCompany</SET>
                                        <XMLTAG>"COMPANYNAME"</XMLTAG>
                                    </FIELD>
                                    <FIELD NAME="CompanyGUIDField">
                                        <SET>$GUID:Company:##SVCurrentCompany</SET>
                                        <XMLTAG>"COMPANYGUID"</XMLTAG>
                                    </FIELD>
                                    <!-- FIELDS -->
                                    <FIELD NAME="UnitName"><SET>$Name</SET><XMLTAG>"NAME"</XMLTAG></FIELD>
                                    <FIELD NAME="UnitGuid"><SET>$GUID</SET><XMLTAG>"GUID"</XMLTAG></FIELD>
                                    <FIELD NAME="UnitSymbol"><SET>$Symbol</SET><XMLTAG>"SYMBOL"</XMLTAG></FIELD>
                                    <FIELD NAME="UnitDecimal"><SET>$DecimalPlaces</SET><XMLTAG>"DECIMALPLACES"</XMLTAG></FIELD>
                                    <FIELD NAME="IsCompound"><SET>IF $IsCompound THEN "Yes" ELSE "No"</SET><XMLTAG>"ISCOMPOUND"</XMLTAG></FIELD>
                                    <FIELD NAME="FirstUnit"><SET>$FirstUnit</SET><XMLTAG>"FIRSTUNIT"</XMLTAG></FIELD>
                                    <FIELD NAME="SecondUnit"><SET>$SecondUnit</SET><XMLTAG>"SECONDUNIT"</XMLTAG></FIELD>
                                    <FIELD NAME="ConversionFactor"><SET>$Conversion</SET><XMLTAG>"CONVERSION"</XMLTAG></FIELD>
                                    <!-- COLLECTION -->
                                    <COLLECTION NAME="UnitCollection">
                                        <TYPE>Unit</TYPE>
                                        <USE>DSPUnit</USE>
                                        <FETCH>Name, GUID, Symbol, DecimalPlaces, IsCompound, FirstUnit, SecondUnit, Conversion</FETCH>
                                    </COLLECTION>
                                </TDLMESSAGE>
                            </TDL>
                        </DESC>
                    </BODY>
                </ENVELOPE>
                    """;

    /**
     * Asks the server to run its built-in report named Balance Sheet for ##COMPANY_NAME## over the
     * ##FROM_DATE##..##TO_DATE## period. The message carries no TDL, so the layout of the reply is
     * set entirely by the server's own report and not by this template. EXPLODEFLAG set to Yes
     * asks for the detailed form of the report, with sub-items under each line, rather than only
     * the top-level totals. Adding fields here would need a TDL block like the one in the
     * collection templates.
     */
    public static final String GET_BALANCE_SHEET_XML = """
                    <ENVELOPE>
            <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>Export</TALLYREQUEST>
                <TYPE>Data</TYPE>
                <ID>Balance Sheet</ID>
            </HEADER>
            <BODY>
                <DESC>
                    <STATICVARIABLES>
                        <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                        <SVTODATE>##TO_DATE##</SVTODATE>
                        <EXPLODEFLAG>Yes</EXPLODEFLAG>
                    </STATICVARIABLES>
                </DESC>
            </BODY>
        </ENVELOPE>
                    """;
    /**
     * Runs the server's built-in Profit and Loss report for ##COMPANY_NAME## between ##FROM_DATE##
     * and ##TO_DATE##, with EXPLODEFLAG set to Yes. The string is built by concatenating string
     * literals rather than as a text block. Because every piece is a literal, the whole expression
     * is still a compile-time constant. It ends with a newline, like the text blocks do. It
     * carries no TDL, so the reply follows the server's own report layout, in the same way as the
     * balance sheet request.
     */
    public static final String GET_PROFIT_AND_LOSS_XML =
            "<ENVELOPE>\n" +
                    "    <HEADER>\n" +
                    "        <VERSION>1</VERSION>\n" +
                    "        <TALLYREQUEST>Export</TALLYREQUEST>\n" +
                    "        <TYPE>Data</TYPE>\n" +
                    "        <ID>Profit and Loss</ID>\n" +
                    "    </HEADER>\n" +
                    "    <BODY>\n" +
                    "        <DESC>\n" +
                    "            <STATICVARIABLES>\n" +
                    "                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>\n" +
                    "                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>\n" +
                    "                <SVFROMDATE>##FROM_DATE##</SVFROMDATE>\n" +
                    "                <SVTODATE>##TO_DATE##</SVTODATE>\n" +
                    "                <EXPLODEFLAG>Yes</EXPLODEFLAG>\n" +
                    "            </STATICVARIABLES>\n" +
                    "        </DESC>\n" +
                    "    </BODY>\n" +
                    "</ENVELOPE>\n";

    /**
     * Requests the collection named List of Ledgers for ##COMPANY_NAME## over the
     * ##FROM_DATE##..##TO_DATE## period. This message defines no collection of that name, so it
     * relies on one the server already knows. The fields in each ledger row are whatever that
     * definition provides, and changing them would need a TDL block added here. The period
     * variables set the range the server uses when it works out the balances in the reply.
     */
    public static final String GET_TRIAL_BALANCE_XML = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>List of Ledgers</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                            <SVTODATE>##TO_DATE##</SVTODATE>
                        </STATICVARIABLES>

                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Lists sales orders of ##COMPANY_NAME## dated within ##FROM_DATE##..##TO_DATE##. The
     * IsSalesOrder formula keeps a voucher only when $$IsSalesOrder holds and the voucher is
     * neither cancelled nor optional. For example, a cancelled sales order is dropped even if it
     * falls inside the range. Only the date, number, party ledger, amount, voucher type and cancel
     * flag are fetched. The formula does not compare orders against deliveries, so fulfilled
     * orders that pass the filter come back along with open ones.
     */
    public static final String GET_PENDING_SALES_ORDERS_XML = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>PendingSalesOrdersColl</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                            <SVTODATE>##TO_DATE##</SVTODATE>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="PendingSalesOrdersColl">
                                    <TYPE>Voucher</TYPE>
                                    <FETCH>Date, VoucherNumber, PartyLedgerName, Amount, VoucherTypeName, IsCancelled</FETCH>
                                    <FILTER>IsSalesOrder</FILTER>
                                </COLLECTION>
                                <SYSTEM TYPE="Formulae" NAME="IsSalesOrder">
                                    $$IsSalesOrder AND NOT $IsCancelled AND NOT $IsOptional
                                </SYSTEM>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Purchase order counterpart of GET_PENDING_SALES_ORDERS_XML. It uses the same fetch list and
     * date and company variables, and its filter is built the same way. IsPurchaseOrder keeps
     * vouchers for which $$IsPurchaseOrder holds and drops those that are cancelled or optional.
     * The formula and the collection are declared in the same message, so the FILTER name resolves
     * to the definition sent here. As with sales orders, nothing in the filter checks whether an
     * order has been received, so that has to be decided from data outside this reply.
     */
    public static final String GET_PENDING_PURCHASE_ORDERS_XML = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>PendingPurchaseOrdersColl</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                            <SVTODATE>##TO_DATE##</SVTODATE>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="PendingPurchaseOrdersColl">
                                    <TYPE>Voucher</TYPE>
                                    <FETCH>Date, VoucherNumber, PartyLedgerName, Amount, VoucherTypeName, IsCancelled</FETCH>
                                    <FILTER>IsPurchaseOrder</FILTER>
                                </COLLECTION>
                                <SYSTEM TYPE="Formulae" NAME="IsPurchaseOrder">
                                    $$IsPurchaseOrder AND NOT $IsCancelled AND NOT $IsOptional
                                </SYSTEM>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Runs the server's built-in Group Summary report for one group of ##COMPANY_NAME## over
     * ##FROM_DATE##..##TO_DATE##. Besides the usual tokens, this template needs ##GROUP_NAME##
     * replaced, and it is passed in the GroupName static variable, which tells the report which
     * group to summarise. With no TDL block, the reply follows the server's own layout for that
     * report. A group name that does not exist leaves the report with nothing to summarise.
     */
    public static final String GET_GROUP_SUMMARY_XML = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Data</TYPE>
                    <ID>Group Summary</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <GroupName>##GROUP_NAME##</GroupName>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                            <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                            <SVTODATE>##TO_DATE##</SVTODATE>
                        </STATICVARIABLES>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Lists vouchers of ##COMPANY_NAME## in the ##FROM_DATE##..##TO_DATE## period that carry
     * bill-wise allocations. The HasBillAllocations formula drops any voucher whose ledger entries
     * yield an empty bill allocation name under $$IsEmpty. The dotted FETCH paths bring back each
     * ledger line's name and amount, plus the name, type, amount and closing balance of its bill
     * allocations. The uneven indentation inside the text block only moves whitespace around
     * within XML text and between elements, so the request's meaning does not depend on it.
     */
    public static final String GET_PENDING_BILLS ="""
                <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>PendingBills</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                        <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                <SVTODATE>##TO_DATE##</SVTODATE>
                                    </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="PendingBills">
                        <TYPE>Voucher</TYPE>
                        <FETCH>
                            Date,
                            VoucherNumber,
                            VoucherTypeName,
                            PartyLedgerName,
                            LedgerEntries.LedgerName,
                            LedgerEntries.Amount,
                            LedgerEntries.BillAllocations.Name,
                            LedgerEntries.BillAllocations.BillType,
                            LedgerEntries.BillAllocations.Amount,
                            LedgerEntries.BillAllocations.ClosingBalance
</FETCH>
                        <FILTER>HasBillAllocations</FILTER>
                    </COLLECTION>
                    <!-- Only include vouchers that have bill-wise entries -->
                    <SYSTEM TYPE="Formulae" NAME="HasBillAllocations">
                        NOT $$IsEmpty:$LedgerEntries.BillAllocations.Name
</SYSTEM>
                </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;

    /**
     * Runs the server's built-in Bills Receivable report for ##COMPANY_NAME## between
     * ##FROM_DATE## and ##TO_DATE##. There is no TDL, so outstanding amounts are worked out by the
     * server's report and this template adds no filter of its own. The header writes EXPORT and
     * DATA in upper case where other report templates use Export and Data, and the opening
     * ENVELOPE line keeps its extra indentation because a text block strips only the smallest
     * common indent.
     */
    public static final String GET_BILLS_RECEIVABLE="""
                                        <ENVELOPE>
              <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                <TYPE>DATA</TYPE>
                <ID>Bills Receivable</ID>
              </HEADER>
              <BODY>
                <DESC>
                  <STATICVARIABLES>
                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                    <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                    <SVTODATE>##TO_DATE##</SVTODATE>
                  </STATICVARIABLES>
                </DESC>
              </BODY>
            </ENVELOPE>
            """;

    /**
     * Payables counterpart of GET_BILLS_RECEIVABLE. It has the same structure and tokens but names
     * the built-in Bills Payable report in the header ID. The reply layout and the outstanding
     * calculation come from the server's report, and the date tokens set the period it covers. A
     * parser written for the receivable reply can use the same element handling, provided the
     * server's two reports share a layout. Nothing in this template guarantees that.
     */
    public static final String GET_BILLS_PAYABLE = """
                                        <ENVELOPE>
              <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                <TYPE>DATA</TYPE>
                <ID>Bills Payable</ID>
              </HEADER>
              <BODY>
                <DESC>
                  <STATICVARIABLES>
                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                    <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                    <SVTODATE>##TO_DATE##</SVTODATE>
                  </STATICVARIABLES>
                </DESC>
              </BODY>
            </ENVELOPE>
            """;

    /**
     * Runs the server's built-in Stock Summary report for ##COMPANY_NAME## over
     * ##FROM_DATE##..##TO_DATE##. EXPLODEFLAG set to Yes asks for detail lines under each stock
     * group rather than only group totals. As with the other report requests that carry no TDL,
     * adding or renaming fields would need a report definition added to this message. The period
     * decides the opening and closing quantities and values the server works out.
     */
    public static final String GET_STOCK_SUMMARY = """
                            <ENVELOPE>
                    <HEADER>
                        <VERSION>1</VERSION>
                        <TALLYREQUEST>Export</TALLYREQUEST>
                        <TYPE>Data</TYPE>
                        <ID>Stock Summary</ID>
                    </HEADER>
                    <BODY>
                        <DESC>
                            <STATICVARIABLES>
                                <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                                <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                                <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                                <SVTODATE>##TO_DATE##</SVTODATE>
                                <EXPLODEFLAG>Yes</EXPLODEFLAG>
                            </STATICVARIABLES>
                        </DESC>
                    </BODY>
                </ENVELOPE>
                    """;

    /**
     * Lists every stock group of ##COMPANY_NAME## with its parent and its opening and closing
     * quantity and value. The collection has no FILTER, so groups with zero stock are included. No
     * dates are set, so the balances reflect whatever period the server currently has in effect.
     * ISMODIFY="No" makes this a fresh collection definition, and the ID with spaces must match
     * the NAME attribute exactly for the request to find it.
     */
    public static final String GET_STOCK_GROUP_WISE = """
                        <ENVELOPE>
              <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                <TYPE>COLLECTION</TYPE>
                <ID>Stock Group Wise</ID>
              </HEADER>
              <BODY>
                <DESC>
                  <STATICVARIABLES>
                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                  </STATICVARIABLES>
                  <TDL>
                    <TDLMESSAGE>
                      <COLLECTION NAME="Stock Group Wise" ISMODIFY="No">
                        <TYPE>StockGroup</TYPE>
                        <FETCH>
                          NAME, PARENT, CLOSINGBALANCE, CLOSINGVALUE,
                          OPENINGBALANCE, OPENINGVALUE
                        </FETCH>
                      </COLLECTION>
                    </TDLMESSAGE>
                  </TDL>
                </DESC>
              </BODY>
            </ENVELOPE>
            """;
    /**
     * Lists stock items of ##COMPANY_NAME## with their opening and closing quantity and value,
     * base units and godown allocations. The HasStock formula keeps an item only when $$IsEmpty is
     * false for its closing balance. An item whose closing balance is empty is dropped, while one
     * with any closing quantity is kept. No dates are set, so the server's current period decides
     * which balances are checked. The godown split is fetched as the GODOWNALLOCATIONS field and
     * is not exploded, so its shape in the reply comes from the server.
     */
    public static final String GET_STOCK_GODOWN_WISE = """
            <ENVELOPE>
              <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                <TYPE>COLLECTION</TYPE>
                <ID>Stock Godown Wise</ID>
              </HEADER>
              <BODY>
                <DESC>
                  <STATICVARIABLES>
                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                  </STATICVARIABLES>
                  <TDL>
                    <TDLMESSAGE>
                      <COLLECTION NAME="Stock Godown Wise" ISMODIFY="No">
                        <TYPE>StockItem</TYPE>
                        <FETCH>
                          NAME, PARENT, BASEUNITS, CLOSINGBALANCE, CLOSINGVALUE,
                          OPENINGBALANCE, OPENINGVALUE, GODOWNALLOCATIONS
                        </FETCH>
                        <FILTER>HasStock</FILTER>
                      </COLLECTION>
                      <SYSTEM TYPE="Formulae" NAME="HasStock">
                        NOT $$IsEmpty:$ClosingBalance
                      </SYSTEM>
                    </TDLMESSAGE>
                  </TDL>
                </DESC>
              </BODY>
            </ENVELOPE>
            """;

    /**
     * Lists stock items of ##COMPANY_NAME## that moved during ##FROM_DATE##..##TO_DATE##.
     * HasMovement keeps an item when its inwards or its outwards are non-zero. For example,
     * inwards 5 and outwards 0 is kept, and 0 and 0 is dropped. The date variables set the period
     * over which inwards and outwards are totalled, and they also set the opening and closing
     * figures returned with each item. Base units are fetched so that quantities can be read
     * against the item's unit.
     */
    public static final String GET_STOCK_MOVEMENT_WISE = """
            <ENVELOPE>
              <HEADER>
                <VERSION>1</VERSION>
                <TALLYREQUEST>EXPORT</TALLYREQUEST>
                <TYPE>COLLECTION</TYPE>
                <ID>Stock Movement Wise</ID>
              </HEADER>
              <BODY>
                <DESC>
                  <STATICVARIABLES>
                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                    <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                    <SVFROMDATE>##FROM_DATE##</SVFROMDATE>
                    <SVTODATE>##TO_DATE##</SVTODATE>
                  </STATICVARIABLES>
                  <TDL>
                    <TDLMESSAGE>
                      <COLLECTION NAME="Stock Movement Wise" ISMODIFY="No">
                        <TYPE>StockItem</TYPE>
                        <FETCH>
                          NAME, PARENT, BASEUNITS,
                          OPENINGBALANCE, OPENINGVALUE,
                          CLOSINGBALANCE, CLOSINGVALUE,
                          INWARDS, OUTWARDS
                        </FETCH>
                        <FILTER>HasMovement</FILTER>
                      </COLLECTION>
                      <SYSTEM TYPE="Formulae" NAME="HasMovement">
                        NOT $$IsZero:$Inwards OR NOT $$IsZero:$Outwards
                      </SYSTEM>
                    </TDLMESSAGE>
                  </TDL>
                </DESC>
              </BODY>
            </ENVELOPE>
            """;

    /**
     * Returns the GUID of every object of one master type for ##COMPANY_NAME##. The type comes
     * from the ##MASTER_TYPE## token placed inside TYPE, so one template serves ledgers, groups,
     * stock items and any other master the server accepts there. That token has to be replaced
     * with a type name the server knows, or the collection cannot be built. No filter and no dates
     * apply, so the reply covers every object of that type. Fetching only GUID keeps each row to a
     * single identifier for set comparisons.
     */
    public static final String GET_ALL_MASTER_GUIDS = """
            <ENVELOPE>
                <HEADER>
                    <VERSION>1</VERSION>
                    <TALLYREQUEST>Export</TALLYREQUEST>
                    <TYPE>Collection</TYPE>
                    <ID>MasterGuidColl</ID>
                </HEADER>
                <BODY>
                    <DESC>
                        <STATICVARIABLES>
                            <SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>
                            <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
                        </STATICVARIABLES>
                        <TDL>
                            <TDLMESSAGE>
                                <COLLECTION NAME="MasterGuidColl" ISMODIFY="No">
                                    <TYPE>##MASTER_TYPE##</TYPE>
                                    <FETCH>GUID</FETCH>
                                </COLLECTION>
                            </TDLMESSAGE>
                        </TDL>
                    </DESC>
                </BODY>
            </ENVELOPE>
            """;
}
