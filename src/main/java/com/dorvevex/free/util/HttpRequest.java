/*
 * Sends a form-encoded POST and returns the whole response body as a string. Any exception turns
 * into the literal "error", including an HTTP error status, which makes reading the input stream
 * throw.
 */
package com.dorvevex.free.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class HttpRequest {

    public String post(String url, HashMap<String, String> params, HashMap<String, String> headers, Integer timeout) {
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined as key=value with &, both parts URL-encoded, so {a: "x y"} becomes
            // a=x+y; HashMap order is not fixed, and a null map throws here and ends in "error".
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A null timeout means 15000 ms, used for both the connect and the read limit.
            connection.setConnectTimeout(timeout != null ? timeout : 15000);
            connection.setReadTimeout(timeout != null ? timeout : 15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Extra headers are set after Content-Type, so a header with that name replaces the
            // form type.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            // The \A delimiter makes the Scanner return the whole stream as one token; an empty
            // body yields no token, hence the empty string.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            // Every failure, from a malformed URL to a timeout, ends in this one string, so
            // callers can only tell that something failed.
            return "error";
        }
    }
}
