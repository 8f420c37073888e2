/*
 * Sends form-encoded POST requests and returns the JSON reply. performPostCall resolves the target
 * through serverUrl, writes the parameters built by getPostDataString as a UTF-8 body, and parses
 * the whole response as one JSONObject. Every failure becomes a null return, so callers only check
 * for null before reading a status field.
 */
package ru.seltelin.seltelin.classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST-запрос к API магазина: поля формы (UTF-8), ответ разбирается как JSONObject.
 * Адрес сервера задаётся системным свойством "shop.server" (например http://127.0.0.1:8080):
 * тогда схема, хост и порт переданного URL заменяются им, путь остаётся прежним.
 */
public class POSTCall {

    /**
     * Возвращает ответ сервера или null при любой ошибке (сеть, код не 200, неверный JSON).
     */
    public JSONObject performPostCall(String url, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) serverUrl(url).openConnection();
            // Connecting and reading each wait up to 15 seconds before an IOException ends the
            // call.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream os = conn.getOutputStream();
            os.write(getPostDataString(params).getBytes("UTF-8"));
            os.close();

            // Any status other than 200 yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            StringBuilder response = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) response.append(line);
            br.close();
            return new JSONObject(response.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both the success and the failure paths, so the connection is released
            // whenever it was opened.
            if (conn != null) conn.disconnect();
        }
    }

    // Подстановка адреса сервера из настройки "shop.server"
    private URL serverUrl(String url) throws IOException {
        URL given = new URL(url);
        String server = System.getProperty("shop.server");
        if (server == null || server.isEmpty()) return given;
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        // getFile keeps both the path and the query of the given URL. An empty path becomes "/",
        // so the server part is always followed by a path.
        String file = given.getFile();
        return new URL(server + (file.isEmpty() ? "/" : file));
    }

    private String getPostDataString(HashMap<String, String> params) throws IOException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Pairs are joined with "&" in the HashMap's iteration order, which is not fixed.
            if (result.length() > 0) result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // Keys and values are URL-encoded, so spaces become "+". A null value is sent as the
            // text "null".
            result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return result.toString();
    }
}
