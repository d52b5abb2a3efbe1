/*
 * A write-only outgoing message has setters but no getters, so its fields leave only through
 * serialization. It carries method, format, id and type strings plus a list of file entries. Each
 * FilesBean describes one file or directory by name, origin, path and size.
 */
package com.evbenor.entity;

import java.util.List;

public class ServerFilelist {

    private String method;
    private String format;
    private String id;
    private String type;
    private List<FilesBean> files;

    public void setMethod(String method) {
        this.method = method;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFiles(List<FilesBean> files) {
        this.files = files;
    }

    /**
     * One file-list entry. It is built only through setters, so any field left unset serializes as
     * its default: false, null or 0.
     */
    public static class FilesBean {
        private boolean isDirectory;
        private String name;
        private String origin;
        private String path;
        private long size;

        /**
         * The setter is named setIsDirectory, not setDirectory, so any bean tool that matches
         * names needs this exact form.
         */
        public void setIsDirectory(boolean isDirectory) {
            this.isDirectory = isDirectory;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
