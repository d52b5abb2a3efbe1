/*
 * A read-only upload result: files.local has a name and refs.resource. A caller reaches the
 * resource string through getFiles().getLocal().getRefs().getResource(), and any step may be null
 * if it was not filled.
 */
package com.evbenor.toolsutil;

public class UpLoad {

    private FilesBean files;

    public FilesBean getFiles() {
        return files;
    }

    public static class FilesBean {
        private LocalBean local;

        public LocalBean getLocal() {
            return local;
        }

        public static class LocalBean {
            private String name;
            private RefsBean refs;

            public String getName() {
                return name;
            }

            public RefsBean getRefs() {
                return refs;
            }

            public static class RefsBean {
                private String resource;

                public String getResource() {
                    return resource;
                }
            }
        }
    }
}
