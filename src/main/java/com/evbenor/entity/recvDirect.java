/*
 * A read-only message whose parameter holds an api string and a value string. Both are filled by
 * reflection and may be null.
 */
package com.evbenor.entity;

public class recvDirect {

    private ParameterBean parameter;

    public ParameterBean getParameter() {
        return parameter;
    }

    public static class ParameterBean {
        private String api;
        private String value;

        public String getApi() {
            return api;
        }

        public String getValue() {
            return value;
        }
    }
}
