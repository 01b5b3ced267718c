/*
 * Command-line demo that reads a settings file, prints the latest firmware and bootloader versions
 * and the firmware image size through FtpService, then asks FtpUtil whether the given update
 * folder holds a newer version.
 */
import Helpers.ConfigPropertiesService;
import Helpers.FtpService;
import Helpers.FtpUtil;
import Helpers.UpdateFileDescription;

// Usage: Example <settings file> <update folder> <current application version>
public class Example
{
    public static void main(String[] args) throws Exception
    {
        ConfigPropertiesService configPropertiesService = new ConfigPropertiesService(args[0]);

        FtpService ftpService = new FtpService(configPropertiesService);
        System.out.println("Latest firmware version: " + ftpService.getFirmwareLastVersion());
        System.out.println("Latest bootloader version: " + ftpService.getBootLoaderLastVersion());
        byte[] firmware = ftpService.getLastFirmwareUpdate();
        // A null image, which the helpers return when login fails or the server can't be reached,
        // is printed as none.
        System.out.println("Firmware image: " + (firmware == null ? "none" : firmware.length + " bytes"));
        ftpService.close();

        FtpUtil ftpUtil = new FtpUtil(configPropertiesService);
        // args[2] must be an integer, or parseInt throws before any check is made.
        UpdateFileDescription update = ftpUtil.checkUpdateVersion(args[1], Integer.parseInt(args[2]));
        System.out.println(update.isNewUpdate() ? "Update available: version " + update.getVersion() : "No update available");
        ftpUtil.close();
    }
}
