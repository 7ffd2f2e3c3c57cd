package com.pridevio.connector;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevio.connector.context.AppSession;
import com.pridevio.connector.service.ApiService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ApiServiceTest {
    private static final String GUID = "7a2b3c4d-5e6f-4a1b-8c9d-0e1f2a3b4c5d";

    @BeforeEach
    void login() {
        StandInFixture.login();
    }

    private static boolean listed() {
        for (JsonNode c : ApiService.getAddedCompanies()) if (c.path("guid").asText().equals(GUID)) return true;
        return false;
    }

    @Test
    void addedCompanyIsListedUntilDeleted() {
        ApiService.addCompany("{\"guid\":\"" + GUID + "\",\"name\":\"Moonlight Exports\",\"booksFrom\":\"2024-04-01\"}");
        assertTrue(listed());
        ApiService.deleteCompany(GUID);
        assertFalse(listed());
    }

    @Test
    void otpAcceptsOnlyTheCodeSent() throws Exception {
        String email = "otp-check@sunrisetraders.example";
        ApiService.sendOtp(email, true);
        String code = StandInFixture.backend().lastOtpSentTo(email);
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertThrows(RuntimeException.class, () -> ApiService.verifyOtp(email, wrong, true));
        ApiService.verifyOtp(email, code, true);
    }

    @Test
    void callWithoutSessionIsRefused() {
        AppSession.clear();
        try {
            RuntimeException e = assertThrows(RuntimeException.class, ApiService::getAddedCompanies);
            assertTrue(e.getMessage().contains("Unauthorized"), e.getMessage());
        } finally {
            StandInFixture.login();
        }
    }
}
