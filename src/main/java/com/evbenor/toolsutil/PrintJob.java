/*
 * Gson model of the job-status reply, with top-level job, progress and state. Nested JobBean,
 * FileBean and ProgressBean fields match JSON keys by name. Fields typed Object hold whatever Gson
 * produces for the JSON value, such as a Double for a number or a String for text, so readers must
 * cast. PrintImformation fills this from /api/job and stores it in AppConfig.
 */
package com.evbenor.toolsutil;

public class PrintJob {

    private JobBean job;
    private ProgressBean progress;
    /**
     * Compared as plain text, such as "Printing" or "Operational".
     */
    private String state;

    public JobBean getJob() {
        return job;
    }

    public void setJob(JobBean job) {
        this.job = job;
    }

    public ProgressBean getProgress() {
        return progress;
    }

    public void setProgress(ProgressBean progress) {
        this.progress = progress;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public static class JobBean {

        private Object averagePrintTime;
        private Object estimatedPrintTime;
        private Object filament;
        private FileBean file;
        private Object lastPrintTime;

        public Object getAveragePrintTime() {
            return averagePrintTime;
        }

        public void setAveragePrintTime(Object averagePrintTime) {
            this.averagePrintTime = averagePrintTime;
        }

        public Object getEstimatedPrintTime() {
            return estimatedPrintTime;
        }

        public void setEstimatedPrintTime(Object estimatedPrintTime) {
            this.estimatedPrintTime = estimatedPrintTime;
        }

        public Object getFilament() {
            return filament;
        }

        public void setFilament(Object filament) {
            this.filament = filament;
        }

        public FileBean getFile() {
            return file;
        }

        public void setFile(FileBean file) {
            this.file = file;
        }

        public Object getLastPrintTime() {
            return lastPrintTime;
        }

        public void setLastPrintTime(Object lastPrintTime) {
            this.lastPrintTime = lastPrintTime;
        }

        public static class FileBean {

            private Object date;
            /**
             * May be null when no file is loaded; PrintImformation checks for null before casting
             * it to String.
             */
            private Object name;
            private Object origin;
            private Object size;

            public Object getDate() {
                return date;
            }

            public void setDate(Object date) {
                this.date = date;
            }

            public Object getName() {
                return name;
            }

            public void setName(Object name) {
                this.name = name;
            }

            public Object getOrigin() {
                return origin;
            }

            public void setOrigin(Object origin) {
                this.origin = origin;
            }

            public Object getSize() {
                return size;
            }

            public void setSize(Object size) {
                this.size = size;
            }
        }
    }

    public static class ProgressBean {

        /**
         * A percentage that stays 0 when the reply omits it.
         */
        private float completion;
        private String filepos;
        /**
         * Gson reads a JSON number into this String as its text, which lets PrintImformation parse
         * it with Long.valueOf.
         */
        private String printTime;
        /**
         * Kept as text like printTime; PrintImformation reads it but does not store it.
         */
        private String printTimeLeft;

        public float getCompletion() {
            return completion;
        }

        public void setCompletion(float completion) {
            this.completion = completion;
        }

        public Object getFilepos() {
            return filepos;
        }

        public void setFilepos(String filepos) {
            this.filepos = filepos;
        }

        public String getPrintTime() {
            return printTime;
        }

        public void setPrintTime(String printTime) {
            this.printTime = printTime;
        }

        public String getPrintTimeLeft() {
            return printTimeLeft;
        }

        public void setPrintTimeLeft(String printTimeLeft) {
            this.printTimeLeft = printTimeLeft;
        }
    }
}
