/*
 * Holds one slicing-progress report. The outer object has a single field, which wraps an inner
 * bean with the slicer, the source and destination of the file and a progress number. The outer
 * class only passes that bean in and out. Callers read it through getSlicingProgress() and then
 * the inner getters, and must allow for null because nothing sets the field by default.
 */
package com.evbenor.entity;

public class SclingProgress {

    /**
     * slicingProgress : {"slicer":"1","dest_location":"cloud","dest_path":"path/filename.gcode","source_location":"local","source_path":"path/input.STL","progress":52}
     */

    private spBean slicingProgress;

    public spBean getSlicingProgress() {
        return slicingProgress;
    }

    public void setSlicingProgress(spBean slicingProgress) {
        this.slicingProgress = slicingProgress;
    }

    /**
     * spBean is a non-static inner class, so it can only be created with an enclosing
     * SclingProgress instance, for example outer.new spBean(). A bare new spBean() from outside
     * the class does not compile.
     */
    public class spBean {
        /**
         * slicer : 1
         * dest_location : cloud
         * dest_path : path/filename.gcode
         * source_location : local
         * source_path : path/input.STL
         * progress : 52
         */

        private String slicer;
        private String dest_location;
        private String dest_path;
        private String source_location;
        private String source_path;
        /**
         * progress is an int, so a value such as 52.5 cannot be held. An unset bean reads 0.
         */
        private int progress;

        public String getDest_location() {
            return dest_location;
        }

        public void setDest_location(String dest_location) {
            this.dest_location = dest_location;
        }

        public String getSlicer() {
            return slicer;
        }

        public void setSlicer(String slicer) {
            this.slicer = slicer;
        }

        public String getDest_path() {
            return dest_path;
        }

        public void setDest_path(String dest_path) {
            this.dest_path = dest_path;
        }

        public String getSource_location() {
            return source_location;
        }

        public void setSource_location(String source_location) {
            this.source_location = source_location;
        }

        public String getSource_path() {
            return source_path;
        }

        public void setSource_path(String source_path) {
            this.source_path = source_path;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }
}
