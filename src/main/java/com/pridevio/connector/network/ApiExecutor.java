/*
 * Wraps ApiClient calls so that each one returns parsed JSON or throws a RuntimeException. Map
 * bodies are serialised with one shared Jackson ObjectMapper, then each response goes through
 * handleResponse. For 2xx statuses it returns a JsonNode or null; for other statuses it throws
 * with a message taken from the body or a per-status fallback. Runtime exceptions pass through
 * unchanged, and checked ones are wrapped as API_FAILED with the cause kept.
 */
package com.pridevio.connector.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Map;

public class ApiExecutor {

    /**
     * One mapper is shared by all calls; ObjectMapper is thread-safe for reads and writes once
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static JsonNode post(String url, Map<String, Object> body) {
        try {
            String jsonBody = mapper.writeValueAsString(body);
            HttpResponse<String> response = ApiClient.post(url, jsonBody);
            return handleResponse(response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("API_FAILED", e);
        }
    }

    public static JsonNode postWithoutAuth(String url, Map<String, ?> body) {
        try {
            String jsonBody = mapper.writeValueAsString(body);
            HttpResponse<String> response = ApiClient.postWithoutAuth(url, jsonBody);
            return handleResponse(response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("API_FAILED", e);
        }
    }

    /**
     * Sends an already serialised body and discards any parsed result; only failures surface, as
     * exceptions.
     */
    public static void postRaw(String url, String body,  Map<String, String> headers) {
        try {
            System.out.println("[API] POST RAW URL: " + url);
            HttpResponse<String> response = ApiClient.post(url, body,  headers);
            handleResponse(response);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("API_FAILED", e);
        }
    }

    public static void postRaw(String url, String body) {
        postRaw(url, body, null);
    }

    public static JsonNode get(String url) 
    	 {
        try {
            HttpResponse<String> response = ApiClient.get(url);
            return handleResponse(response);
        } catch (RuntimeException e) {
            throw e; 
        } catch (Exception e) {
            System.out.println("❌ Exception in ApiExecutor.get()");
            e.printStackTrace();
            throw new RuntimeException("API_FAILED", e);
        }
    }
    
    
    public static JsonNode delete(String url ) 
   	 {
       try {
           HttpResponse<String> response = ApiClient.delete(url);
           return handleResponse(response);
       } catch (RuntimeException e) {
           throw e; 
       } catch (Exception e) {
           System.out.println("❌ Exception in ApiExecutor.delete()");
           e.printStackTrace();
           throw new RuntimeException("API_FAILED", e);
       }
   }


    /**
     * Unified response handler for API calls.
     * On success, parses JSON or returns null if the body is empty/non-JSON;
     * otherwise throws with a message taken from the body or a fallback.
     */
    private static JsonNode handleResponse(HttpResponse<String> response) {
        int status = response.statusCode();
        String body = response.body() != null ? response.body().trim() : "";

        // The success range is 200 to 299; for example, a 204 with an empty body only logs and
        // returns null.
        if (status >= 200 && status < 300) {
            try {
                String prefix = body.length() > 10 ? body.substring(0, 10) : body;
                System.out.println("[API] Success Status: " + status + " | Body Prefix: [" + prefix + "] | Length: " + body.length());
                // A body counts as JSON only if it starts with { or [ or is an integer such as
                // -12. A bare string or true yields null, so callers must allow for null on
                // success.
                if (body.startsWith("{") || body.startsWith("[") || body.matches("-?\\d+")) {
                    System.out.println("[API] Success response parsed as JSON.");
                    return mapper.readTree(body);
                }

                System.out.println("[API] Success response processed (Not JSON). Body length: " + body.length());
                return null;
            } catch (Exception e) {
                System.err.println("[API] JSON Parsing Error: " + e.getMessage() + " | Body: " + body);
                // A 2xx body that starts like JSON but fails to parse still ends in an exception
                // here.
                throw new RuntimeException("Invalid JSON response");
            }
        }

        System.err.println("[API] Failure Status: " + status + ", Body: " + body);
        // For example, a 409 with body {"message":"Company exists"} throws "Company exists", while
        // a 409 with an empty body throws "Already exists".
        if (status == 409) throw new RuntimeException(extractMessage(body, "Already exists"));
        if (status == 400) throw new RuntimeException(extractMessage(body, "Bad request"));
        if (status == 401) {
            String msg = extractMessage(body, "Invalid credentials");
            throw new RuntimeException("Invalid credentials".equals(msg) ? msg : extractMessage(body, "Invalid credentials"));
        }
        if (status == 403) throw new RuntimeException(extractMessage(body, "Access denied. Please verify your email."));
        if (status == 404) throw new RuntimeException(extractMessage(body, "First Time User ,Record Does Not Exist."));
        if (status == 500) throw new RuntimeException(extractMessage(body, "Internal Server Error"));

        // Any status not listed above, such as 502, ignores the body and reports only the code.
        throw new RuntimeException("Server error: " + status);
    }

    private static String extractMessage(String body, String fallback) {
        try {
            // Only bodies starting with { or [ are parsed; a JSON array has no message field, so
            // it falls through to the raw body.
            if (body.startsWith("{") || body.startsWith("[")) {
                JsonNode node = mapper.readTree(body);
                if (node.has("message")) {
                    return node.get("message").asText();
                }
            }
            // Non-JSON text, or JSON without a message field, is returned verbatim as the error
            // message.
            return body.isBlank() ? fallback : body;
        } catch (Exception e) {
            // A body that starts like JSON but is malformed, such as {oops, gets the fallback
            // rather than its raw text.
            return fallback;
        }
    }
}
