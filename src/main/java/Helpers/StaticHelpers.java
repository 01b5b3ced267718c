/*
 * Returns the process's working directory, taken from the user.dir system property.
 */
package Helpers;

import java.io.File;

public class StaticHelpers
{
    public static File getApplicationDirectory()
    {
        return new File(System.getProperty("user.dir"));
    }
}
