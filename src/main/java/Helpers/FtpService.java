/*
 * Reads firmware and boot loader update data from an FTP server whose address, login and password
 * come from the configuration for the current company name path. The constructor opens one FtpUtil
 * connection that all later calls share, and close releases it. Each read first changes the
 * server's working directory to a folder built from a configured path template, then reads a file
 * relative to it, so the directory step must succeed before the read happens.
 */
package Helpers;

import java.io.IOException;

public class FtpService
{
    private final FtpUtil ftpUtil;
    private final ConfigPropertiesService configPropertiesService;

    public FtpService(ConfigPropertiesService configPropertiesService)
    {
        this.configPropertiesService = configPropertiesService;

        // The connection is opened here, once, and reused by every method until close is called.
        ftpUtil = new FtpUtil (this.configPropertiesService.getServerUrl(configPropertiesService.getCompanyNamePath()),
                               this.configPropertiesService.getServerLogin(configPropertiesService.getCompanyNamePath()),
                               this.configPropertiesService.getServerPassword(configPropertiesService.getCompanyNamePath()));
    }

    public double getFirmwareLastVersion () throws IOException
    {
        String versionString = "0.0";
        if (ftpUtil != null && ftpUtil.moveTo (getUpdateFirmwarePath ()))
        {
            versionString = ftpUtil.readTextFile ("version");
        }
        // A missing or unreadable directory leaves "0.0", and an empty reply maps to 0.0, but text
        // that is not a number makes parseDouble throw NumberFormatException.
        return versionString.isBlank() ? 0.0 : Double.parseDouble(versionString);
    }

    public double getBootLoaderLastVersion () throws IOException
    {
        String versionString = "0.0";
        if (ftpUtil != null && ftpUtil.moveTo (getUpdateBootLoaderPath()))
        {
            versionString = ftpUtil.readTextFile ("version");
        }
        return versionString.isBlank() ? 0.0 : Double.parseDouble(versionString);
    }

    public byte[] getLastFirmwareUpdate() {
        byte[] bytes = null;
        if (ftpUtil != null && ftpUtil.moveTo (getUpdateFirmwarePath ()))
        {
            try
            {
                // The fixed firmware file name is read in binary mode; on a read error, or when
                // the directory change fails, this method returns null instead of throwing.
                bytes = ftpUtil.readFile ("Spark_Sweeper_CT");
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                System.out.println("Cannot read last firmware update: " + e.getMessage());
            }
        }
        return bytes;
    }

    /**
     * Errors while disconnecting are only printed, so close never throws.
     */
    public void close ()
    {
        if (ftpUtil != null)
        {
            try
            {
                ftpUtil.close();
            }
            catch (IOException e)
            {
                e.printStackTrace ();
            }
        }
    }

    public String getUpdateFirmwarePath ()
    {
        // The configured value is a format template that receives the company name path, so
        // "/%s/fw/" with "X" gives "/X/fw/".
        return String.format (configPropertiesService.getFirmwareUpdateUrl(), configPropertiesService.getCompanyNamePath());
    }

    public String getUpdateBootLoaderPath ()
    {
        return String.format (configPropertiesService.getBootLoaderUpdatePath(), configPropertiesService.getCompanyNamePath());
    }
}
