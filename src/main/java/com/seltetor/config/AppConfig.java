package com.seltetor.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Where the hotel content server is and which of its clients (properties) the app asks for: the
 * base URL, the client name and the web view user agent come from /assets/config.properties; the
 * client name changes when a multi-property user picks a property.
 */
public class AppConfig {

    /**
     * Built eagerly when the class loads, so config.properties is read once per process.
     */
    private static AppConfig ourInstance = new AppConfig();

    public static AppConfig getInstance() {
        return ourInstance;
    }

    private String baseUrl;
    private String clientName;
    private String webViewUserAgent;

    private AppConfig() {
        // Read here rather than through Utils.getProperties, which is the same file on the same
        // classpath path, so this class stays free of the activity code Utils depends on.
        Properties properties = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream("/assets/config.properties")) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        baseUrl = properties.getProperty("ApiBaseUrl");
        clientName = properties.getProperty("ClientName");
        webViewUserAgent = properties.getProperty("WebViewUserAgent");
    }

    /** The server's base URL, ending in "/". */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Not stored anywhere; a new process starts again from ClientName in the file.
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getWebViewUserAgent() {
        return webViewUserAgent;
    }
}
