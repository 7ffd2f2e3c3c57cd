/*
 * Converts XML export text into lists of master-record DTOs and voucher DTOs. Each public parse
 * method runs the text through parseXml, collects elements by tag name (several only below the
 * first DATA element), and fills one fresh DTO per element through getTagValue and small parse
 * helpers that turn missing or malformed values into an empty string, zero or null instead of
 * failing. All methods are static and share no state between calls. The master parsers catch any
 * exception, print it and return the records added so far. parseVouchers lets exceptions propagate
 * and hands each ledger entry list to parseLedgerNodes.
 */
package com.pridevio.connector.sync;

import com.pridevio.connector.dto.master.CostCentreDTO;
import com.pridevio.connector.dto.master.GodownDTO;
import com.pridevio.connector.dto.master.GroupDTO;
import com.pridevio.connector.dto.master.LedgerDTO;
import com.pridevio.connector.dto.master.StockCategoryDTO;
import com.pridevio.connector.dto.master.StockGroupDTO;
import com.pridevio.connector.dto.master.StockItemDTO;
import com.pridevio.connector.dto.master.TaxUnitDTO;
import com.pridevio.connector.dto.master.UnitDTO;
import com.pridevio.connector.dto.master.VoucherTypeDTO;
import com.pridevio.connector.dto.voucher.EwayBillDTO;
import com.pridevio.connector.dto.voucher.VoucherBatchAllocationDTO;
import com.pridevio.connector.dto.voucher.VoucherBillAllocationDTO;
import com.pridevio.connector.dto.voucher.VoucherDTO;
import com.pridevio.connector.dto.voucher.VoucherDeliveryNoteDTO;
import com.pridevio.connector.dto.voucher.VoucherInventoryDTO;
import com.pridevio.connector.dto.voucher.VoucherLedgerEntryDTO;
import com.pridevio.connector.dto.voucher.VoucherOrderDTO;
import com.pridevio.connector.util.LedgerClassifier;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MasterParser {
	// ================= GROUP =================
	public static List<GroupDTO> parseGroups(String xml) {
		// GROUP elements are matched anywhere in the document, not only under a DATA element, and
		// company GUID comes from each element rather than from an argument.
		List<GroupDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);
			NodeList nodes = doc.getElementsByTagName("GROUP");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				GroupDTO d = new GroupDTO();

				// =========================
				// Company Info
				// =========================
				d.setCompanyGuid(getTagValue("COMPANYGUID", el));

				// =========================
				// Core Details
				// =========================
				d.setGuid(getTagValue("GUID", el));
				// Like every getTagValue lookup, NAME takes the first element of that name at any
				// depth below the group, so a NAME nested in a sub-list counts if it comes first.
				d.setName(getTagValue("NAME", el));

				// Clean Parent Name (strip numeric entities)
				String parentName = getTagValue("PARENT", el);
				if (parentName != null) {
					// This pass acts on already decoded text, e.g. "&amp;#38;" in the source
					// decodes to "&#38;" and is removed here; parseXml cleaned only the raw
					// markup.
					parentName = parentName.replaceAll("&#\\d+;", "").trim();
				}
				d.setParentName(parentName);

				d.setParentGuid(getTagValue("PARENTGUID", el));
				d.setPrimaryGroup(getTagValue("PRIMARY", el));

				// =========================
				// Boolean Fields
				// =========================
				d.setIsRevenue(parseYesNo(getTagValue("ISREVENUE", el)));
				// parseYesNo yields null, not false, for a missing tag because getTagValue then
				// returns an empty string; only Yes or No in any case become a Boolean.
				d.setIsDeemedPositive(parseYesNo(getTagValue("ISDEEMEDPOSITIVE", el)));
				d.setAffectsGrossProfit(parseYesNo(getTagValue("AFFECTSGROSSPROFIT", el)));
				d.setIsReserved(parseYesNo(getTagValue("ISRESERVED", el)));

				// =========================
				// Other Fields
				// =========================
				d.setSortPosition(parseIntSafe(getTagValue("SORTPOSITION", el)));

				list.add(d);
			}

		} catch (Exception e) {
			// Any failure, including malformed XML, is printed and swallowed; the caller gets the
			// groups added before the failure, or an empty list.
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Reads LEDGER elements only below the first DATA element, so a document without DATA yields
	 * an empty list. Company GUID and name come from the arguments. Repeated sub-lists such as GST
	 * registration, mailing, contact, HSN and GST details are resolved by reading their last
	 * occurrence under the ledger.
	 */
	public static List<LedgerDTO> parseLedgers(String xml, String companyId, String companyName) {
		List<LedgerDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);
			// Find the DATA block first
			NodeList dataNodes = doc.getElementsByTagName("DATA");
			if (dataNodes.getLength() > 0) {
				Element dataElement = (Element) dataNodes.item(0);
				// The search reaches any depth, so LEDGER elements nested anywhere inside DATA are
				// included.
				NodeList nodes = dataElement.getElementsByTagName("LEDGER");

				for (int i = 0; i < nodes.getLength(); i++) {
					Element el = (Element) nodes.item(i);

					LedgerDTO d = new LedgerDTO();

					d.setGuid(getTagValue("GUID", el));

					// getAttribute returns an empty string, not null, when the attribute is
					// absent, so the empty check is what triggers the fallback to the first NAME
					// element.
					String name = el.getAttribute("NAME");
					if (name == null || name.isEmpty()) {
						name = getTagValue("NAME", el);
					}
					d.setName(name);

					d.setAlias(getTagValue("ALIAS", el));
					d.setGroupName(getTagValue("PARENT", el));
					d.setGroupGuid(getTagValue("GROUPGUID", el));

					d.setIsBillwise(parseBool(getTagValue("ISBILLWISE", el)));
					// ISBILLWISE wins whenever the tag has text, even text parseBool reads as
					// false; ISBILLWISEON is used only when ISBILLWISE is absent or blank.
					if (getTagValue("ISBILLWISE", el).isEmpty()) {
						d.setIsBillwise(parseBool(getTagValue("ISBILLWISEON", el)));
					}
					d.setIsInterestOn(parseBool(getTagValue("ISINTERESTON", el)));
					d.setIsCostCenter(parseBool(getTagValue("ISCOSTCENTRESON", el)));
					d.setIsParty(parseBool(getTagValue("ISPARTY", el)));
					d.setIsRevenue(parseBool(getTagValue("ISREVENUE", el)));
					
					// parseAmount signs balances by suffix: "1,250.00 Cr" becomes -1250.00,
					// "1,250.00 Dr" becomes 1250.00, and a missing tag becomes zero rather than
					// null.
					d.setOpeningBalance(parseAmount(getTagValue("OPENINGBALANCE", el)));
					d.setClosingBalance(parseAmount(getTagValue("CLOSINGBALANCE", el)));
					
					// GSTIN & State Details
					NodeList gstRegList = el.getElementsByTagName("LEDGSTREGDETAILS.LIST");
					// Place of supply is set only on this branch, so a ledger without
					// LEDGSTREGDETAILS.LIST leaves that field at its LedgerDTO default.
					if (gstRegList.getLength() > 0) {
						// Take the most recent one
						Element latestGst = (Element) gstRegList.item(gstRegList.getLength() - 1);
						d.setGstin(getTagValue("GSTIN", latestGst));
						d.setGstRegistrationType(getTagValue("GSTREGISTRATIONTYPE", latestGst));
						d.setPlaceOfSupply(getTagValue("PLACEOFSUPPLY", latestGst));
					} else {
						// Without the registration list, the first GSTIN and GSTREGISTRATIONTYPE
						// anywhere under the ledger are used.
						d.setGstin(getTagValue("GSTIN", el));
						d.setGstRegistrationType(getTagValue("GSTREGISTRATIONTYPE", el));
					}
					
					// Other Tax Details
					d.setPan(getTagValue("INCOMETAXNUMBER", el));
					d.setEmail(getTagValue("EMAIL", el));
					d.setEmailCC(getTagValue("EMAILCC", el));
					d.setMobile(getTagValue("LEDGERMOBILE", el));
					d.setFax(getTagValue("LEDGERFAX", el));
					d.setGstPartyContact(getTagValue("LEDGERCONTACT", el));
					d.setCountryOfResidence(getTagValue("COUNTRYOFRESIDENCE", el));
					d.setGstApplicable(getTagValue("GSTAPPLICABLE", el));
					d.setTaxType(getTagValue("TAXTYPE", el));
					d.setCurrencyName(getTagValue("CURRENCYNAME", el));
					d.setAlteredOn(getTagValue("ALTEREDON", el));
					d.setEnteredBy(getTagValue("ENTEREDBY", el));
					d.setAlteredBy(getTagValue("ALTEREDBY", el));
					d.setCreditLimit(parseAmount(getTagValue("CREDITLIMIT", el)));

					// Latest Mailing Details
					NodeList mailingList = el.getElementsByTagName("LEDMAILINGDETAILS.LIST");
					if (mailingList.getLength() > 0) {
						Element latestMailing = (Element) mailingList.item(mailingList.getLength() - 1);
						d.setMailingName(getTagValue("MAILINGNAME", latestMailing));
						
						// Non-blank ADDRESS lines of the last mailing block are joined with ", ",
						// e.g. "12 Main Rd", "" and "Block B" give "12 Main Rd, Block B".
						StringBuilder fullAddr = new StringBuilder();
						NodeList addrNodes = latestMailing.getElementsByTagName("ADDRESS");
						for (int k = 0; k < addrNodes.getLength(); k++) {
							String addrLine = addrNodes.item(k).getTextContent().trim();
							if (!addrLine.isEmpty()) {
								if (fullAddr.length() > 0) fullAddr.append(", ");
								fullAddr.append(addrLine);
							}
						}
						d.setAddressLine1(fullAddr.toString());
						d.setPincode(getTagValue("PINCODE", latestMailing));
						d.setStateName(getTagValue("STATE", latestMailing));
						d.setCountryName(getTagValue("COUNTRY", latestMailing));
					} else {
						// Fallback to old structure if LEDMAILINGDETAILS.LIST is missing
						d.setAddressLine1(getTagValue("ADDRESS", el));
						d.setPincode(getTagValue("PINCODE", el));
						// This branch reads STATENAME, whereas the mailing-block branch reads
						// STATE.
						d.setStateName(getTagValue("STATENAME", el));
						d.setCountryName(getTagValue("COUNTRY", el));
					}

					d.setCompanyGuid(companyId);
					d.setCompanyName(companyName);

					// Contact Details (latest entry)
					NodeList contactList = el.getElementsByTagName("CONTACTDETAILS.LIST");
					if (contactList.getLength() > 0) {
						Element latestContact = (Element) contactList.item(contactList.getLength() - 1);
						// NAME is looked up inside the last CONTACTDETAILS.LIST here, so it holds
						// the contact's name, not the ledger's.
						d.setContactName(getTagValue("NAME", latestContact));
						d.setPhoneNumber(getTagValue("PHONENUMBER", latestContact));
						d.setCountryIsdCode(getTagValue("COUNTRYISDCODE", latestContact));
						d.setIsDefaultWhatsappNum(parseBool(getTagValue("ISDEFAULTWHATSAPPNUM", latestContact)));
					} else {
						d.setContactName(getTagValue("LEDGERCONTACT", el));
						d.setPhoneNumber(getTagValue("LEDGERPHONE", el));
					}

					// Bank Details
					d.setBankAccountNumber(getTagValue("BANKDETAILS", el));
					d.setIfscCode(getTagValue("IFSCODE", el));
					d.setBankName(getTagValue("BANKINGCONFIGBANK", el));
					d.setBankAccountName(getTagValue("BANKACCHOLDERNAME", el));
					d.setBankBranchName(getTagValue("BRANCHNAME", el));
					d.setSwiftCode(getTagValue("SWIFTCODE", el));
					d.setBankBSRCode(getTagValue("BANKBSRCODE", el));

					// HSN Details
					NodeList hsnList = el.getElementsByTagName("HSNDETAILS.LIST");
					if (hsnList.getLength() > 0) {
						Element latestHsn = (Element) hsnList.item(hsnList.getLength() - 1);
						d.setHsnCode(getTagValue("HSNCODE", latestHsn));
						// Tag names match whole, so the HSN lookup does not pick up HSNCODE or
						// SRCOFHSNDETAILS.
						d.setHsnDescription(getTagValue("HSN", latestHsn));
						d.setHsnSource(getTagValue("SRCOFHSNDETAILS", latestHsn));
					}

					// GST Details
					NodeList gstList = el.getElementsByTagName("GSTDETAILS.LIST");
					if (gstList.getLength() > 0) {
						Element latestGst = (Element) gstList.item(gstList.getLength() - 1);
						d.setGstTaxability(getTagValue("TAXABILITY", latestGst));
						d.setGstCalculationType(getTagValue("CALCULATIONTYPE", latestGst));
						d.setGstSource(getTagValue("SRCOFGSTDETAILS", latestGst));
						d.setIsReverseChargeApplicable(parseBool(getTagValue("ISREVERSECHARGEAPPLICABLE", latestGst)));
						d.setIsGstIneligibleItc(parseBool(getTagValue("GSTINELIGIBLEITC", latestGst)));
						
						// Detailed Rates from STATEWISEDETAILS.LIST
						NodeList stateWiseList = latestGst.getElementsByTagName("STATEWISEDETAILS.LIST");
						if (stateWiseList.getLength() > 0) {
							Element stateWise = (Element) stateWiseList.item(stateWiseList.getLength() - 1);
							NodeList rateNodes = stateWise.getElementsByTagName("RATEDETAILS.LIST");
							for (int j = 0; j < rateNodes.getLength(); j++) {
								Element rateEl = (Element) rateNodes.item(j);
								String head = getTagValue("GSTRATEDUTYHEAD", rateEl);
								BigDecimal rate = parseAmount(getTagValue("GSTRATE", rateEl));
								BigDecimal ratePerUnit = parseAmount(getTagValue("GSTRATEPERUNIT", rateEl));
								
								// Duty heads are compared whole and case-insensitively; SGST/UTGST
								// shares the SGST fields, and any other or empty head is ignored.
								// E.g. head "igst" with GSTRATE "18" sets igstRate to 18.
								if ("IGST".equalsIgnoreCase(head)) {
									d.setIgstRate(rate);
									d.setIgstRatePerUnit(ratePerUnit);
								} else if ("CGST".equalsIgnoreCase(head)) {
									d.setCgstRate(rate);
									d.setCgstRatePerUnit(ratePerUnit);
								} else if ("SGST".equalsIgnoreCase(head) || "SGST/UTGST".equalsIgnoreCase(head)) {
									d.setSgstRate(rate);
									d.setSgstRatePerUnit(ratePerUnit);
								} else if ("Cess".equalsIgnoreCase(head)) {
									d.setCessRate(rate);
									d.setCessRatePerUnit(ratePerUnit);
								}
							}
						}
					}

					// Others
					d.setDescription(getTagValue("DESCRIPTION", el));
					d.setNotes(getTagValue("NOTES", el));
					d.setNarration(getTagValue("NARRATION", el));
					d.setPriceLevel(getTagValue("PRICELEVEL", el));
					d.setWebsite(getTagValue("WEBSITE", el));
					// These checks only change something on the contact-list branch: when the last
					// CONTACTDETAILS.LIST has no name or phone, the flat LEDGERCONTACT and
					// LEDGERPHONE tags fill the gap.
					if (d.getContactName().isEmpty()) d.setContactName(getTagValue("LEDGERCONTACT", el));
					if (d.getPhoneNumber().isEmpty()) d.setPhoneNumber(getTagValue("LEDGERPHONE", el));
					d.setCity(getTagValue("CITY", el));
					d.setPriorStateName(getTagValue("PRIORSTATENAME", el));
					// A missing or non-numeric ALTERID becomes null through parseLong.
					d.setAlterId(parseLong(getTagValue("ALTERID", el).trim()));

					list.add(d);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Handles documents that may lack a DATA wrapper by taking LEDGER elements from the whole
	 * document. It also derives a GUID from the name, falls back to VATDEALERTYPE and to the
	 * MAILINGNAME.LIST and ADDRESS.LIST layout, and drops ledgers whose name is empty or "0".
	 */
	public static List<LedgerDTO> parseLedgersLegacy(String xml, String companyId, String companyName) {
		List<LedgerDTO> list = new ArrayList<>();
		try {
			Document doc = parseXml(xml);
			NodeList dataNodes = doc.getElementsByTagName("DATA");
			NodeList nodes;
			if (dataNodes.getLength() > 0) {
				nodes = ((Element) dataNodes.item(0)).getElementsByTagName("LEDGER");
			} else {
				nodes = doc.getElementsByTagName("LEDGER");
			}

			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				LedgerDTO d = new LedgerDTO();

				String guid = getTagValue("GUID", el);
				String name = el.getAttribute("NAME");
				if (name == null || name.isEmpty()) {
					name = getTagValue("NAME", el);
				}

				d.setName(name);
				// A ledger without GUID uses its name, e.g. name "Cash" with no GUID gives guid
				// "Cash"; one with neither keeps an empty GUID and is later dropped by the name
				// filter.
				if (guid == null || guid.isEmpty()) {
					guid = name;
				}
				d.setGuid(guid);

				d.setAlias(getTagValue("ALIAS", el));
				d.setGroupName(getTagValue("PARENT", el));
				d.setGroupGuid(getTagValue("GROUPGUID", el));

				d.setIsBillwise(parseBool(getTagValue("ISBILLWISE", el)));
				if (getTagValue("ISBILLWISE", el).isEmpty()) {
					d.setIsBillwise(parseBool(getTagValue("ISBILLWISEON", el)));
				}
				d.setIsInterestOn(parseBool(getTagValue("ISINTERESTON", el)));
				d.setIsCostCenter(parseBool(getTagValue("ISCOSTCENTRESON", el)));
				d.setIsParty(parseBool(getTagValue("ISPARTY", el)));
				d.setIsRevenue(parseBool(getTagValue("ISREVENUE", el)));

				d.setOpeningBalance(parseAmount(getTagValue("OPENINGBALANCE", el)));
				d.setClosingBalance(parseAmount(getTagValue("CLOSINGBALANCE", el)));
				d.setCreditLimit(parseAmount(getTagValue("CREDITLIMIT", el)));

				// GSTIN & State Details
				NodeList gstRegList = el.getElementsByTagName("LEDGSTREGDETAILS.LIST");
				if (gstRegList.getLength() > 0) {
					Element latestGst = (Element) gstRegList.item(gstRegList.getLength() - 1);
					d.setGstin(getTagValue("GSTIN", latestGst));
					d.setGstRegistrationType(getTagValue("GSTREGISTRATIONTYPE", latestGst));
					d.setPlaceOfSupply(getTagValue("PLACEOFSUPPLY", latestGst));
				} else {
					d.setGstin(getTagValue("GSTIN", el));
					String regType = getTagValue("GSTREGISTRATIONTYPE", el);
					// With no GST registration type, the VATDEALERTYPE tag fills the same field.
					if (regType == null || regType.isEmpty()) {
						regType = getTagValue("VATDEALERTYPE", el);
					}
					d.setGstRegistrationType(regType);
				}

				// Other Fields
				d.setPan(getTagValue("INCOMETAXNUMBER", el));
				d.setEmail(getTagValue("EMAIL", el));
				d.setEmailCC(getTagValue("EMAILCC", el));
				d.setMobile(getTagValue("LEDGERMOBILE", el));
				d.setFax(getTagValue("LEDGERFAX", el));
				d.setGstPartyContact(getTagValue("LEDGERCONTACT", el));
				d.setCountryOfResidence(getTagValue("COUNTRYOFRESIDENCE", el));
				d.setGstApplicable(getTagValue("GSTAPPLICABLE", el));
				d.setTaxType(getTagValue("TAXTYPE", el));
				d.setCurrencyName(getTagValue("CURRENCYNAME", el));
				d.setAlteredOn(getTagValue("ALTEREDON", el));
				d.setEnteredBy(getTagValue("ENTEREDBY", el));
				d.setAlteredBy(getTagValue("ALTEREDBY", el));

				// Mailing Details & Address
				NodeList ledMailingList = el.getElementsByTagName("LEDMAILINGDETAILS.LIST");
				if (ledMailingList.getLength() > 0) {
					Element latestMailing = (Element) ledMailingList.item(ledMailingList.getLength() - 1);
					d.setMailingName(getTagValue("MAILINGNAME", latestMailing));
					
					StringBuilder fullAddr = new StringBuilder();
					NodeList addrNodes = latestMailing.getElementsByTagName("ADDRESS");
					for (int k = 0; k < addrNodes.getLength(); k++) {
						String addrLine = addrNodes.item(k).getTextContent().trim();
						if (!addrLine.isEmpty()) {
							if (fullAddr.length() > 0) fullAddr.append(", ");
							fullAddr.append(addrLine);
						}
					}
					d.setAddressLine1(fullAddr.toString());
					d.setPincode(getTagValue("PINCODE", latestMailing));
					d.setStateName(getTagValue("STATE", latestMailing));
					d.setCountryName(getTagValue("COUNTRY", latestMailing));
				} else {
					// Legacy fallback
					NodeList mailingNameList = el.getElementsByTagName("MAILINGNAME.LIST");
					if (mailingNameList.getLength() > 0) {
						d.setMailingName(getTagValue("MAILINGNAME", (Element) mailingNameList.item(0)));
					} else {
						d.setMailingName(getTagValue("MAILINGNAME", el));
					}
					
					NodeList addrList = el.getElementsByTagName("ADDRESS.LIST");
					if (addrList.getLength() > 0) {
						StringBuilder fullAddr = new StringBuilder();
						NodeList addrNodes = ((Element) addrList.item(0)).getElementsByTagName("ADDRESS");
						for (int k = 0; k < addrNodes.getLength(); k++) {
							String line = addrNodes.item(k).getTextContent().trim();
							if (!line.isEmpty()) {
								if (fullAddr.length() > 0) fullAddr.append(", ");
								fullAddr.append(line);
							}
						}
						d.setAddressLine1(fullAddr.toString());
					} else {
						d.setAddressLine1(getTagValue("ADDRESS", el));
					}
					d.setPincode(getTagValue("PINCODE", el));
					d.setStateName(getTagValue("STATENAME", el));
					d.setCountryName(getTagValue("COUNTRY", el));
				}

				d.setCompanyGuid(companyId);
				d.setCompanyName(companyName);

				// Contact Details
				NodeList contactList = el.getElementsByTagName("CONTACTDETAILS.LIST");
				if (contactList.getLength() > 0) {
					Element latestContact = (Element) contactList.item(contactList.getLength() - 1);
					d.setContactName(getTagValue("NAME", latestContact));
					d.setPhoneNumber(getTagValue("PHONENUMBER", latestContact));
					d.setCountryIsdCode(getTagValue("COUNTRYISDCODE", latestContact));
					d.setIsDefaultWhatsappNum(parseBool(getTagValue("ISDEFAULTWHATSAPPNUM", latestContact)));
				} else {
					d.setContactName(getTagValue("LEDGERCONTACT", el));
					d.setPhoneNumber(getTagValue("LEDGERPHONE", el));
				}

				// Bank Details
				d.setBankAccountNumber(getTagValue("BANKDETAILS", el));
				d.setIfscCode(getTagValue("IFSCODE", el));
				d.setBankName(getTagValue("BANKINGCONFIGBANK", el));
				d.setBankAccountName(getTagValue("BANKACCHOLDERNAME", el));
				d.setBankBranchName(getTagValue("BRANCHNAME", el));
				d.setSwiftCode(getTagValue("SWIFTCODE", el));
				d.setBankBSRCode(getTagValue("BANKBSRCODE", el));

				// HSN Details
				NodeList hsnList = el.getElementsByTagName("HSNDETAILS.LIST");
				if (hsnList.getLength() > 0) {
					Element latestHsn = (Element) hsnList.item(hsnList.getLength() - 1);
					d.setHsnCode(getTagValue("HSNCODE", latestHsn));
					d.setHsnDescription(getTagValue("HSN", latestHsn));
					d.setHsnSource(getTagValue("SRCOFHSNDETAILS", latestHsn));
				}

				// GST Details
				NodeList gstList = el.getElementsByTagName("GSTDETAILS.LIST");
				if (gstList.getLength() > 0) {
					Element latestGstDet = (Element) gstList.item(gstList.getLength() - 1);
					d.setGstTaxability(getTagValue("TAXABILITY", latestGstDet));
					d.setGstCalculationType(getTagValue("CALCULATIONTYPE", latestGstDet));
					d.setGstSource(getTagValue("SRCOFGSTDETAILS", latestGstDet));
					d.setIsReverseChargeApplicable(parseBool(getTagValue("ISREVERSECHARGEAPPLICABLE", latestGstDet)));
					d.setIsGstIneligibleItc(parseBool(getTagValue("GSTINELIGIBLEITC", latestGstDet)));
					
					// Detailed Rates
					NodeList stateWiseList = latestGstDet.getElementsByTagName("STATEWISEDETAILS.LIST");
					if (stateWiseList.getLength() > 0) {
						Element stateWise = (Element) stateWiseList.item(stateWiseList.getLength() - 1);
						NodeList rateNodes = stateWise.getElementsByTagName("RATEDETAILS.LIST");
						for (int j = 0; j < rateNodes.getLength(); j++) {
							Element rateEl = (Element) rateNodes.item(j);
							String head = getTagValue("GSTRATEDUTYHEAD", rateEl);
							BigDecimal rate = parseAmount(getTagValue("GSTRATE", rateEl));
							BigDecimal ratePerUnit = parseAmount(getTagValue("GSTRATEPERUNIT", rateEl));
							
							if ("IGST".equalsIgnoreCase(head)) {
								d.setIgstRate(rate);
								d.setIgstRatePerUnit(ratePerUnit);
							} else if ("CGST".equalsIgnoreCase(head)) {
								d.setCgstRate(rate);
								d.setCgstRatePerUnit(ratePerUnit);
							} else if ("SGST".equalsIgnoreCase(head) || "SGST/UTGST".equalsIgnoreCase(head)) {
								d.setSgstRate(rate);
								d.setSgstRatePerUnit(ratePerUnit);
							} else if ("Cess".equalsIgnoreCase(head)) {
								d.setCessRate(rate);
								d.setCessRatePerUnit(ratePerUnit);
							}
						}
					}
				}

				// Others
				d.setDescription(getTagValue("DESCRIPTION", el));
				d.setNotes(getTagValue("NOTES", el));
				d.setNarration(getTagValue("NARRATION", el));
				d.setPriceLevel(getTagValue("PRICELEVEL", el));
				d.setWebsite(getTagValue("WEBSITE", el));
				d.setCity(getTagValue("CITY", el));
				d.setPriorStateName(getTagValue("PRIORSTATENAME", el));
				d.setAlterId(parseLong(getTagValue("ALTERID", el).trim()));

				// The filter runs after the DTO is fully built, so a ledger with an empty name or
				// the literal name "0" is parsed but not returned.
				if (d.getName() != null && !d.getName().isEmpty() && !d.getName().equals("0")) {
					list.add(d);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	// ================= STOCK GROUP =================

	public static List<StockGroupDTO> parseStockGroups(String xml) {

		// STOCKGROUP elements are taken from anywhere in the document; company GUID and name are
		// read from each element and are empty strings when absent.
		List<StockGroupDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);

			NodeList nodes = doc.getElementsByTagName("STOCKGROUP");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				StockGroupDTO d = new StockGroupDTO();

				d.setCompanyGuid(getTagValue("COMPANYGUID", el));
				d.setCompanyName(getTagValue("COMPANYNAME", el));

				d.setGuid(getTagValue("GUID", el));
				d.setName(getTagValue("NAME", el));

				d.setParentName(getTagValue("PARENT", el));
				d.setParentGuid(getTagValue("PARENTGUID", el));

				// parseBool reads a missing ISRESERVED as false.
				d.setIsReserved(parseBool(getTagValue("ISRESERVED", el)));

				list.add(d);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	// ================= STOCK CATEGORY =================

	public static List<StockCategoryDTO> parseStockCategories(String xml) {

		// Same shape as parseStockGroups, without a reserved flag.
		List<StockCategoryDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);

			NodeList nodes = doc.getElementsByTagName("STOCKCATEGORY");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				StockCategoryDTO d = new StockCategoryDTO();

				d.setCompanyGuid(getTagValue("COMPANYGUID", el));
				d.setCompanyName(getTagValue("COMPANYNAME", el));

				d.setGuid(getTagValue("GUID", el));
				d.setName(getTagValue("NAME", el));

				d.setParentName(getTagValue("PARENT", el));
				d.setParentGuid(getTagValue("PARENTGUID", el));

				list.add(d);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Reads STOCKITEM elements below the first DATA element only, stamping each with the given
	 * company id and name. Quantities go through parseQuantityValue, per-unit rates through
	 * parseRate and values through parseAmount, so missing quantities and rates become null while
	 * missing values become zero.
	 */
	public static List<StockItemDTO> parseStockItems(String xml, String companyId, String companyName) {

		List<StockItemDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);
			// Find the DATA block first
			NodeList dataNodes = doc.getElementsByTagName("DATA");
			if (dataNodes.getLength() > 0) {
				Element dataElement = (Element) dataNodes.item(0);
				NodeList nodes = dataElement.getElementsByTagName("STOCKITEM");

				for (int i = 0; i < nodes.getLength(); i++) {

					Element el = (Element) nodes.item(i);

					StockItemDTO d = new StockItemDTO();
					
					// These lines print once per item, not once per call.
					System.out.println("companyId: " + companyId);
					System.out.println("companyName: " + companyName);
					
					d.setCompanyGuid(companyId);
					d.setCompanyName(companyName);
					
					// =========================
					// Natural & Primary Key
					// =========================
					String name = el.getAttribute("NAME");
					if (name == null || name.isEmpty()) {
						name = getTagValue("NAME", el);
					}
					d.setName(name);
					d.setGuid(getTagValue("GUID", el));
					d.setAlterId(parseLong(getTagValue("ALTERID", el)));
					
					// ALIAS is handled inside NAME.LIST
					NodeList nameNodes = el.getElementsByTagName("NAME");
					if (nameNodes.getLength() > 1) {
						d.setAlias(nameNodes.item(1).getTextContent().trim());
					} else {
						d.setAlias(getTagValue("ALIAS", el));
					}

					// PART NUMBER is handled in MAILINGNAME.LIST
					NodeList mailingNodes = el.getElementsByTagName("MAILINGNAME");
					// Part number follows the same pattern: the second MAILINGNAME element, else
					// the PARTNO tag.
					if (mailingNodes.getLength() > 1) {
						d.setPartNo(mailingNodes.item(1).getTextContent().trim());
					} else {
						d.setPartNo(getTagValue("PARTNO", el));
					}

					d.setDescription(getTagValue("DESCRIPTION", el));
					// The item's notes are filled from NARRATION.
					d.setNotes(getTagValue("NARRATION", el));
					// PARENT is usually the stock group in STOCKITEM
					d.setStockGroupGuid(getTagValue("STOCKGROUPGUID", el));
					d.setStockGroupName(getTagValue("PARENT", el)); 
					d.setCategoryName(getTagValue("CATEGORY", el));

					// UNITS
					d.setUnitName(getTagValue("BASEUNITS", el));
					d.setAlternateUnit(getTagValue("ADDITIONALUNITS", el));
					d.setConversionFactor(parseDouble(getTagValue("CONVERSION", el)));

					// OPENING BALANCE
					d.setOpeningQuantity(parseQuantityValue(getTagValue("OPENINGBALANCE", el)));
					d.setOpeningRate(parseRate(getTagValue("OPENINGRATE", el)));
					d.setOpeningValue(parseAmount(getTagValue("OPENINGVALUE", el)));

					// HSN DETAILS
					NodeList hsnList = el.getElementsByTagName("HSNDETAILS.LIST");
					if (hsnList.getLength() > 0) {
						Element latestHsn = (Element) hsnList.item(hsnList.getLength() - 1);
						d.setGstHsnCode(getTagValue("HSNCODE", latestHsn));
						String hsnDesc = getTagValue("HSN", latestHsn);
						// When the last HSN block has no HSN text, HSNMASTERNAME is used as the
						// description.
						if (hsnDesc.isEmpty()) hsnDesc = getTagValue("HSNMASTERNAME", latestHsn);
						d.setGstHsnDescription(hsnDesc);
					}

					// GST DETAILS
					NodeList gstList = el.getElementsByTagName("GSTDETAILS.LIST");
					if (gstList.getLength() > 0) {
						Element latestGst = (Element) gstList.item(gstList.getLength() - 1);
						
						d.setGstTaxability(getTagValue("TAXABILITY", latestGst));
						d.setGstCalculationType(getTagValue("CALCULATIONTYPE", latestGst));
						// Supply type tries SUPPLYTYPE and then GSTTYPEOFSUPPLY inside the last
						// GST block, then the first SUPPLYTYPE anywhere under the item, which may
						// sit in an earlier GSTDETAILS.LIST.
						d.setGstSupplyType(getTagValue("SUPPLYTYPE", latestGst));
						if (d.getGstSupplyType().isEmpty()) d.setGstSupplyType(getTagValue("GSTTYPEOFSUPPLY", latestGst));
						d.setIsReverseChargeApplicable(parseYesNo(getTagValue("ISREVERSECHARGEAPPLICABLE", latestGst)));
						d.setGstIneligibleItc(parseYesNo(getTagValue("GSTINELIGIBLEITC", latestGst)));
						if (d.getGstSupplyType() == null || d.getGstSupplyType().isEmpty()) {
							d.setGstSupplyType(getTagValue("SUPPLYTYPE", el));
						}
						
						// Detailed Rates
						NodeList rateNodes = latestGst.getElementsByTagName("RATEDETAILS.LIST");
						for (int j = 0; j < rateNodes.getLength(); j++) {
							Element rateEl = (Element) rateNodes.item(j);
							String head = getTagValue("GSTRATEDUTYHEAD", rateEl);
							Double rate = parseDouble(getTagValue("GSTRATE", rateEl));
							if ("IGST".equalsIgnoreCase(head)) d.setIgstRate(rate);
							else if ("CGST".equalsIgnoreCase(head)) d.setCgstRate(rate);
							else if ("SGST".equalsIgnoreCase(head) || "SGST/UTGST".equalsIgnoreCase(head)) d.setSgstRate(rate);
							else if ("Cess".equalsIgnoreCase(head)) d.setCessRate(rate);
						}
						
						// gstRate mirrors the IGST rate and stays unset when no IGST head was
						// found in this block.
						if (d.getIgstRate() != null) d.setGstRate(d.getIgstRate());
					}

					// COSTING / VALUATION
					d.setCostingMethod(getTagValue("COSTINGMETHOD", el));
					d.setValuationMethod(getTagValue("VALUATIONMETHOD", el));

					// FOR THE YEAR
					d.setInwardQuantity(parseQuantityValue(getTagValue("CREDITTOTALS", el)));
					d.setInwardValue(parseAmount(getTagValue("INWARDVALUE", el)));

					d.setOutwardQuantity(parseQuantityValue(getTagValue("DEBITTOTALS", el)));
					d.setOutwardValue(parseAmount(getTagValue("OUTWARDVALUE", el)));

					// CLOSING
					d.setClosingQuantity(parseQuantityValue(getTagValue("CLOSINGQUANTITY", el)));
					// CLOSINGBALANCE is parsed as a quantity, so a Dr or Cr suffix is stripped
					// without changing the sign.
					d.setClosingBalance(parseQuantityValue(getTagValue("CLOSINGBALANCE", el)));
					d.setClosingRate(parseRate(getTagValue("CLOSINGRATE", el)));
					d.setClosingValue(parseAmount(getTagValue("CLOSINGVALUE", el)));

					// LAST SALE
					d.setLastSaleDate(getTagValue("LASTSALEDATE", el));
					d.setLastSaleParty(getTagValue("LASTSALEPARTY", el));
					d.setLastSaleQuantity(parseQuantityValue(getTagValue("LASTSALEQUANTITY", el)));
					d.setLastSalePrice(parseAmount(getTagValue("LASTSALEPRICE", el)));

					// LAST PURCHASE
					d.setLastPurchaseDate(getTagValue("LASTPURCDATE", el));
					d.setLastPurchaseParty(getTagValue("LASTPURCPARTY", el));
					d.setLastPurchaseQuantity(parseQuantityValue(getTagValue("LASTPURCQUANTITY", el)));
					d.setLastPurchasePrice(parseAmount(getTagValue("LASTPURCPRICE", el)));
					
					// Fall back to flat rate tags when no rate details were found
					if (d.getIgstRate() == null) d.setIgstRate(parseDouble(getTagValue("IGSTRATE", el)));
					if (d.getCgstRate() == null) d.setCgstRate(parseDouble(getTagValue("CGSTRATE", el)));
					if (d.getSgstRate() == null) d.setSgstRate(parseDouble(getTagValue("SGSTRATE", el)));
					if (d.getCessRate() == null) d.setCessRate(parseDouble(getTagValue("CESSRATE", el)));

					d.setIsBatchwise(parseYesNo(getTagValue("ISBATCHWISEON", el)));
					d.setIsGodownTracking(parseYesNo(getTagValue("ISGODOWNSTACKING", el)));
					// ISGODOWNTRACKINGON is consulted only when ISGODOWNSTACKING is absent or
					// blank.
					if (getTagValue("ISGODOWNSTACKING", el).isEmpty()) {
						d.setIsGodownTracking(parseYesNo(getTagValue("ISGODOWNTRACKINGON", el)));
					}
					d.setIgnorePhysicalDifference(parseYesNo(getTagValue("IGNOREPHYSICALDIFFERENCE", el)));
					d.setIgnoreNegativeStock(parseYesNo(getTagValue("IGNORENEGATIVESTOCK", el)));
					d.setTreatSalesAsManufactured(parseYesNo(getTagValue("TREATSALESASMANUFACTURED", el)));
					d.setTreatPurchasesAsConsumed(parseYesNo(getTagValue("TREATPURCHASESASCONSUMED", el)));
					d.setTreatRejectsAsScrap(parseYesNo(getTagValue("TREATREJECTSASSCRAP", el)));
					d.setIsReserved(parseYesNo(getTagValue("ISRESERVED", el)));

					// Fall back to top-level tags when the GST details gave no value
					if (d.getIsReverseChargeApplicable() == null) {
						d.setIsReverseChargeApplicable(parseYesNo(getTagValue("ISREVERSECHARGEAPPLICABLE", el)));
					}
					if (d.getGstIneligibleItc() == null) {
						d.setGstIneligibleItc(parseYesNo(getTagValue("GSTINELIGIBLEITC", el)));
					}
					if (d.getGstSupplyType() == null || d.getGstSupplyType().isEmpty()) {
						d.setGstSupplyType(getTagValue("GSTTYPEOFSUPPLY", el));
					}

					System.out.println("[DATA] Stock Items: " + d.toString());

					list.add(d);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * isReserved is always set to null here; no ISRESERVED tag is read for godowns.
	 */
	public static List<GodownDTO> parseGodowns(String xml) {

		List<GodownDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);
			NodeList nodes = doc.getElementsByTagName("GODOWN");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				GodownDTO d = new GodownDTO();

				d.setCompanyGuid(getTagValue("COMPANYGUID", el));
				d.setCompanyName(getTagValue("COMPANYNAME", el));

				d.setGuid(getTagValue("GUID", el));
				d.setName(getTagValue("NAME", el));

				d.setParentName(getTagValue("PARENT", el));
				d.setParentGuid(getTagValue("PARENTGUID", el));

				d.setIsReserved(null);

				list.add(d);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public static List<CostCentreDTO> parseCostCentres(String xml) {

		List<CostCentreDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);
			NodeList nodes = doc.getElementsByTagName("COSTCENTRE");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				CostCentreDTO d = new CostCentreDTO();

				d.setCompanyGuid(getTagValue("COMPANYGUID", el));
				d.setCompanyName(getTagValue("COMPANYNAME", el));

				d.setGuid(getTagValue("GUID", el));
				d.setName(getTagValue("NAME", el));

				// CATEGORYNAME supplies the cost centre's category, and parseBool reads a missing
				// ISRESERVED as false.
				d.setCategoryName(getTagValue("CATEGORYNAME", el));

				d.setIsReserved(parseBool(getTagValue("ISRESERVED", el)));

				list.add(d);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	// ================= UNITS =================

	public static List<UnitDTO> parseUnits(String xml) {

		List<UnitDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);

			NodeList nodes = doc.getElementsByTagName("UNIT");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				UnitDTO u = new UnitDTO();

				u.setCompanyGuid(getTagValue("COMPANYGUID", el));
				u.setGuid(getTagValue("GUID", el));

				u.setName(getTagValue("NAME", el));
				u.setSymbol(getTagValue("SYMBOL", el));
				// parseInt turns a missing or non-numeric DECIMALPLACES into 0 rather than null,
				// while parseYesNo leaves a missing ISCOMPOUND as null.
				u.setDecimalPlaces(parseInt(getTagValue("DECIMALPLACES", el)));

				u.setIsCompound(parseYesNo(getTagValue("ISCOMPOUND", el)));
				u.setFirstUnit(getTagValue("FIRSTUNIT", el));
				u.setSecondUnit(getTagValue("SECONDUNIT", el));
				// A missing CONVERSION becomes zero through parseAmount.
				u.setConversion(parseAmount(getTagValue("CONVERSION", el)));

				list.add(u);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	// ================= VOUCHER TYPES =================

	public static List<VoucherTypeDTO> parseVoucherTypes(String xml) {

		List<VoucherTypeDTO> list = new ArrayList<>();

		try {
			Document doc = parseXml(xml);

			NodeList nodes = doc.getElementsByTagName("VOUCHERTYPE");

			for (int i = 0; i < nodes.getLength(); i++) {

				Element el = (Element) nodes.item(i);

				VoucherTypeDTO d = new VoucherTypeDTO();

				// =========================
				// Basic Info
				// =========================
				d.setCompanyGuid(getTagValue("COMPANYGUID", el));
				d.setCompanyName(getTagValue("COMPANYNAME", el));

				d.setGuid(getTagValue("GUID", el));
				d.setName(getTagValue("NAME", el));

				d.setNumberingMethod(getTagValue("NUMBERINGMETHOD", el));

				d.setIsInvoice(parseBool(getTagValue("ISINVOICE", el)));
				d.setIsOptional(parseBool(getTagValue("ISOPTIONAL", el)));
				d.setIsReserved(parseBool(getTagValue("ISRESERVED", el)));

				d.setParent(getTagValue("PARENT", el));

				// =========================
				// Extra Fields
				// =========================
				d.setClosingBalance(parseAmount(getTagValue("CLOSINGBALANCE", el)));

				// parseBool reads a missing ISACTIVE as false, so an absent tag and an explicit No
				// look the same.
				d.setActive(parseBool(getTagValue("ISACTIVE", el)));

				d.setPrintDeclaration(getTagValue("VCHPRINTDECL", el));
				d.setPrintJurisdiction(getTagValue("VCHPRINTJURISDICTION", el));
				d.setVchPrintBankName(getTagValue("VCHPRINTBANKNAME", el));

				d.setBankIfscCode(getTagValue("BANKIFSC", el));
				d.setBankBranch(getTagValue("BANKBRANCH", el));

				list.add(d);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Reads TAXUNIT elements below the first DATA element only and prints the whole input before
	 * parsing. Values come from child tags or from attributes of the TAXUNIT element: child tags
	 * are preferred for GUID, TAXTYPE and registration number, the NAME attribute for the name.
	 */
	public static List<TaxUnitDTO> parseTaxUnits(String xml, String companyId, String companyName) {

		List<TaxUnitDTO> list = new ArrayList<>();

		try {
			
			System.out.println("Tax Unit XML :- " + xml);
			
			Document doc = parseXml(xml);

			// Find the DATA block first
			NodeList dataNodes = doc.getElementsByTagName("DATA");
			if (dataNodes.getLength() > 0) {
				Element dataElement = (Element) dataNodes.item(0);
				NodeList nodes = dataElement.getElementsByTagName("TAXUNIT");

				for (int i = 0; i < nodes.getLength(); i++) {

					Element el = (Element) nodes.item(i);

					TaxUnitDTO d = new TaxUnitDTO();

					d.setCompanyGuid(companyId);
					d.setCompanyName(companyName);

					// =========================
					// Natural & Primary Key
					// =========================
					String guid = getTagValue("GUID", el);
					if (guid == null || guid.isEmpty()) {
						guid = el.getAttribute("GUID");
					}
					
					String name = el.getAttribute("NAME");
					if (name == null || name.isEmpty()) {
						name = getTagValue("NAME", el);
					}
					
					d.setName(name);
					if (guid == null || guid.isEmpty()) {
						guid = name;
					}
					d.setGuid(guid);

					// =========================
					// Tax Details
					// =========================
					String taxType = getTagValue("TAXTYPE", el);
					if (taxType.isEmpty()) {
						taxType = el.getAttribute("TAXTYPE");
					}
					d.setTaxType(taxType);
					
					// Registration number tries GSTREGNUMBER, then GSTIN, then the TAXREGISTRATION
					// attribute, while gstin is read from the GSTIN tag alone, so the two fields
					// can differ.
					d.setRegistrationNumber(getTagValue("GSTREGNUMBER", el));
					if (d.getRegistrationNumber().isEmpty()) {
						d.setRegistrationNumber(getTagValue("GSTIN", el));
					}
					if (d.getRegistrationNumber().isEmpty()) {
						d.setRegistrationNumber(el.getAttribute("TAXREGISTRATION"));
					}
					
					d.setGstin(getTagValue("GSTIN", el));
					
					// =========================
					// Location Details
					// =========================
					d.setStateName(getTagValue("STATE", el));
					if (d.getStateName().isEmpty()) {
						d.setStateName(getTagValue("STATENAME", el));
					}
					d.setAddress(getTagValue("ADDRESS", el));
					d.setPinCode(getTagValue("PINCODE", el));

					// A unit is kept when its name is not "0" and it has a name or a registration
					// number; e.g. an empty name with a non-empty registration number is kept,
					// both empty is dropped.
					if (!d.getName().equals("0") && (!d.getName().isEmpty() || !d.getRegistrationNumber().isEmpty())) {
						list.add(d);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	// ================= UTIL =================

	private static Document parseXml(String xmlData) throws Exception {

		// Clean illegal XML control characters
		xmlData = xmlData.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
		
		// Remove numeric character entities
		xmlData = xmlData.replaceAll("&#\\d+;", "");

		// The two replacements above work on the raw text: control characters other than tab,
		// newline and carriage return are removed because XML 1.0 does not allow them, and every
		// decimal character reference such as &#13; is deleted, not decoded; hexadecimal
		// references are left alone.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Parser settings; external DTDs and entities are not loaded
		factory.setNamespaceAware(false);
		// With namespace awareness off, prefixed element names such as UDF:USERDESCRIPTION.LIST
		// keep their prefix and must be searched for with it.
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder builder = factory.newDocumentBuilder();

		return builder.parse(new InputSource(new StringReader(xmlData)));
	}

	/**
	 * Returns the trimmed text content of the first descendant with that exact, case-sensitive
	 * name, or an empty string when none exists, never null. Text content gathers all nested text,
	 * so an element with children yields their text run together.
	 */
	private static String getTagValue(String tagName, Element parent) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		// Note: if multiple tags with same name exist (like HSN, GST lists inside),
		// it strictly pulls the FIRST one found at any depth.
		if (nodes != null && nodes.getLength() > 0) {
			return nodes.item(0).getTextContent().trim();
		}
		return "";
	}

	/**
	 * Only "Yes", "True" (any case) or "1" give true; empty, "No" and anything else give false, so
	 * a missing tag cannot be told from an explicit No.
	 */
	private static boolean parseBool(String s) {
		return s != null && (s.equalsIgnoreCase("Yes") || s.equalsIgnoreCase("True") || s.equals("1"));
	}

	/**
	 * Keeps the text before the first slash, or else before the first space, strips commas and
	 * parses; e.g. "1,000 kg" gives "1,000", then 1000.0. Blank or unparsable text gives null
	 * instead of throwing.
	 */
	private static Double parseDouble(String value) {
		try {
			if (value == null || value.isBlank())
				return null;

			String cleanValue = value.trim();

			// Handle cases like "4.00 %/Base" or "0.4 kg"
			if (cleanValue.contains("/")) {
				cleanValue = cleanValue.split("/")[0].trim();
			} else if (cleanValue.contains(" ")) {
				cleanValue = cleanValue.split(" ")[0].trim();
			}

			return Double.parseDouble(cleanValue.replace(",", ""));
		} catch (Exception e) {
			return null;
		}
	}



	/**
	 * A trailing Cr, checked on the whole input before any split, negates the result; only the
	 * part after the last '=' is kept so a foreign-currency expression resolves to its converted
	 * amount. E.g. "1,250.00 Cr" becomes -1250.00 and "10.00 @ 83.00 = 830.00" becomes 830.00.
	 * Unparsable text, such as two decimal points, is logged to stderr and gives zero.
	 */
	public static BigDecimal parseAmount(String input) {

		try {

			if (input == null || input.isBlank()) {
				return BigDecimal.ZERO;
			}

			String value = input.trim();

			boolean isCredit = value.toLowerCase().endsWith("cr");

			// Foreign currency case
			if (value.contains("=")) {
				String[] parts = value.split("=");
				value = parts[parts.length - 1].trim();
			}

			// Remove Dr/Cr
			value = value.replaceAll("(?i)\\s*(cr|dr)$", "");

			// Remove thousand separator
			value = value.replace(",", "");

			// Remove unwanted characters (% / kg / pcs etc)
			value = value.replaceAll("[^0-9.-]", "");

			if (value.isBlank()) {
				return BigDecimal.ZERO;
			}

			// Minus signs in the text survive the cleanup, so "-500.00 Cr" parses to -500.00 and
			// is then negated to 500.00.
			BigDecimal amount = new BigDecimal(value);

			return isCredit ? amount.negate() : amount;

		} catch (Exception e) {

			System.err.println("Failed to parse amount: [" + input + "]");

			return BigDecimal.ZERO;
		}
	}

	/**
	 * Keeps only digits, dots and minus signs, so "12.500 kg" gives 12.500 and "1,200 Nos" gives
	 * 1200; there is no Dr or Cr handling. Blank input, input with no digits, or unparsable
	 * leftovers give zero.
	 */
	public static BigDecimal parseQuantity(String input) {

		try {

			if (input == null || input.isBlank()) {
				return BigDecimal.ZERO;
			}

			String value = input.trim()

					// Remove commas
					.replace(",", "")

					// Keep digits, dot, minus
					.replaceAll("[^0-9.-]", "");

			if (value.isBlank()) {
				return BigDecimal.ZERO;
			}

			return new BigDecimal(value);

		} catch (Exception e) {

			System.err.println("Failed to parse quantity: [" + input + "]");

			return BigDecimal.ZERO;
		}
	}

	/**
	 * The whole trimmed string must be an integer, so "12 km" gives 0, as do null and blank input.
	 */
	private static int parseInt(String s) {
		try {
			return s != null && !s.trim().isEmpty() ? Integer.parseInt(s.trim()) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Three-valued: Yes gives true and No gives false (any case, trimmed); anything else,
	 * including the empty string getTagValue returns for a missing tag, gives null.
	 */
	private static Boolean parseYesNo(String value) {
		if (value == null)
			return null;

		value = value.trim();

		if (value.equalsIgnoreCase("Yes"))
			return true;
		if (value.equalsIgnoreCase("No"))
			return false;

		return null;
	}

	/**
	 * Like parseInt but returns null instead of 0 for blank or non-integer text.
	 */
	private static Integer parseIntSafe(String value) {
		try {
			return value != null && !value.isBlank() ? Integer.parseInt(value.trim()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes digits, commas, dots and minus signs and returns the trimmed rest, e.g. "12.50 kg"
	 * gives "kg" and "1 Box of 10" gives "Box of"; a purely numeric value gives null.
	 */
	public static String parseQuantityUnit(String value) {
		if (value == null || value.isBlank())
			return null;

		// Remove digits, commas, dots and minus signs
		String unit = value.replaceAll("[0-9.,-]", "").trim();

		return unit.isBlank() ? null : unit;
	}

	/**
	 * Only the text before the first slash is parsed, after dropping commas: "1,250.00/Nos" gives
	 * 1250.0, while "80 Nos", which has no slash, is unparsable and gives null.
	 */
	public static Double parseRate(String value) {
		if (value == null || value.isBlank())
			return null;

		// "80.00/" -> "80.00"
		String numeric = value.split("/")[0];

		try {
			return Double.parseDouble(numeric.replace(",", "").trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns everything after the first slash, trimmed: "80.00/Nos" gives "Nos", "80.00/" gives
	 * an empty string, and text without a slash gives null.
	 */
	public static String parseRateUnit(String value) {
		if (value == null || value.isBlank())
			return null;

		int idx = value.indexOf('/');
		if (idx == -1)
			return null;

		return value.substring(idx + 1).trim();
	}


	/**
	 * Strips all but digits, dots, commas and minus signs, then the commas: "1,000.50 Nos" gives
	 * 1000.5. Parse errors are not caught here, so "1.2.3" makes Double.parseDouble throw to the
	 * caller.
	 */
	public static Double parseQuantityValue(String value) {
		if (value == null || value.isBlank())
			return null;

		// remove everything except digits, dot, comma, minus
		String numeric = value.replaceAll("[^0-9.,-]", "");

		if (numeric.isBlank())
			return null;

		return Double.parseDouble(numeric.replace(",", ""));
	}

	/**
	 * Builds one VoucherDTO per VOUCHER element below the first DATA element, filling header
	 * fields, delivery notes, orders, e-way bills, ledger entries and inventory entries, then
	 * choosing a total amount. Exceptions propagate, so any failure ends the call with no list
	 * returned. isLegacy changes which ledger entry list is read for accounting types and how the
	 * total is chosen.
	 */
	public static List<VoucherDTO> parseVouchers(String xml, String companyGuid, boolean isLegacy) throws Exception {
		List<VoucherDTO> list = new ArrayList<>();
		Document doc = parseXml(xml);
		// Find the DATA block first
		NodeList dataNodes = doc.getElementsByTagName("DATA");
		if (dataNodes.getLength() > 0) {
			Element dataElement = (Element) dataNodes.item(0);
			NodeList voucherNodes = dataElement.getElementsByTagName("VOUCHER");

			for (int i = 0; i < voucherNodes.getLength(); i++) {
				// Running sum of this voucher's inventory amounts, used as the total when the
				// voucher has inventory entries.
				BigDecimal totalAmount = BigDecimal.ZERO;
				Element vNode = (Element) voucherNodes.item(i);
				VoucherDTO v = new VoucherDTO();

				v.setGuid(getTagValue("GUID", vNode));
				
				// Header Tags
				v.setAlterId(parseLong(getTagValue("ALTERID", vNode)));
				v.setMasterId(parseLong(getTagValue("MASTERID", vNode)));
				v.setVoucherNumber(getTagValue("VOUCHERNUMBER", vNode));
				v.setVoucherDate(getTagValue("DATE", vNode));
				v.setVoucherType(getTagValue("VOUCHERTYPENAME", vNode));
				v.setPartyLedgerName(getTagValue("PARTYLEDGERNAME", vNode));
				v.setIsInvoice(parseBool(getTagValue("ISINVOICE", vNode)));
				v.setIsDeleted(parseBool(getTagValue("ISDELETED", vNode)));
				v.setIsForex(false); // Default is false, will be set to true if any entry has foreign = formatting
				v.setCompanyId(companyGuid);
				String isPartyLedger = getTagValue("ISPARTYLEDGER", vNode);
				System.out.println("isPartyLedger: " + isPartyLedger);
				v.setIsPartyLedger(isPartyLedger);
				
				String isCancelledStr = getTagValue("ISCANCELLED", vNode);
				if (isCancelledStr == null || isCancelledStr.isEmpty()) {
					isCancelledStr = getTagValue("ISCANCELED", vNode);
				}
				v.setIsCancelled(parseBool(isCancelledStr));
				v.setNarration(getTagValue("NARRATION", vNode));
				v.setDeliveryNotes(getTagValue("BASICSHIPDELIVERYNOTE", vNode));
				// getTagValue returns the text of the whole BASICORDERTERMS.LIST element, so
				// nested term lines come back concatenated; BASICDUEDATEOFPYMT is used only when
				// that text is empty.
				v.setPaymentTerms(getTagValue("BASICORDERTERMS.LIST", vNode));
				if (v.getPaymentTerms() == null || v.getPaymentTerms().isEmpty()) v.setPaymentTerms(getTagValue("BASICDUEDATEOFPYMT", vNode));
				v.setConsigneeName(getTagValue("CONSIGNEENAME", vNode));
				if (v.getConsigneeName() == null || v.getConsigneeName().isEmpty()) v.setConsigneeName(getTagValue("BASICBUYERNAME", vNode));
				
				// Party, consignee, dispatch and e-invoice tags
				v.setConsigneeAddress(getTagValue("CONSIGNEEADDRESSFULL", vNode));
				v.setConsigneeMailingName(getTagValue("CONSIGNEEMAILINGNAME", vNode));
				v.setPartyMailingName(getTagValue("PARTYMAILINGNAME", vNode));
				v.setPartyPinCode(getTagValue("PARTYPINCODE", vNode));
				v.setPartyGst(getTagValue("PARTYGSTIN", vNode));
				v.setGstRegistrationType(getTagValue("GSTREGISTRATION", vNode));
				v.setPlaceOfSupply(getTagValue("PLACEOFSUPPLY", vNode));
				v.setCmpGst(getTagValue("CMPGSTIN", vNode));
				v.setCmpState(getTagValue("CMPGSTSTATE", vNode));
				v.setCmpRegType(getTagValue("CMPGSTREGISTRATIONTYPE", vNode));
				v.setDispatchName(getTagValue("DISPATCHFROMNAME", vNode));
				v.setDispatchPlace(getTagValue("DISPATCHFROMPLACE", vNode));
				v.setDispatchState(getTagValue("DISPATCHFROMSTATENAME", vNode));
				v.setDispatchPin(getTagValue("DISPATCHFROMPINCODE", vNode));
				v.setShipPlace(getTagValue("SHIPTOPLACE", vNode));
				v.setBillPlace(getTagValue("BILLTOPLACE", vNode));
				v.setIrn(getTagValue("IRN", vNode));
				v.setIrnAckDate(getTagValue("IRNACKDATE", vNode));
				v.setIrnQrCode(getTagValue("IRNQRCODE", vNode));
				v.setBuyerAddress(getTagValue("BUYERADDRESSFULL", vNode));
				v.setVoucherCategory(getTagValue("VOUCHERCATEGORY", vNode));
				v.setBasicBuyerName(getTagValue("BASICBUYERNAME", vNode));
				v.setBuyerPanNumber(getTagValue("BUYERPINNUMBER", vNode));
				v.setPartyStateName(getTagValue("STATENAME", vNode));
				v.setPartyCountryName(getTagValue("COUNTRYOFRESIDENCE", vNode));
				v.setConsigneePincode(getTagValue("CONSIGNEEPINCODE", vNode));
				v.setConsigneeStateName(getTagValue("CONSIGNEESTATENAME", vNode));
				v.setConsigneeCountryName(getTagValue("CONSIGNEECOUNTRYNAME", vNode));
				v.setConsigneePanNumber(getTagValue("CONSIGNEEPINNUMBER", vNode));
				v.setAckNo(getTagValue("IRNACKNO", vNode));
				v.setIrpSource(getTagValue("IRNIRPSOURCE", vNode));
				v.setIsEwayApplicable(parseBool(getTagValue("ISEWAYBILLAPPLICABLE", vNode)));

				// Transport Details (Handle both tags)
				NodeList transportList = vNode.getElementsByTagName("TransportDetails");
				if (transportList == null || transportList.getLength() == 0) {
					transportList = vNode.getElementsByTagName("TRANSPORTDETAILS.LIST");
				}
				
				boolean transportFound = false;
				if (transportList != null && transportList.getLength() > 0) {
					Element transNode = (Element) transportList.item(0);
					
					String vNo = getTagValue("VEHICLENUMBER", transNode);
					if (vNo == null || vNo.isEmpty()) vNo = getTagValue("VEHICLENO", transNode);
					v.setVehicleNo(vNo);
					
					v.setTransportMode(getTagValue("TRANSPORTMODE", transNode));
					
					// parseInt returns 0 for bad input, so the distance keeps its DTO default when
					// the tag is blank and becomes 0 when it is not a whole number.
					try {
						String dist = getTagValue("DISTANCE", transNode);
						if (dist != null && !dist.trim().isEmpty()) {
							v.setTransportDistance(parseInt(dist));
						}
					} catch (Exception e) {
						v.setTransportDistance(0);
					}
					
					// transportFound becomes true only when a vehicle number was read; otherwise
					// the flat VEHICLENO and TRANSPORTMODE tags anywhere under the voucher fill
					// whichever field is still empty.
					if (v.getVehicleNo() != null && !v.getVehicleNo().isEmpty()) {
						transportFound = true;
					}
				}

				// Fallback for transport tags outside lists
				if (!transportFound) {
					if (v.getVehicleNo() == null || v.getVehicleNo().isEmpty()) v.setVehicleNo(getTagValue("VEHICLENO", vNode));
					if (v.getTransportMode() == null || v.getTransportMode().isEmpty()) v.setTransportMode(getTagValue("TRANSPORTMODE", vNode));
				}

				v.setEwayBillNo(getTagValue("EWAYBILLNO", vNode));
			v.setEwayBillValidUpto(getTagValue("EWAYBILLVALIDUPTO", vNode));
			v.setIsCancelled(parseBool(getTagValue("ISCANCELLED", vNode)));
			v.setIsOptional(parseBool(getTagValue("ISOPTIONAL", vNode)));
			v.setIsPostDated(parseBool(getTagValue("ISPOSTDATED", vNode)));
				v.setIsDeletedRetained(parseBool(getTagValue("ISDELETEDRETAINED", vNode)));
				v.setPersistedView(getTagValue("PERSISTEDVIEW", vNode));
				v.setNatureOfVoucher(getTagValue("NATUREOFVOUCHER", vNode));
				
				// BASIC* shipping and invoice tags
				v.setShippedBy(getTagValue("BASICSHIPPEDBY", vNode));
				v.setDestinationCountry(getTagValue("BASICDESTINATIONCOUNTRY", vNode));
				v.setPlaceOfReceipt(getTagValue("BASICPLACEOFRECEIPT", vNode));
				v.setShipDocumentNo(getTagValue("BASICSHIPDOCUMENTNO", vNode));
				v.setPortOfLoading(getTagValue("BASICPORTOFLOADING", vNode));
				v.setPortOfDischarge(getTagValue("BASICPORTOFDISCHARGE", vNode));
				v.setFinalDestination(getTagValue("BASICFINALDESTINATION", vNode));
				v.setOrderRef(getTagValue("BASICORDERREF", vNode));
				v.setShipVesselNo(getTagValue("BASICSHIPVESSELNO", vNode));
				v.setBuyersSalesTaxNo(getTagValue("BASICBUYERSSALESTAXNO", vNode));
				v.setDueDateOfPayment(getTagValue("BASICDUEDATEOFPYMT", vNode));
				v.setSerialNumInPla(getTagValue("BASICSERIALNUMINPLA", vNode));
				v.setDateTimeOfInvoice(getTagValue("BASICDATETIMEOFINVOICE", vNode));
				v.setDateTimeOfRemoval(getTagValue("BASICDATETIMEOFREMOVAL", vNode));
				v.setMfgrAddressType(getTagValue("MFGRADDRESSTYPE", vNode));
				
				v.setBillOfLadingNo(getTagValue("BILLOFLADINGNO", vNode));
				v.setBillOfLadingDate(getTagValue("BILLOFLADINGDATE", vNode));
				v.setSupplierInvoiceNo(getTagValue("BASICSHIPVPARTYINVOICENO", vNode));
				v.setSupplierInvoiceDate(getTagValue("BASICSHIPVPARTYINVOICEDATE", vNode));
				v.setReferenceNumber(getTagValue("REFERENCE", vNode));
				v.setReferenceDate(getTagValue("REFERENCEDATE", vNode));
				v.setIsRCM(parseBool(getTagValue("ISREVERSECHARGEAPPLICABLE", vNode)));
				v.setBuyersDebitNo(getTagValue("VATPARTYTRANSRETURNNUMBER", vNode));
				v.setBuyersDebitDate(getTagValue("VATPARTYTRANSRETURNDATE", vNode));
				v.setGstNatureOfReturn(getTagValue("GSTNATUREOFRETURN", vNode));

				//Delivery Notes List
				List<VoucherDeliveryNoteDTO> delNotes = new ArrayList<>();
				// Delivery notes and orders with both fields empty are skipped; e-way bill blocks
				// below are all kept, even empty ones.
				NodeList delNodes = vNode.getElementsByTagName("INVOICEDELNOTES.LIST");
				for (int j = 0; j < delNodes.getLength(); j++) {
					Element dEl = (Element) delNodes.item(j);
					VoucherDeliveryNoteDTO dn = new VoucherDeliveryNoteDTO();
					dn.setNumber(getTagValue("BASICSHIPDELIVERYNOTE", dEl));
					dn.setDate(getTagValue("BASICSHIPPINGDATE", dEl));
					if ((dn.getNumber() != null && !dn.getNumber().isEmpty()) || (dn.getDate() != null && !dn.getDate().isEmpty())) {
						delNotes.add(dn);
					}
				}
				v.setDeliveryNotesList(delNotes);

				//Orders List
				List<VoucherOrderDTO> orders = new ArrayList<>();
				NodeList orderNodes = vNode.getElementsByTagName("INVOICEORDERLIST.LIST");
				for (int j = 0; j < orderNodes.getLength(); j++) {
					Element oEl = (Element) orderNodes.item(j);
					VoucherOrderDTO order = new VoucherOrderDTO();
					order.setBasicPurchaseOrderNo(getTagValue("BASICPURCHASEORDERNO", oEl));
					order.setBasicOrderDate(getTagValue("BASICORDERDATE", oEl));
					if ((order.getBasicPurchaseOrderNo() != null && !order.getBasicPurchaseOrderNo().isEmpty()) || (order.getBasicOrderDate() != null && !order.getBasicOrderDate().isEmpty())) {
						orders.add(order);
					}
				}
				v.setOrders(orders);

				//E-Way Bill Details List
				List<EwayBillDTO> ewayBills = new ArrayList<>();
				NodeList ewayNodes = vNode.getElementsByTagName("EWAYBILLDETAILS.LIST");
				for (int j = 0; j < ewayNodes.getLength(); j++) {
					Element eEl = (Element) ewayNodes.item(j);
					EwayBillDTO eway = new EwayBillDTO();
					eway.setBillNumber(getTagValue("BILLNUMBER", eEl));
					eway.setBillDate(getTagValue("BILLDATE", eEl));
					eway.setDocumentType(getTagValue("DOCUMENTTYPE", eEl));
					eway.setSubType(getTagValue("SUBTYPE", eEl));
					eway.setConsignorName(getTagValue("CONSIGNORNAME", eEl));
					eway.setConsignorPlace(getTagValue("CONSIGNORPLACE", eEl));
					eway.setConsignorPincode(getTagValue("CONSIGNORPINCODE", eEl));
					eway.setConsignorAddress(getTagValue("CONSIGNORADDRESS", eEl));
					eway.setConsigneeName(getTagValue("CONSIGNEENAME", eEl));
					eway.setConsigneePlace(getTagValue("CONSIGNEEPLACE", eEl));
					eway.setConsigneePincode(getTagValue("CONSIGNEEPINCODE", eEl));
					eway.setConsigneeAddress(getTagValue("CONSIGNEEADDRESS", eEl));
					eway.setShippedFromState(getTagValue("SHIPPEDFROMSTATE", eEl));
					eway.setShippedToState(getTagValue("SHIPPEDTOSTATE", eEl));
					eway.setIrpSource(getTagValue("IRPSOURCE", eEl));
					eway.setValidUpto(getTagValue("VALIDUPTO", eEl));
					eway.setCancelDate(getTagValue("CANCELDATE", eEl));
					eway.setCancelReason(getTagValue("CANCELREASON", eEl));

					// Transport Details for this Way Bill
					NodeList transNodes = eEl.getElementsByTagName("TRANSPORTDETAILS.LIST");
					if (transNodes.getLength() > 0) {
						Element tEl = (Element) transNodes.item(0);
						eway.setVehicleNumber(getTagValue("VEHICLENUMBER", tEl));
						eway.setTransportMode(getTagValue("TRANSPORTMODE", tEl));
						eway.setDistance(getTagValue("DISTANCE", tEl));
					}
					ewayBills.add(eway);
				}
				v.setEwayBillDetails(ewayBills);

				// Header Totals
				v.setCgstAmount(parseBigDecimal(getTagValue("CGSTAMOUNT", vNode)));
				v.setSgstAmount(parseBigDecimal(getTagValue("SGSTAMOUNT", vNode)));
				v.setIgstAmount(parseBigDecimal(getTagValue("IGSTAMOUNT", vNode)));
				v.setRoundOffAmount(parseBigDecimal(getTagValue("ROUNDOFFAMOUNT", vNode)));
				v.setTaxableAmount(parseBigDecimal(getTagValue("TAXABLEAMOUNT", vNode)));
				v.setInvoiceTotal(parseBigDecimal(getTagValue("INVOICETOTAL", vNode)));

				// --- LEDGER ENTRIES (ALL or specific) ---
				List<VoucherLedgerEntryDTO> ledgers = new ArrayList<>();
				// Legacy exports whose type contains payment, contra, receipt or journal (any
				// case) read LEDGERENTRIES.LIST; every other voucher reads ALLLEDGERENTRIES.LIST.
				String ledgerTag = "ALLLEDGERENTRIES.LIST";
				
				if (isLegacy && isAccountingVoucher(v.getVoucherType())) {
					ledgerTag = "LEDGERENTRIES.LIST";
				}

				// This method has not set totalAmount yet, so the value passed is whatever
				// VoucherDTO holds before setTotalAmount; parseLedgerNodes skips entries whose
				// absolute amount equals it.
				parseLedgerNodes(vNode.getElementsByTagName(ledgerTag), ledgers, v.getTotalAmount(), v);
				
				// Fallback for accounting vouchers if primary tag was empty
				if (ledgerTag.equals("LEDGERENTRIES.LIST") && ledgers.isEmpty()) {
					parseLedgerNodes(vNode.getElementsByTagName("ALLLEDGERENTRIES.LIST"), ledgers, v.getTotalAmount(), v);
				}
				v.setLedgerEntries(ledgers);

				// INVENTORY ENTRIES (BILL / PURCHASE / ITEM LEVEL)
				List<VoucherInventoryDTO> items = new ArrayList<>();
				NodeList invNodes = vNode.getElementsByTagName("ALLINVENTORYENTRIES.LIST");
				for (int j = 0; j < invNodes.getLength(); j++) {
					Element iEl = (Element) invNodes.item(j);
					VoucherInventoryDTO ie = new VoucherInventoryDTO();

					String stockItemName = getTagValue("STOCKITEMNAME", iEl);
					// Inventory entries without a stock item name are skipped entirely and add
					// nothing to the total.
					if (stockItemName != null && !stockItemName.isEmpty()) {
						ie.setStockItemName(stockItemName);
						
						// Accumulate BasicUserDescription from nested BASICUSERDESCRIPTION.LIST
						NodeList descList = iEl.getElementsByTagName("BASICUSERDESCRIPTION.LIST");
						if (descList.getLength() > 0) {
							// Non-blank lines from every BASICUSERDESCRIPTION.LIST are joined with
							// newlines; an entry without the list leaves the description unset.
							StringBuilder fullDesc = new StringBuilder();
							for (int k = 0; k < descList.getLength(); k++) {
								Element dEl = (Element) descList.item(k);
								// Get the actual content which might be in another tag inside the list
								NodeList descNodes = dEl.getElementsByTagName("BASICUSERDESCRIPTION");
								for (int m = 0; m < descNodes.getLength(); m++) {
									String line = descNodes.item(m).getTextContent().trim();
									if (!line.isEmpty()) {
										if (fullDesc.length() > 0) fullDesc.append("\n");
										fullDesc.append(line);
									}
								}
							}
							ie.setBasicUserDescription(fullDesc.toString());
						}
						
						// ACTUALQTY is kept as text and also parsed with parseQuantity, so "12.000
						// kg" gives 12.000; the unit of measure is the last whitespace-separated
						// token, here "kg". A quantity without a space leaves uom unset.
						ie.setActualQty(getTagValue("ACTUALQTY", iEl));
						ie.setActualQtyNum(parseQuantity(ie.getActualQty()));
						ie.setBilledQty(getTagValue("BILLEDQTY", iEl));
						String actualQty = ie.getActualQty();
						if (actualQty != null && actualQty.contains(" ")) {
							String[] parts = actualQty.trim().split("\\s+");
							if (parts.length > 1) {
							ie.setUom(parts[parts.length - 1]);
							}
						}
						String rateStr = getTagValue("RATE", iEl);
						String amountStr = getTagValue("AMOUNT", iEl);
						// && binds tighter than ||, so the voucher is marked forex when either the
						// rate or the amount text contains an '='.
						if (rateStr != null && rateStr.contains("=") || amountStr != null && amountStr.contains("=")) {
							v.setIsForex(true);
						}
						ie.setRate(parseBigDecimal(rateStr));
						// Amounts are stored as absolute values, so "-1500.00" and "1500.00 Cr"
						// both add 1500.00 to the running total.
						ie.setAmount(parseBigDecimal(amountStr).abs());
						ie.setDiscount(parseBigDecimal(getTagValue("DISCOUNT", iEl)));
						totalAmount = totalAmount.add(ie.getAmount());

						ie.setHsnName(getTagValue("GSTHSNNAME", iEl));
						ie.setTypeOfSupply(getTagValue("GSTOVRDNTYPEOFSUPPLY", iEl));
						ie.setGstAssblValue(parseBigDecimal(getTagValue("GSTASSBLVALUE", iEl)));

						// GST ENTRY
						NodeList rateNodes = iEl.getElementsByTagName("RATEDETAILS.LIST");
						for (int k = 0; k < rateNodes.getLength(); k++) {
							Element rEl = (Element) rateNodes.item(k);
							String dutyHead = getTagValue("GSTRATEDUTYHEAD", rEl);
							BigDecimal rateVal = parseBigDecimal(getTagValue("GSTRATE", rEl));
							// Duty heads are matched by substring, checking IGST first, then CGST,
							// then SGST or UTGST; Cess needs a whole, case-insensitive match.
							// getTagValue never returns null, so the null check always passes.
							if (dutyHead != null) {
								if (dutyHead.contains("IGST"))
									ie.setIgstRate(rateVal);
								else if (dutyHead.contains("CGST"))
									ie.setCgstRate(rateVal);
								else if (dutyHead.contains("SGST") || dutyHead.contains("UTGST"))
									ie.setSgstRate(rateVal);
								else if (dutyHead.equalsIgnoreCase("Cess"))
									ie.setCessRate(rateVal);
							}
						}

						// ===== TAX DETAILS =====
						ie.setTaxableValue(parseBigDecimal(getTagValue("GSTASSESSABLEVALUE", iEl)));
						// parseAmount never returns null, so a missing GSTASSESSABLEVALUE arrives
						// as zero and the line amount becomes the taxable value; e.g. no tag and
						// amount 1500.00 give a taxable value of 1500.00.
						if (ie.getTaxableValue() == null || ie.getTaxableValue().compareTo(BigDecimal.ZERO) == 0)
							ie.setTaxableValue(ie.getAmount());

						ie.setHsnCode(getTagValue("GSTHSNNAME", iEl));
						ie.setHsnDescription(getTagValue("GSTHSNDESCRIPTION", iEl));
						ie.setGstTaxability(getTagValue("GSTOVRDNTAXABILITY", iEl));
						// GSTRATE is the first match at any depth, which may be one nested inside
						// a RATEDETAILS.LIST.
						ie.setGstRate(parseBigDecimal(getTagValue("GSTRATE", iEl)));

						ie.setCgstAmount(parseBigDecimal(getTagValue("CGSTAMOUNT", iEl)));
						ie.setSgstAmount(parseBigDecimal(getTagValue("SGSTAMOUNT", iEl)));
						ie.setIgstAmount(parseBigDecimal(getTagValue("IGSTAMOUNT", iEl)));
						ie.setIsDeemedPositive(parseBool(getTagValue("ISDEEMEDPOSITIVE", iEl)));

						// === Batch Allocation Details ===
						List<VoucherBatchAllocationDTO> batchAllocations = new ArrayList<>();
						NodeList batchNodes = iEl.getElementsByTagName("BATCHALLOCATIONS.LIST");

						for (int k = 0; k < batchNodes.getLength(); k++) {
							Element bEl = (Element) batchNodes.item(k);

							VoucherBatchAllocationDTO ba = new VoucherBatchAllocationDTO();

							ba.setGodownName(getTagValue("GODOWNNAME", bEl));
							ba.setBatchName(getTagValue("BATCHNAME", bEl));

							ba.setActualQty(getTagValue("ACTUALQTY", bEl));
							ba.setBilledQty(getTagValue("BILLEDQTY", bEl));

							// Batch rate and amount go through parseDouble, so they keep their
							// sign and a rate of "80.00/Nos" gives 80.0; batch quantities stay as
							// text.
							ba.setRate(parseDouble(getTagValue("BATCHRATE", bEl)));
							ba.setAmount(parseDouble(getTagValue("AMOUNT", bEl)));

							ba.setBatchId(parseLong(getTagValue("BATCHID", bEl)));
							ba.setIndentNo(getTagValue("INDENTNO", bEl));
							ba.setOrderNo(getTagValue("ORDERNO", bEl));
							ba.setTrackingNumber(getTagValue("TRACKINGNUMBER", bEl));

							ba.setBatchDiscount(parseDouble(getTagValue("BATCHDISCOUNT", bEl)));

							batchAllocations.add(ba);
						}

						// Copy godown, batch and missing rate from the first batch
						ie.setBatchAllocations(batchAllocations);
						
						// Only the first batch supplies godown and batch name. Its rate replaces
						// the item rate only when that rate is zero, which is also what
						// parseAmount gives for a missing RATE.
						if (!batchAllocations.isEmpty()) {
							VoucherBatchAllocationDTO firstBatch = batchAllocations.get(0);
							ie.setGodownName(firstBatch.getGodownName());
							ie.setBatchName(firstBatch.getBatchName());
							
							if ((ie.getRate() == null || ie.getRate().compareTo(BigDecimal.ZERO) == 0) && firstBatch.getRate() != null) {
								ie.setRate(BigDecimal.valueOf(firstBatch.getRate().doubleValue()));
							}
						}

						// === Add to Inventory List ===
						items.add(ie);
					}
				}

				// The total is chosen in order: legacy Receipt, Payment or Contra (exact type
				// name, any case) with a non-zero invoice total use that total; else inventory
				// entries give their summed absolute amounts, e.g. 1000.00 and 500.00 give
				// 1500.00; else ledger entries are summed; else the invoice total is used.
				if ((v.getVoucherType().equalsIgnoreCase("Receipt") || v.getVoucherType().equalsIgnoreCase("Payment")
						|| v.getVoucherType().equalsIgnoreCase("Contra")) && isLegacy && v.getInvoiceTotal() != null
						&& v.getInvoiceTotal().compareTo(BigDecimal.ZERO) != 0) {

					System.out.println("Inside if condition");

					v.setTotalAmount(v.getInvoiceTotal());
				} else if (items.size() > 0) {
					System.out.println("Inside Item else if condition=" + items.size());

					v.setTotalAmount(totalAmount);
				} else if (ledgers.size() > 0) {
					System.out.println("Inside Ledger else if condition");

					// An entry counts if its ledger type equals the voucher type or, for legacy
					// Contra, Journal, Payment and Receipt vouchers, if it is not deemed positive.
					// E.g. a legacy Journal with A (deemed positive, 700) and B (not deemed
					// positive, 700) counts B, and counts A only if its ledger type equals
					// "Journal".
					BigDecimal ledgerSum = ledgers.stream().filter(le -> {
						boolean isSpecialVoucher = v.getVoucherType() != null && (v.getVoucherType().equalsIgnoreCase("Contra") ||
							v.getVoucherType().equalsIgnoreCase("Journal") ||
							v.getVoucherType().equalsIgnoreCase("Payment") ||
							v.getVoucherType().equalsIgnoreCase("Receipt"));

						if (isLegacy && isSpecialVoucher && !le.getIsDeemedPositive()) {
							return true; 
						}
						return le.getLedgerType() != null && le.getLedgerType().equalsIgnoreCase(v.getVoucherType());
					}).map(VoucherLedgerEntryDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

					// If the first pass sums to zero, all non-party entries are summed; if that is
					// zero too, the invoice total is used, which is zero when its tag is absent.
					if (ledgerSum.compareTo(BigDecimal.ZERO) == 0) {
						ledgerSum = ledgers.stream().filter(le -> !Boolean.TRUE.equals(le.getIsPartyLedger()))
								.map(VoucherLedgerEntryDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
					}

					if (ledgerSum.compareTo(BigDecimal.ZERO) == 0) {
						v.setTotalAmount(v.getInvoiceTotal());
					} else {
						v.setTotalAmount(ledgerSum);
					}
				} else {
					v.setTotalAmount(v.getInvoiceTotal());
				}

				System.out.println("[DATA] Voucher :- Total Amount: " + v.getTotalAmount() + " Voucher Number: "
						+ v.getVoucherNumber() + " Voucher Type: " + v.getVoucherType() + " Is Party Ledger: "
						+ v.getIsPartyLedger() + " Is Invoice: " + v.getIsInvoice() + " Is Deleted: " + v.getIsDeleted()
						+ " Is Optional: " + v.getIsOptional() + " Is Deleted Retained: " + v.getIsDeletedRetained()
						+ " Persisted View: " + v.getPersistedView() + " Vehicle No: " + v.getVehicleNo()
						+ " Transport Mode: " + v.getTransportMode() + " Transport Distance: "
						+ v.getTransportDistance() + " Eway Bill No: " + v.getEwayBillNo() + " Invoice Total: "
						+ v.getInvoiceTotal());

				// Inventory entries are attached after the total is logged; the list is empty, not
				// null, when none were kept.
				v.setInventoryEntries(items);

				list.add(v);
			}
		}
		return list;
	}

	/**
	 * Appends one VoucherLedgerEntryDTO per node that has a LEDGERNAME and may mark the voucher as
	 * forex. Nodes without a name are ignored, as are nodes whose absolute amount equals the
	 * absolute voucherTotal; e.g. a voucherTotal of 1180.00 drops an entry with amount "-1180.00".
	 * A null voucherTotal disables that check.
	 */
	private static void parseLedgerNodes(NodeList nodes, List<VoucherLedgerEntryDTO> targetList, BigDecimal voucherTotal, VoucherDTO voucher) {
		for (int k = 0; k < nodes.getLength(); k++) {
			Element lEl = (Element) nodes.item(k);
			String ledgerName = getTagValue("LEDGERNAME", lEl);
			if (ledgerName != null && !ledgerName.isEmpty()) {
				// AMOUNT is the first match at any depth, so an entry without its own AMOUNT can
				// take one from a nested bill allocation.
				String amountStr = getTagValue("AMOUNT", lEl);
				if (amountStr != null && amountStr.contains("=") && voucher != null) {
						voucher.setIsForex(true);
				}
				// Stored amounts are absolute; the entry's direction survives only in
				// isDeemedPositive.
				BigDecimal amount = parseBigDecimal(amountStr).abs();
				if (voucherTotal != null && voucherTotal.abs().compareTo(amount) == 0) continue;
				
				VoucherLedgerEntryDTO le = new VoucherLedgerEntryDTO();
				le.setLedgerName(ledgerName);
				le.setAmount(amount);
				le.setIsPartyLedger(parseBool(getTagValue("ISPARTYLEDGER", lEl)));
				le.setIsDeemedPositive(parseBool(getTagValue("ISDEEMEDPOSITIVE", lEl)));
				le.setMethodType(getTagValue("METHODTYPE", lEl));
				le.setGstClass(getTagValue("GSTCLASS", lEl));
				le.setGstNature(getTagValue("GSTOVRDNNATURE", lEl));
				le.setCgstRate(parseBigDecimal(getTagValue("CGSTRATE", lEl)));
				le.setCgstAmount(parseBigDecimal(getTagValue("CGSTAMOUNT", lEl)));
				le.setSgstRate(parseBigDecimal(getTagValue("SGSTRATE", lEl)));
				le.setSgstAmount(parseBigDecimal(getTagValue("SGSTAMOUNT", lEl)));
				le.setIgstRate(parseBigDecimal(getTagValue("IGSTRATE", lEl)));
				le.setIgstAmount(parseBigDecimal(getTagValue("IGSTAMOUNT", lEl)));

				// Accumulate UserDescription from multiple tags like <UDF:...> possibly multiple times
				NodeList descList = lEl.getElementsByTagName("USERDESCRIPTION.LIST");
				// The plain name is tried before the UDF-prefixed one, and the inner lookup
				// repeats that order for each list; non-blank lines from all lists are joined with
				// newlines.
				if (descList == null || descList.getLength() == 0) {
					descList = lEl.getElementsByTagName("UDF:USERDESCRIPTION.LIST");
				}
				if (descList != null && descList.getLength() > 0) {
					StringBuilder fullDesc = new StringBuilder();
					for (int m = 0; m < descList.getLength(); m++) {
						Element dEl = (Element) descList.item(m);
						NodeList descNodes = dEl.getElementsByTagName("USERDESCRIPTION");
						if (descNodes.getLength() == 0) descNodes = dEl.getElementsByTagName("UDF:USERDESCRIPTION");
						for (int n = 0; n < descNodes.getLength(); n++) {
							String line = descNodes.item(n).getTextContent().trim();
							if (!line.isEmpty()) {
								if (fullDesc.length() > 0) fullDesc.append("\n");
								fullDesc.append(line);
							}
						}
					}
					le.setUserDescription(fullDesc.toString());
				}

				// Parse Cost Center Allocations
				NodeList ccNodes = lEl.getElementsByTagName("CostCenterAllocations");
				if (ccNodes == null || ccNodes.getLength() == 0) {
					ccNodes = lEl.getElementsByTagName("COSTCENTREALLOCATIONS.LIST");
				}
				if (ccNodes == null || ccNodes.getLength() == 0) {
					ccNodes = lEl.getElementsByTagName("CostCentreAllocations");
				}
				if (ccNodes != null && ccNodes.getLength() > 0) {
					Element ccEl = (Element) ccNodes.item(0);
					String ccName = getTagValue("COSTCENTERNAME", ccEl);
					if (ccName == null || ccName.isEmpty()) ccName = getTagValue("NAME", ccEl);
					le.setCostCenterName(ccName);
					
					String catName = getTagValue("COSTCATEGORYNAME", ccEl);
					if (catName == null || catName.isEmpty()) catName = getTagValue("CATEGORY", ccEl);
					le.setCostCategoryName(catName);
				}

				// classify receives the entry with every field above already set and before any
				// bill allocation is added.
				LedgerClassifier.classify(le);

				// Parse Bill Allocations
				NodeList billNodes = lEl.getElementsByTagName("BillAllocations");
				if (billNodes == null || billNodes.getLength() == 0) {
					billNodes = lEl.getElementsByTagName("BILLALLOCATIONS.LIST");
				}
				// Every bill allocation found is added, each with an absolute amount;
				// BillAllocations is tried before BILLALLOCATIONS.LIST.
				if (billNodes != null) {
					for (int m = 0; m < billNodes.getLength(); m++) {
						Element billEl = (Element) billNodes.item(m);
						VoucherBillAllocationDTO bill = new VoucherBillAllocationDTO();
						bill.setName(getTagValue("NAME", billEl));
						bill.setBillType(getTagValue("BILLTYPE", billEl));
						bill.setAmount(parseBigDecimal(getTagValue("AMOUNT", billEl)).abs());
						bill.setBillDate(getTagValue("BILLDATE", billEl));
						le.getBillAllocations().add(bill);
					}
				}
				
				targetList.add(le);
			}
		}
	}

	// Helpers
	private static Long parseLong(String value) {
		// Trims before parsing, so " 42 " gives 42, while blank or non-numeric text gives null.
		try {
			return value != null && !value.isBlank() ? Long.parseLong(value.trim()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same as parseAmount, including the Cr negation and the zero result for missing or bad input.
	 */
	private static BigDecimal parseBigDecimal(String value) {
		return parseAmount(value);
	}

	/**
	 * Substring match on the lowercased type, so names such as "Bank Payment" or "Journal
	 * Adjustment" count; null counts as not accounting.
	 */
	private static boolean isAccountingVoucher(String voucherType) {
		if (voucherType == null) return false;
		String type = voucherType.toLowerCase();
		return type.contains("payment") || type.contains("contra") || type.contains("receipt")
				|| type.contains("journal");
	}
}
