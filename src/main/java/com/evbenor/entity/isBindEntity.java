/*
 * A read-only message whose parameter holds a username. The object is filled by reflection, so
 * parameter may be null.
 */
package com.evbenor.entity;

public class isBindEntity {

    private ParameterBean parameter;

    public ParameterBean getParameter() {
        return parameter;
    }

    public static class ParameterBean {
        private String username;

        public String getUsername() {
            return username;
        }
    }
}
