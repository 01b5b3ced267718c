/*
 * Starts an embedded FTP server over a temporary directory seeded with firmware, bootloader and
 * update files, then drives FtpService and FtpUtil against it. The server and the directory are
 * shared by all tests, so files one test writes stay for the rest. The test that suspends the
 * server resumes it in finally.
 */
package Helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the helpers against a real FTP server (ftpserver-core) on port 21 of this machine.
class FtpHelpersTest
{
    /**
     * Arbitrary bytes served as the firmware image and compared byte-for-byte with what the
     * helpers read back.
     */
    static final byte[] IMAGE = {0, 1, 2, (byte) 0xFF, 13, 10, 0x7F};

    /**
     * Static, so one directory is created before startServer and shared by every test in the
     * class.
     */
    @TempDir
    static Path root;
    static FtpServer server;

    @BeforeAll
    static void startServer() throws Exception
    {
        Files.createDirectories(root.resolve("acme/firmware"));
        Files.createDirectories(root.resolve("acme/bootloader"));
        Files.createDirectories(root.resolve("updates/empty"));
        Files.writeString(root.resolve("acme/firmware/version"), "1.5\n");
        Files.write(root.resolve("acme/firmware/Spark_Sweeper_CT"), IMAGE);
        Files.writeString(root.resolve("acme/bootloader/version"), "2.25\n");
        // Only the first line carries the version, and the second line checks that trailing text
        // is ignored.
        Files.writeString(root.resolve("updates/version"), "7\nnew firmware\n");
        // An empty version file, which checkUpdateVersion reports as version 0 with no update.
        Files.writeString(root.resolve("updates/empty/version"), "");

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("backend");
        user.setPassword("secret");
        // The temp directory is the FTP root, so paths such as /acme/firmware resolve inside it.
        user.setHomeDirectory(root.toString());
        // Write permission lets writeThenAppendThenRead create /log.txt and append to it.
        user.setAuthorities(List.of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
    }

    /**
     * Writes a fresh config.properties on each call, with extra appended after the shared keys so
     * each test picks its own password keys. The %s in the two path templates must resolve to
     * acme, because the seeded files exist only there.
     */
    static ConfigPropertiesService settings(String extra) throws IOException
    {
        Path file = root.resolve("config.properties");
        Files.writeString(file, "company.name.path=acme\nserver.url=localhost\nserver.login=backend\n"
                + "firmware.update.url=/%s/firmware/\nbootloader.update.path=/%s/bootloader/\n" + extra);
        return new ConfigPropertiesService(file.toString());
    }

    static FtpUtil util()
    {
        return new FtpUtil("localhost", "backend", "secret");
    }

    @Test
    void serviceReadsLatestVersionsAndFirmware() throws IOException
    {
        FtpService service = new FtpService(settings("server.password=secret\n"));
        // 1.5 and 2.25 come from the first lines of the seeded version files.
        assertEquals(1.5, service.getFirmwareLastVersion());
        assertEquals(2.25, service.getBootLoaderLastVersion());
        assertArrayEquals(IMAGE, service.getLastFirmwareUpdate());
        service.close();
    }

    @Test
    void companyOwnPasswordWinsOverDefault() throws IOException
    {
        // The acme-specific password must win over the default; if it didn't, login with wrong
        // would fail and the version would read 0.0.
        FtpService service = new FtpService(settings("server.password=wrong\nserver.password.acme=secret\n"));
        assertEquals(1.5, service.getFirmwareLastVersion());
        service.close();
    }

    @Test
    void checkUpdateVersion() throws IOException
    {
        FtpUtil ftpUtil = new FtpUtil(settings("server.password=secret\n"));
        UpdateFileDescription newer = ftpUtil.checkUpdateVersion("/updates/", 5);
        assertEquals(7, newer.getVersion());
        assertTrue(newer.isNewUpdate());
        // Equal versions are not new, because only a version above the current one sets the flag.
        assertFalse(ftpUtil.checkUpdateVersion("/updates/", 7).isNewUpdate());
        UpdateFileDescription empty = ftpUtil.checkUpdateVersion("/updates/empty/", 5);
        assertEquals(0, empty.getVersion());
        assertFalse(empty.isNewUpdate());
        ftpUtil.close();
    }

    @Test
    void writeThenAppendThenRead() throws IOException
    {
        FtpUtil ftpUtil = util();
        ftpUtil.writeString("hello\n", "/log.txt");
        assertEquals("hello\n", ftpUtil.readTextFile("/log.txt"));
        ftpUtil.updateTextFile("lost\n", "/acme");
        ftpUtil.updateTextFile("world\n", "/log.txt");
        assertEquals("hello\nworld\n", ftpUtil.readTextFile("/log.txt"));
        ftpUtil.close();
    }

    @Test
    void readBinaryFileAndStream() throws IOException
    {
        FtpUtil ftpUtil = util();
        assertArrayEquals(IMAGE, ftpUtil.readFile("/acme/firmware/Spark_Sweeper_CT"));
        try (InputStream inputStream = ftpUtil.getInputStream("/acme/firmware/Spark_Sweeper_CT"))
        {
            assertArrayEquals(IMAGE, inputStream.readAllBytes());
        }
        ftpUtil.close();
    }

    @Test
    void listAndSizeFiles() throws IOException
    {
        FtpUtil ftpUtil = util();
        FTPFile[] files = ftpUtil.getListFile("/acme/firmware");
        assertEquals(List.of("Spark_Sweeper_CT", "version"), Arrays.stream(files).map(FTPFile::getName).sorted().toList());
        assertEquals(IMAGE.length, ftpUtil.getFileSize("/acme/firmware/Spark_Sweeper_CT"));
        // A missing file yields size 0 rather than an exception.
        assertEquals(0, ftpUtil.getFileSize("/acme/firmware/missing"));
        ftpUtil.close();
    }

    @Test
    void moveToThenReadByRelativeName() throws IOException
    {
        FtpUtil ftpUtil = util();
        // moveTo changes the connection's working directory, so the relative name version then
        // resolves to /acme/bootloader/version.
        assertTrue(ftpUtil.moveTo("/acme/bootloader"));
        assertEquals("2.25\n", ftpUtil.readTextFile("version"));
        ftpUtil.close();
    }

    @Test
    void wrongPasswordOrNoServerReadsNothing() throws IOException
    {
        // Failures are swallowed: a rejected login reads an empty string and FtpService gives null
        // and 0.0. The same holds while the server is suspended.
        FtpUtil ftpUtil = new FtpUtil("localhost", "backend", "wrong");
        assertEquals("", ftpUtil.readTextFile("/acme/firmware/version"));
        ftpUtil.close();
        assertNull(new FtpService(settings("server.password=wrong\n")).getLastFirmwareUpdate());
        assertEquals(0.0, new FtpService(settings("server.password=wrong\n")).getFirmwareLastVersion());
        // Suspending stops the server from serving requests. Resuming in finally keeps later tests
        // working even if an assertion fails.
        server.suspend();
        try
        {
            assertEquals("", util().readTextFile("/acme/firmware/version"));
            assertNull(new FtpService(settings("server.password=secret\n")).getLastFirmwareUpdate());
        }
        finally
        {
            server.resume();
        }
    }
}
