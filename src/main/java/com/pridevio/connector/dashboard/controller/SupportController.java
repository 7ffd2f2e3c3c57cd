/*
 * Fills four read-only labels with company contact details on a background thread. The data comes
 * from CompanyConfigCache while that cache is valid, otherwise from the company-config API, and an
 * API response is cached only when it is a JSON array. Either source is converted into a list of
 * code/value entries and looked up by code, and the labels are set on the FX thread.
 */
package com.pridevio.connector.dashboard.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridevio.connector.cache.CompanyConfigCache;
import com.pridevio.connector.dashboard.dto.CompanyConfigDTO;
import com.pridevio.connector.network.ApiEndpoints;
import com.pridevio.connector.network.ApiExecutor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class SupportController {

    @FXML private Label companyLabel;
    @FXML private Label emailLabel;
    @FXML private Label phoneLabel;
    @FXML private Label addressLabel;

    @FXML
    public void initialize() {

        fetchCompanyDetails();
    }

    // ============================================================
    // FETCH COMPANY DETAILS FROM CACHE OR API
    // ============================================================
    private void fetchCompanyDetails() {

        new Thread(() -> {
            try {
                JsonNode response;

                // CACHE CHECK
                if (CompanyConfigCache.isCacheValid()) {

                    System.out.println("\u2705 USING CACHED COMPANY CONFIG");

                    // A cached response skips the array check and is not written back, since it
                    // was stored by the API branch below.
                    response = CompanyConfigCache.readCache();

                } else {

                    String url = ApiEndpoints.COMPANY_CONFIG;

                    System.out.println("\ud83c\udf10 FETCHING FROM: " + url);
                    response = ApiExecutor.get(url);

                    System.out.println("\ud83d\udce6 RAW RESPONSE: " + (response != null ? response.toString() : "NULL"));

                    // On a null or non-array response the thread ends here: nothing is cached and
                    // the labels keep whatever the FXML gave them.
                    if (response == null || !response.isArray()) {
                        System.out.println("\u274c INVALID API RESPONSE");
                        return;
                    }

                    // STORE CACHE
                    CompanyConfigCache.writeCache(response);
                }

                // Parse (COMMON FOR BOTH CACHE + API)
                ObjectMapper mapper = new ObjectMapper();
                List<CompanyConfigDTO> list =
                        mapper.convertValue(response, new TypeReference<List<CompanyConfigDTO>>() {});

                // If a code appears more than once, the later entry wins: entries ("email", "a")
                // then ("email", "b") give "b". Collectors.toMap throws on a null value, which the
                // catch below only logs, leaving the labels unchanged.
                Map<String, String> data = list.stream()
                        .collect(Collectors.toMap(
                                CompanyConfigDTO::getCode,
                                CompanyConfigDTO::getValue,
                                (a, b) -> b
                        ));

                // UI UPDATE
                Platform.runLater(() -> {
                    // Missing codes show an em dash, except the address, which falls back to an
                    // empty string.
                    companyLabel.setText(data.getOrDefault("companyName", "\u2014"));
                    emailLabel.setText(data.getOrDefault("email", "\u2014"));
                    phoneLabel.setText(data.getOrDefault("phone", "\u2014"));
                    addressLabel.setText(data.getOrDefault("address", ""));
                });

            } catch (Exception e) {
                System.out.println("\u274c ERROR LOADING COMPANY CONFIG");
                e.printStackTrace();
            }
        }).start();
    }
}
