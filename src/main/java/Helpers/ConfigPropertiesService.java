/*
 * Loads a properties file once in the constructor and serves named settings from it. Each getter
 * returns null when its key is absent. The company overloads look up the key with the company name
 * appended, and fall back to the plain key when that is missing.
 */
package Helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigPropertiesService
{
    private final Properties properties = new Properties();

    /**
     * A missing or unreadable file throws IOException, and try-with-resources closes the stream
     * either way.
     */
    public ConfigPropertiesService(String fileName) throws IOException
    {
        try (InputStream inputStream = new FileInputStream(fileName))
        {
            properties.load(inputStream);
        }
    }

    public String getCompanyNamePath()
    {
        return properties.getProperty("company.name.path");
    }

    public String getServerUrl()
    {
        return properties.getProperty("server.url");
    }

    public String getServerLogin()
    {
        return properties.getProperty("server.login");
    }

    public String getServerPassword()
    {
        return properties.getProperty("server.password");
    }

    public String getServerUrl(String company)
    {
        // Example: with server.url=localhost and no server.url.acme, getServerUrl("acme") gives
        // localhost.
        return properties.getProperty("server.url." + company, getServerUrl());
    }

    public String getServerLogin(String company)
    {
        return properties.getProperty("server.login." + company, getServerLogin());
    }

    public String getServerPassword(String company)
    {
        return properties.getProperty("server.password." + company, getServerPassword());
    }

    public String getFirmwareUpdateUrl()
    {
        return properties.getProperty("firmware.update.url");
    }

    public String getBootLoaderUpdatePath()
    {
        return properties.getProperty("bootloader.update.path");
    }
}
