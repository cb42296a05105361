package app.task;

/**
 * What one download fetches and where it saves it: dir/fileName.
 */
public class FileInfo {
    public final String url;
    public final String dir;
    public final String fileName;

    public FileInfo(String url, String dir, String fileName) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
    }
}
