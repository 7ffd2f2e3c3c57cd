/*
 * Holds fixed Tally Import Data XML envelopes, one per master or voucher kind, plus fragments such
 * as the buyer/consignee block that fill the matching marker in the voucher template. Every
 * envelope takes its target company from ##COMPANY_NAME##. Master templates use the All Masters
 * report, while voucher and stock journal templates use Vouchers. Only the ledger template alters
 * with upsert mode on; the others create. Several markers repeat, such as ##DATE## three times in
 * the voucher and ##BASE_UNIT## five times in the stock item, so every occurrence must be
 * replaced. The templates escape nothing, so values containing < or & must be XML-escaped before
 * substitution.
 */
package com.pridevio.connector.network;

/**
 * Named XML import templates posted to Tally.
 *
 * <p>Each template contains {@code ##PLACEHOLDER##} markers; callers substitute real values at run
 * time.
 */
public class TallyImportTemplates {

	/**
	 * Blocks instantiation, since the class only exposes static constants. Java strings are
	 * immutable, so substituting values with replace yields a new string and leaves the constant
	 * untouched for the next request. For example, OPENING_QTY 10, OPENING_RATE 50 and BASE_UNIT
	 * Nos turn the stock item's balance, rate and batch quantity lines into 10 Nos, 50/Nos and 10
	 * Nos.
	 */
	private TallyImportTemplates() {
	}

	/**
	 * Ledger upsert (company, name, parent group, opening balance, bill-wise, stock affects,
	 * contact, tax, bank details, etc.).
	 */
	public static final String IMPORT_LEDGER_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>All Masters</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                    <UPSERTMODE>TRUE</UPSERTMODE>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <LEDGER NAME="##NAME##" Action="Alter">
			                        <NAME.LIST>
			                            <NAME>##ALIAS_XML##</NAME>
			                        </NAME.LIST>
			                        <PARENT>##GROUP##</PARENT>
			                        <OPENINGBALANCE>##OPENING_BALANCE##</OPENINGBALANCE>
			                        <ISBILLWISEON>##IS_BILLWISE##</ISBILLWISEON>
			                        <AFFECTSSTOCK>##AFFECTS_STOCK##</AFFECTSSTOCK>
			                        <DESCRIPTION>##DESCRIPTION##</DESCRIPTION>
			                        <NARRATION>##NOTES##</NARRATION>
			                        <EMAIL>##EMAIL##</EMAIL>
			                        <LEDGERMOBILE>##MOBILE##</LEDGERMOBILE>
			                        <LEDGERPHONE>##PHONE##</LEDGERPHONE>
			                        <LEDGERFAX>##FAX##</LEDGERFAX>
			                        <WEBSITE>##WEBSITE##</WEBSITE>
			                        <LEDMAILINGNAME>##MAILING_NAME##</LEDMAILINGNAME>
			                        <ADDRESS.LIST>
			                            <ADDRESS>##ADDRESS##</ADDRESS>
			                        </ADDRESS.LIST>
			                        <STATENAME>##STATE##</STATENAME>
			                        <COUNTRYNAME>##COUNTRY##</COUNTRYNAME>
			                        <PINCODE>##PINCODE##</PINCODE>
			                        <INCOMETAXNUMBER>##PAN##</INCOMETAXNUMBER>
			                        <GSTREGISTRATIONTYPE>##GST_REG_TYPE##</GSTREGISTRATIONTYPE>
			                        <PARTYGSTIN>##GSTIN##</PARTYGSTIN>
			                        <BANKDETAILS.LIST>
			                            <HOLDERNAME>##BANK_HOLDER##</HOLDERNAME>
			                            <ACCOUNTNUMBER>##BANK_ACC_NO##</ACCOUNTNUMBER>
			                            <IFSCCODE>##BANK_IFSC##</IFSCCODE>
			                            <SWIFTCODE>##BANK_SWIFT##</SWIFTCODE>
			                            <BANKNAME>##BANK_NAME##</BANKNAME>
			                            <BRANCHNAME>##BANK_BRANCH##</BRANCHNAME>
			                        </BANKDETAILS.LIST>
			                    </LEDGER>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

	/**
	 * Account group creation.
	 */
	public static final String IMPORT_GROUP_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>All Masters</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <GROUP NAME="##NAME##" Action="Create">
			                        <NAME.LIST>
			                            <NAME>##NAME##</NAME>
			                            <NAME>##ALIAS##</NAME>
			                        </NAME.LIST>
			                        <PARENT>##PARENT##</PARENT>
			                        <ISSUBLEDGER>##IS_SUB_LEDGER##</ISSUBLEDGER>
			                        <ISADDABLE>##IS_NET_DEBIT_CREDIT##</ISADDABLE>
			                        <ISREVENUE>##IS_USED_FOR_CALC##</ISREVENUE>
			                        <ADDLALLOCTYPE>##ALLOC_METHOD##</ADDLALLOCTYPE>
			                    </GROUP>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

	/**
	 * Stock group creation.
	 */
	public static final String IMPORT_STOCK_GROUP_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>All Masters</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <STOCKGROUP NAME="##NAME##" Action="Create">
			                        <NAME.LIST>
			                            <NAME>##NAME##</NAME>
			                            <NAME>##ALIAS##</NAME>
			                        </NAME.LIST>
			                        <PARENT>##PARENT##</PARENT>
			                        <BASEUNITS>##BASE_UNIT##</BASEUNITS>
			                        <ISADDABLE>##IS_ADDABLE##</ISADDABLE>
			                        ##GST_DETAILS_BLOCK##
			                    </STOCKGROUP>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

	/**
	 * Stock category creation.
	 */
	public static final String IMPORT_STOCK_CATEGORY_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>All Masters</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <STOCKCATEGORY NAME="##NAME##" Action="Create">
			                        <NAME.LIST>
			                            <NAME>##NAME##</NAME>
			                        </NAME.LIST>
			                        <PARENT>##PARENT##</PARENT>
			                    </STOCKCATEGORY>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

	/**
	 * Stock item creation.
	 */
	public static final String IMPORT_STOCK_ITEM_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>All Masters</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <STOCKITEM NAME="##NAME##" Action="Create">
			                        <NAME.LIST>
			                            ##NAME_LIST_ENTRIES##
			                        </NAME.LIST>
			                        <PARENT>##PARENT##</PARENT>
			                        <CATEGORY>##CATEGORY##</CATEGORY>
			                        <BASEUNITS>##BASE_UNIT##</BASEUNITS>

			                        <PARTNUMBER>##PART_NO##</PARTNUMBER>
			                        <DESCRIPTION>##DESCRIPTION##</DESCRIPTION>
			                        <NARRATION>##NOTES##</NARRATION>

			                        <COSTINGMETHOD>##COSTING_METHOD##</COSTINGMETHOD>
			                        <VALUATIONMETHOD>##VALUATION_METHOD##</VALUATIONMETHOD>

			                        <IGNOREPHYSICALDIFFERENCE>##IGNORE_PHYSICAL_DIFF##</IGNOREPHYSICALDIFFERENCE>
			                        <IGNORENEGATIVESTOCK>##IGNORE_NEGATIVE_STOCK##</IGNORENEGATIVESTOCK>
			                        <TREATASREJECTED>##TREAT_AS_REJECTED##</TREATASREJECTED>
			                        <TREATASSCRAP>##TREAT_AS_SCRAP##</TREATASSCRAP>

			                        <OPENINGBALANCE>##OPENING_QTY## ##BASE_UNIT##</OPENINGBALANCE>
			                        <OPENINGRATE>##OPENING_RATE##/##BASE_UNIT##</OPENINGRATE>
			                        <OPENINGVALUE>##OPENING_VALUE##</OPENINGVALUE>

			                        <GSTHSNCODE>##HSN_CODE##</GSTHSNCODE>

			                        <BATCHALLOCATIONS.LIST>
			                            <GODOWNNAME>##GODOWN##</GODOWNNAME>
			                            <BATCHNAME>Primary Batch</BATCHNAME>
			                            <AMOUNT>##OPENING_VALUE##</AMOUNT>
			                            <ACTUALQTY>##OPENING_QTY## ##BASE_UNIT##</ACTUALQTY>
			                            <BILLEDQTY>##OPENING_QTY## ##BASE_UNIT##</BILLEDQTY>
			                        </BATCHALLOCATIONS.LIST>
			                    </STOCKITEM>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

	/**
	 * Voucher creation - root vouchers (Sales, Purchase, etc.) with nested ledger/inventory
	 * entries.
	 */
	public static final String IMPORT_VOUCHER_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>Vouchers</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <VOUCHER VCHTYPE="##VCH_TYPE##" Action="Create" OBJVIEW="##PERSISTED_VIEW##">
			                        <DATE>##DATE##</DATE>
			                        <REFERENCEDATE>##DATE##</REFERENCEDATE>
			                        <VCHSTATUSDATE>##DATE##</VCHSTATUSDATE>
			                        <GSTREGISTRATIONTYPE>##GST_REG_TYPE##</GSTREGISTRATIONTYPE>
			                        <STATENAME>##BUYER_STATE##</STATENAME>
			                        <PARTYGSTIN>##BUYER_GSTIN##</PARTYGSTIN>
			                        <PLACEOFSUPPLY>##PLACE_OF_SUPPLY##</PLACEOFSUPPLY>
			                        <CMPGSTIN>##CMP_GSTIN##</CMPGSTIN>
			                        <CMPGSTREGISTRATIONTYPE>##CMP_REG_TYPE##</CMPGSTREGISTRATIONTYPE>
			                        <CMPGSTSTATE>##CMP_STATE##</CMPGSTSTATE>
			                        <VOUCHERTYPENAME>##VCH_TYPE##</VOUCHERTYPENAME>
			                        <VOUCHERNUMBER>##VCH_NO##</VOUCHERNUMBER>
			                        <PARTYLEDGERNAME>##PARTY_NAME##</PARTYLEDGERNAME>
			                        <PARTYNAME>##PARTY_NAME##</PARTYNAME>
			                        <PARTYMAILINGNAME>##PARTY_MAILING_NAME##</PARTYMAILINGNAME>
			                        <BASICBASEPARTYNAME>##PARTY_NAME##</BASICBASEPARTYNAME>
			                        ##BUYER_CONSIGNEE_BLOCK##
			                        <NARRATION>##NARRATION##</NARRATION>
			                        <ENTEREDBY>##USER##</ENTEREDBY>
			                        <ALTEREDBY>##USER##</ALTEREDBY>
			                        <COUNTRYOFRESIDENCE>##COUNTRY##</COUNTRYOFRESIDENCE>
			                        <ISPOSTDATED>##IS_POSTDATED##</ISPOSTDATED>
			                        <FBTPAYMENTTYPE>Default</FBTPAYMENTTYPE>
			                        <VOUCHERTYPENAME>##VCH_TYPE##</VOUCHERTYPENAME>
			                        ##VCHENTRYMODE##
			                        <DUEBY>##DUE_DATE##</DUEBY>
			                        <REFERENCE>##REFERENCE##</REFERENCE>
			                        <REFERENCEDETAILS>##REFERENCEDETAILS##</REFERENCEDETAILS>
			                        <PAYSLIPORDERNUMBER>##PAYSLIPORDERNUMBER##</PAYSLIPORDERNUMBER>
			                        <ISOPTIONAL>##IS_OPTIONAL##</ISOPTIONAL>
			                        <ISINVOICE>##IS_INVOICE##</ISINVOICE>
			                        <PERSISTEDVIEW>##PERSISTED_VIEW##</PERSISTEDVIEW>
			                        ##LEDGER_ENTRIES_BLOCK##
			                        ##INVENTORY_ENTRIES_BLOCK##
			                    </VOUCHER>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

	/**
	 * Address and shipping information block nested within a voucher. Note: GST_REG_TYPE
	 * is already included in the parent template.
	 */
	public static final String BUYER_CONSIGNEE_BLOCK = """
			<ADDRESS.LIST TYPE="String">
			    <ADDRESS>##BUYER_ADDRESS##</ADDRESS>
			</ADDRESS.LIST>
			<STATENAME>##BUYER_STATE##</STATENAME>
			<BASICBUYERNAME>##BUYER_NAME##</BASICBUYERNAME>
			<BASICBUYERADDRESS.LIST>
			    <BASICBUYERADDRESS>##BUYER_ADDRESS##</BASICBUYERADDRESS>
			</BASICBUYERADDRESS.LIST>
			<BASICBUYERSTATENAME>##BUYER_STATE##</BASICBUYERSTATENAME>
			<PARTYGSTIN>##BUYER_GSTIN##</PARTYGSTIN>
			<PLACEOFSUPPLY>##PLACE_OF_SUPPLY##</PLACEOFSUPPLY>
			<CONSIGNEEMAILINGNAME>##CONSIGNEE_NAME##</CONSIGNEEMAILINGNAME>
			<CONSIGNEEADDRESS.LIST>
			    <CONSIGNEEADDRESS>##CONSIGNEE_ADDRESS##</CONSIGNEEADDRESS>
			</CONSIGNEEADDRESS.LIST>
			<CONSIGNEESTATENAME>##CONSIGNEE_STATE##</CONSIGNEESTATENAME>
			<CONSIGNEEGSTIN>##CONSIGNEE_GSTIN##</CONSIGNEEGSTIN>
			<CONSIGNEECOUNTRYNAME>##CONSIGNEE_COUNTRY##</CONSIGNEECOUNTRYNAME>
			<CONSIGNEEPINNUMBER>##CONSIGNEE_PINCODE##</CONSIGNEEPINNUMBER>
			""";

	/**
	 * Bank allocation block.
	 */
	public static final String BANK_ALLOCATIONS_BLOCK = """
			<BANKALLOCATIONS.LIST>
			    <DATE>##DATE##</DATE>
			    <INSTRUMENTDATE>##INST_DATE##</INSTRUMENTDATE>
			    <NAME>##NAME##</NAME>
			    <TRANSACTIONTYPE>##TRANS_TYPE##</TRANSACTIONTYPE>
			    <PAYMENTFAVOURING>##FAVOURING##</PAYMENTFAVOURING>
			    <INSTRUMENTNUMBER>##INST_NO##</INSTRUMENTNUMBER>
			    <TRANSACTIONREFERENCE>##TRANS_REF##</TRANSACTIONREFERENCE>
			    <AMOUNT>##AMOUNT##</AMOUNT>
			</BANKALLOCATIONS.LIST>
			""";

	/**
	 * Stock Journal voucher creation.
	 */
	public static final String STOCK_JOURNAL_XML = """
			<ENVELOPE>
			    <HEADER>
			        <TALLYREQUEST>Import Data</TALLYREQUEST>
			    </HEADER>
			    <BODY>
			        <IMPORTDATA>
			            <REQUESTDESC>
			                <REPORTNAME>Vouchers</REPORTNAME>
			                <STATICVARIABLES>
			                    <SVCURRENTCOMPANY>##COMPANY_NAME##</SVCURRENTCOMPANY>
			                </STATICVARIABLES>
			            </REQUESTDESC>
			            <REQUESTDATA>
			                <TALLYMESSAGE xmlns:UDF="TallyUDF">
			                    <VOUCHER VCHTYPE="##VCH_TYPE##" Action="Create">
			                        <DATE>##DATE##</DATE>
			                        <VOUCHERNUMBER>##VCH_NO##</VOUCHERNUMBER>
			                        <NARRATION>##NARRATION##</NARRATION>
			                        <VOUCHERTYPENAME>##VCH_TYPE##</VOUCHERTYPENAME>
			                        ##INVENTORY_IN_BLOCK##
			                        ##INVENTORY_OUT_BLOCK##
			                    </VOUCHER>
			                </TALLYMESSAGE>
			            </REQUESTDATA>
			        </IMPORTDATA>
			    </BODY>
			</ENVELOPE>
			""";

}
