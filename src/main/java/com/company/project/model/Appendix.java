package com.company.project.model;

/**
 * An attachment of a notice; the list shows its name, url is where the file is fetched from.
 */
public class Appendix {

    private String name;
    /**
     * Used as given; this class does no checking or encoding of it.
     */
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
