/*
 * Holds an update version parsed from description text and a new-update flag that callers set,
 * defaulting to 0 and false.
 */
package Helpers;

public class UpdateFileDescription
{
    private int version = 0;
    private boolean newUpdate = false;

    public UpdateFileDescription()
    {
    }

    public UpdateFileDescription(String description)
    {
        // Only the trimmed first line counts, so "7\nnew firmware\n" gives 7. An empty text makes
        // parseInt throw NumberFormatException.
        version = Integer.parseInt(description.lines().findFirst().orElse("").trim());
    }

    public int getVersion()
    {
        return version;
    }

    public boolean isNewUpdate()
    {
        return newUpdate;
    }

    public void setNewUpdate(boolean newUpdate)
    {
        this.newUpdate = newUpdate;
    }
}
