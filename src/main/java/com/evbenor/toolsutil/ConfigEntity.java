/*
 * Holds GButton, a serializable bean for a custom button: a content label, a gcode string and a
 * background url, each with a getter and setter.
 */
package com.evbenor.toolsutil;

import java.io.Serializable;

public class ConfigEntity {

    /**
     * Implementing Serializable lets instances pass through Java serialization. All three fields
     * are Strings, so nothing else has to be serializable.
     */
    public static class GButton implements Serializable {
        private String content;
        private String gcode;
        private String backgroundurl;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getGcode() {
            return gcode;
        }

        public void setGcode(String gcode) {
            this.gcode = gcode;
        }

        public String getBackgroundurl() {
            return backgroundurl;
        }

        public void setBackgroundurl(String backgroundurl) {
            this.backgroundurl = backgroundurl;
        }
    }
}
