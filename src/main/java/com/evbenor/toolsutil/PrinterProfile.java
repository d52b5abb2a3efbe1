/*
 * A printer profile model. profile holds axes (inversion and speed for e, x, y and z), an extruder
 * (count, nozzle diameter, offsets), a build volume (size, form factor, origin), plus flags and
 * identity strings. The accessors are mixed: callers walk down through getters to the nested beans
 * and change only the values that have setters. The remaining fields are reachable only by
 * reflection.
 */
package com.evbenor.toolsutil;

import java.util.List;

public class PrinterProfile {

    private ProfileBean profile;

    public ProfileBean getProfile() {
        return profile;
    }

    /**
     * Only defaultX and heatedBed can be set here. color, current, id, model and name have no
     * accessors at all.
     */
    public static class ProfileBean {
        private AxesBean axes;
        private String color;
        private boolean current;
        private boolean defaultX;
        private ExtruderBean extruder;
        private boolean heatedBed;
        private String id;
        private String model;
        private String name;
        private VolumeBean volume;

        public void setDefaultX(boolean defaultX) {
            this.defaultX = defaultX;
        }

        public void setHeatedBed(boolean heatedBed) {
            this.heatedBed = heatedBed;
        }

        public AxesBean getAxes() {
            return axes;
        }

        public ExtruderBean getExtruder() {
            return extruder;
        }

        public VolumeBean getVolume() {
            return volume;
        }
    }

    /**
     * Holds four axis entries, including e next to x, y and z. Each is null if it was not filled.
     */
    public static class AxesBean {
        private AxisBean e;
        private AxisBean x;
        private AxisBean y;
        private AxisBean z;

        public AxisBean getE() {
            return e;
        }

        public AxisBean getX() {
            return x;
        }

        public AxisBean getY() {
            return y;
        }

        public AxisBean getZ() {
            return z;
        }
    }

    /**
     * Only speed can be changed. inverted has no accessor and keeps whatever value it was filled
     * with.
     */
    public static class AxisBean {
        private boolean inverted;
        private int speed;

        public void setSpeed(int speed) {
            this.speed = speed;
        }
    }

    public static class ExtruderBean {
        private int count;
        private double nozzleDiameter;
        /**
         * A nested list of doubles. This class does not check how many inner lists there are or
         * how long each one is.
         */
        private List<List<Double>> offsets;

        public void setCount(int count) {
            this.count = count;
        }

        public void setNozzleDiameter(double nozzleDiameter) {
            this.nozzleDiameter = nozzleDiameter;
        }

        public List<List<Double>> getOffsets() {
            return offsets;
        }

        public void setOffsets(List<List<Double>> offsets) {
            this.offsets = offsets;
        }
    }

    /**
     * Sizes are doubles and their units are not fixed here. origin has no setter, so it keeps its
     * filled value.
     */
    public static class VolumeBean {
        private double depth;
        private String formFactor;
        private double height;
        private String origin;
        private double width;

        public void setDepth(double depth) {
            this.depth = depth;
        }

        public void setFormFactor(String formFactor) {
            this.formFactor = formFactor;
        }

        public void setHeight(double height) {
            this.height = height;
        }

        public void setWidth(double width) {
            this.width = width;
        }
    }
}
