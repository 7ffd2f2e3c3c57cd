package com.pridevio.connector.util;

import com.pridevio.connector.model.Company;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Tally's collection answers: licence info, open companies, GUID lists.
 */
public class TallyXmlParser {

    public static Map<String, String> parseLicenseInfo(String xml) {
        Map<String, String> info = new HashMap<>();
        try {
            Element root = parse(xml).getDocumentElement();
            put(info, "serialNumber", first(root, "SERIAL"));
            put(info, "expiryDate", first(root, "EXPIRYDATE"));
            put(info, "adminEmail", first(root, "LICEMAIL"));
        } catch (Exception e) {
            System.err.println("[PARSER] Failed to parse licence info: " + e.getMessage());
        }
        return info;
    }

    public static List<Company> parseCompanies(String xml) {
        List<Company> companies = new ArrayList<>();
        try {
            NodeList nodes = parse(xml).getElementsByTagName("COMPANY");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element el = (Element) nodes.item(i);
                String guid = child(el, "GUID");
                if (guid.isEmpty()) continue;
                Company c = new Company();
                String name = child(el, "NAME");
                c.setName(name.isEmpty() ? el.getAttribute("NAME") : name);
                c.setGuid(guid);
                c.setBooksFrom(child(el, "BOOKSFROM"));
                c.setBooksTo(child(el, "BOOKSTO"));
                c.setFinancialYearFrom(child(el, "FINANCIALYEARFROM"));
                c.setFinancialYearTo(child(el, "FINANCIALYEARTO"));
                c.setGstin(child(el, "GSTIN"));
                c.setPan(child(el, "PAN"));
                c.setPhone(child(el, "PHONE"));
                c.setLastVoucherDate(child(el, "LASTVOUCHERDATE"));
                c.setIsSeparateActualBilledQty(yes(child(el, "ISSEPACTUALBILLEDQTY")));
                c.setIsDiscountApplicable(yes(child(el, "ISDISCOUNTON")));
                c.setIsCostCenterOn(yes(child(el, "ISCOSTCENTRESON")));
                c.setIsInventoryOn(yes(child(el, "ISINVENTORYON")));
                c.setIsAccountingOn(yes(child(el, "ISACCOUNTINGON")));
                c.setIsPayrollOn(yes(child(el, "ISPAYROLLON")));
                c.setCinNumber(child(el, "CINNUMBER"));
                c.setIsBillWiseOn(yes(child(el, "ISBILLWISEON")));
                c.setIsBatchesOn(yes(child(el, "ISBATCHESON")));
                c.setFormalName(child(el, "FORMALNAME"));
                c.setBaseCurrency(child(el, "BASECURRENCY"));
                c.setAddress(child(el, "ADDRESS"));
                c.setEmail(child(el, "EMAIL"));
                c.setState(child(el, "STATENAME"));
                c.setTallyProductVersion(child(el, "PRODUCTVERSION"));
                c.setTallyProductName(child(el, "PRODUCTNAME"));
                c.setMobile(child(el, "MOBILE"));
                companies.add(c);
            }
        } catch (Exception e) {
            System.err.println("[PARSER] Failed to parse companies: " + e.getMessage());
        }
        return companies;
    }

    public static List<String> parseGuids(String xml) {
        List<String> guids = new ArrayList<>();
        try {
            NodeList nodes = parse(xml).getElementsByTagName("GUID");
            for (int i = 0; i < nodes.getLength(); i++) {
                String guid = nodes.item(i).getTextContent().trim();
                if (!guid.isEmpty()) guids.add(guid);
            }
        } catch (Exception e) {
            System.err.println("[PARSER] Failed to parse GUIDs: " + e.getMessage());
            return null;
        }
        return guids;
    }

    /** Drops the control characters, raw or as character references, that Tally's exports carry and XML forbids. */
    public static String stripInvalidChars(String xml) {
        return xml.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "")
                .replaceAll("&#([0-8]|1[124-9]|2\\d|3[01]);", "");
    }

    private static Document parse(String xml) throws Exception {
        String clean = stripInvalidChars(xml);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(clean)));
    }

    private static String first(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static String child(Element el, String tag) {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (value != null && !value.isBlank()) map.put(key, value);
    }

    private static Boolean yes(String value) {
        return value.isEmpty() ? null : "Yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
