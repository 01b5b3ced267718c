/*
 * Wraps a single Apache Commons Net FTPClient session for reading, writing, listing and sizing
 * remote files. A constructor connects to the default FTP port, logs in and switches to passive
 * mode, and every later method uses that same client, so calls depend on the server's current
 * working directory set by moveTo. After each streamed transfer the stream is closed and
 * completePendingCommand is called so the session can accept its next command. Most failures are
 * logged and turned into empty, null or zero results instead of exceptions.
 */
package Helpers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil
{
    private final String server;
    private final String user;
    private final String password;
    /**
     * Replaced by each call to open; stays null only if open is never reached.
     */
    private FTPClient ftpClient;
    /**
     * Set true only after a successful login and cleared again by close.
     */
    private boolean logged = false;

    public FtpUtil (String server, String user, String password)
    {
        this.server = server;
        this.user = user;
        this.password = password;

        try
        {
            // Connection failures are caught inside open, so this catch only sees errors that
            // escape it.
            open ();
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            System.out.println("FTP client cann't be open - " + e.getMessage());
        }
    }

    public FtpUtil (ConfigPropertiesService configPropertiesService )
    {
        this.server = configPropertiesService.getServerUrl ();
        this.user = configPropertiesService.getServerLogin ();
        this.password = configPropertiesService.getServerPassword ();

        try
        {
            open();
        }
        catch (IOException e)
        {
            System.out.println("FTP client cann't be open - " + e.getMessage());
            e.printStackTrace ();
        }
    }

    void open() throws IOException
    {
        // A fresh client is made on every call, so calling open again drops the reference to the
        // old session without disconnecting it.
        ftpClient = new FTPClient();

        try
        {
            ftpClient.connect(server, FTP.DEFAULT_PORT);

            int reply = ftpClient.getReplyCode();

            // The server greeting must be a 2xx reply before login is tried.
            if (!FTPReply.isPositiveCompletion(reply))
            {
                ftpClient.disconnect();
                throw new IOException("Exception in connecting to FTP Server");
            }
            logged = ftpClient.login(user, password);
            if (!logged)
            {
                ftpClient.disconnect();
                throw new IOException("Cannot log in to FTP Server");
            }
            ftpClient.enterLocalPassiveMode();
            System.out.println("FTP client was logged");
        }
        catch (Exception exception)
        {
            System.out.println("Exception in connecting to FTP Server: " + exception.getMessage());
        }
    }

    public void close() throws IOException
    {
        if ((ftpClient != null) && ftpClient.isConnected()) {
            logged = false;
            ftpClient.disconnect();
        }
    }

    public void updateTextFile(String outPutString, String fileName)
    {
        try
        {
            // appendFileStream returns null when the server refuses the append, and the reply text
            // becomes the error message.
            OutputStream os = ftpClient.appendFileStream(fileName);
            if (os == null)
                throw new IOException(ftpClient.getReplyString());
            OutputStream buffer = new BufferedOutputStream(os);
            PrintStream output = new PrintStream(buffer);
            output.print (outPutString);
            buffer.close ();
            os.close ();
            output.close ();
            // Called after the streams are closed so the server's transfer reply is read and the
            // session is ready for the next command.
            ftpClient.completePendingCommand();
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            System.out.println("Cannot update text file " + fileName + " " + e.getMessage());
        }
    }

    public void writeString (String inputString, String fileName)
    {
        // getBytes uses the platform default charset, and storeFile creates the file or replaces
        // its content.
        try(InputStream targetStream = new ByteArrayInputStream(inputString.getBytes())) {
            if (!ftpClient.storeFile(fileName, targetStream))
                throw new IOException(ftpClient.getReplyString());
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            System.out.println("Cannot write string to file " + fileName + " " + e.getMessage());
        }
    }

    public boolean moveTo(String path)
    {
        if ((ftpClient != null) && ftpClient.isConnected())
        {
            try
            {
                // Sends a raw CWD, so the path is relative to the current directory unless it is
                // absolute; only a 2xx reply counts as success.
                return FTPReply.isPositiveCompletion(ftpClient.sendCommand(FTPCmd.CWD, path));
            }
            catch (IOException e)
            {
                System.out.println("Cannot move to " + path + " " + e.getMessage());
                e.printStackTrace ();
                return false;
            }
        }
        return false;
    }

    public UpdateFileDescription checkUpdateVersion(String updateVersionUrl, int currentApplicationVersion) throws IOException
    {
        System.out.println(StaticHelpers.getApplicationDirectory().getAbsolutePath());

        long startTime = System.currentTimeMillis();
        // The name is joined without a separator, so updateVersionUrl must already end with one,
        // for example "upd/" gives "upd/version".
        String updateDescriptionString = readTextFile (updateVersionUrl + "version");
        System.out.println("Get current updating url - " + updateVersionUrl);
        System.out.println("Get current updating description - " +  updateDescriptionString);

        if (updateDescriptionString.isEmpty())
        {
            System.out.println("Update description is empty");
            // An empty or unreadable description yields a default UpdateFileDescription with no
            // new update flagged.
            return new UpdateFileDescription();
        }
        UpdateFileDescription updateFileDescription = new UpdateFileDescription(updateDescriptionString);

        System.out.println("Url - " + updateVersionUrl);
        System.out.println("Get files modifier - " + (System.currentTimeMillis() - startTime));

        // An equal version counts as current: with current 5, a remote version of 5 returns
        // unchanged, while 6 sets the new update flag below.
        if (currentApplicationVersion >= updateFileDescription.getVersion())
        {
            System.out.println("No update available at " + updateVersionUrl + "(" + currentApplicationVersion + ">" + updateFileDescription.getVersion() + ")");
            return updateFileDescription;
        }
        System.out.println("Update is available at " + updateVersionUrl + "(" + currentApplicationVersion + "<" + updateFileDescription.getVersion() + ")");
        updateFileDescription.setNewUpdate(true);
        return updateFileDescription;
    }

    public String readTextFile(String fileName) throws IOException
    {
        String result = "";
        try
        {
            if (ftpClient != null)
            {
                if (ftpClient.isConnected())
                {
                    // Passive mode and ASCII type are set before each read, because readFile and
                    // getInputStream switch the type to binary.
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
                    System.out.println("Ftp client try read file " + fileName);
                    InputStream inputStream = ftpClient.retrieveFileStream(fileName);
                    if (inputStream != null) {
                        try
                        {
                            result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                            System.out.println("Ftp client read file " + fileName);
                        }
                        finally
                        {
                            inputStream.close();
                            // Runs even when reading fails, so the transfer is always finished
                            // before the next command.
                            ftpClient.completePendingCommand();
                        }
                    }
                    else
                        System.out.println("File " + fileName + " iputstream is null: " + ftpClient.getReplyString());

                }
                else
                    System.out.println("Ftp client cann't open");
            }
        }
        catch (IOException e)
        {
            // Logged, then rethrown, so I/O errors reach the caller while the other failure cases
            // just return an empty string.
            System.out.println("Cannot read text file " + fileName + " " + e.getMessage());
            throw e;
        }

        return result;
    }

    public byte[] readFile(String fileName) throws IOException
    {
        // Stays null when there is no client or the server refuses the transfer, so callers must
        // check for null.
        byte[] result = null;
        if (ftpClient != null) {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            InputStream inputStream = ftpClient.retrieveFileStream(fileName);
            if (inputStream != null)
            {
                try
                {
                    result = inputStream.readAllBytes ();
                }
                finally
                {
                    inputStream.close();
                    ftpClient.completePendingCommand();
                }
            }
        }
        return result;
    }

    public FTPFile[] getListFile(String fileName) throws IOException {

        if (ftpClient != null)
            return ftpClient.listFiles(fileName);

        // Without a client an empty array is returned instead of null.
        return new FTPFile[0];
    }

    public long getFileSize(String filePath)
    {
        // Stays 0 when there is no client, the file is missing, or the MLST request fails, so zero
        // does not prove an empty file.
        long fileSize = 0;
        if (ftpClient != null)
        {
            try
            {
                FTPFile file = ftpClient.mlistFile(filePath);
                // mlistFile returns null when the server has no such file
                if (file != null)
                    fileSize = file.getSize();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return fileSize;
    }

    public InputStream getInputStream(String fileName) throws IOException {
        InputStream result = null;
        if (ftpClient != null) {
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // The stream is returned open and its transfer is not completed here, so the caller
            // must close it and finish the transfer before using the client again.
            result = ftpClient.retrieveFileStream(fileName);
        }
        return result;
    }
}
