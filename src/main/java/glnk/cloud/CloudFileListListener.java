/*
 * Callback contract for a cloud file-list query: one overall result, plus per-file entries.
 */
package glnk.cloud;

public interface CloudFileListListener
{
    void onResponse(String gid, int result, int listSize);

    void onListItem(String file_name, String hash, int file_size, String mime_type, int put_time);
}
