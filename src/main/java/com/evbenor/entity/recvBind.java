/*
 * A read-only message that nests a username under parameter.value. Callers must null-check
 * parameter and value before calling getUsername.
 */
package com.evbenor.entity;

public class recvBind {

    private ParameterBean parameter;

    public ParameterBean getParameter() {
        return parameter;
    }

    public static class ParameterBean {
        private ValueBean value;

        public ValueBean getValue() {
            return value;
        }

        public static class ValueBean {
            private String username;

            public String getUsername() {
                return username;
            }
        }
    }
}
