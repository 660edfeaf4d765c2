package com.company.project.model.jimimodel;

/**
 * A local file to upload. name is put before the file's own name in the upload (e.g. "IMG0_"),
 * which tells the server what the photo shows.
 */
public class UpFile {

    private String path;
    private String name;

    /**
     * No setters: path and name are fixed once built. The upload name is name followed by the
     * file's own name, e.g. "IMG0_" and "a.jpg" give "IMG0_a.jpg".
     */
    public UpFile(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
