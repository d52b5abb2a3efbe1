/*
 * A read-only download command nests url, printFileId and userId under parameter.value. Every
 * level is filled only by reflection, so a missing key leaves it null.
 */
package com.evbenor.entity;

public class recvDownload {

    private ParameterBean parameter;

    public ParameterBean getParameter() {
        return parameter;
    }

    public static class ParameterBean {
        private ValueBean value;

        public ValueBean getValue() {
            return value;
        }

        /**
         * The innermost level holds the three strings. A caller needs getParameter().getValue() to
         * be non-null before reading any of them.
         */
        public static class ValueBean {
            private String url;
            private String printFileId;
            private String userId;

            public String getUrl() {
                return url;
            }

            public String getPrintFileId() {
                return printFileId;
            }

            public String getUserId() {
                return userId;
            }
        }
    }
}
