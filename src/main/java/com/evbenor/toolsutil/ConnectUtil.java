/*
 * A read-only connection status: current.state and options.portPreference. Both nested objects are
 * filled by reflection and may be null, so callers check them before reading the strings.
 */
package com.evbenor.toolsutil;

public class ConnectUtil {

    private CurrentBean current;
    private OptionsBean options;

    public CurrentBean getCurrent() {
        return current;
    }

    public OptionsBean getOptions() {
        return options;
    }

    public static class CurrentBean {
        private String state;

        public String getState() {
            return state;
        }
    }

    public static class OptionsBean {
        private String portPreference;

        public String getPortPreference() {
            return portPreference;
        }
    }
}
