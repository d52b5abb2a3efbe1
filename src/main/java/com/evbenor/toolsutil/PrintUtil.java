/*
 * Plain data holder for a printer status snapshot whose nesting and field names mirror the JSON
 * sample in the class comment: readiness, state flags with a status text, and bed and two tool
 * temperature readings. The top object owns three nested beans, each reached only through its
 * getter and setter. There is no logic, validation or computed value anywhere in the tree. Object
 * fields start null and primitive fields start at false or zero, so a partly filled snapshot reads
 * as not ready, not printing and zero degrees rather than failing.
 */
package com.evbenor.toolsutil;

/**
 * SD打印信息
 */

public class PrintUtil {

    /**
     * sd : {"ready":true}
     * state : {"flags":{"operational":true,"paused":false,"printing":true,"cancelling":false,"pausing":false,"sdReady":true,"error":false,"ready":true,"closedOrError":false},"text":"正在打印"}
     * temperature : {"bed":{"actual":25.13,"offset":0,"target":0},"tool0":{"actual":22.15,"offset":0,"target":0},"tool1":{"actual":0,"offset":0,"target":0}}
     */

    private SdBean sd;
    /**
     * Carries both the flag set and the status text; stays null until setState runs, so a chain
     * such as getState().getFlags().isPrinting() needs a null check at each level.
     */
    private StateBean state;
    /**
     * Null until setTemperature runs; each of its three readings is likewise null until set on the
     * nested bean.
     */
    private TemperatureBean temperature;

    public SdBean getSd() {
        return sd;
    }

    public void setSd(SdBean sd) {
        this.sd = sd;
    }

    public StateBean getState() {
        return state;
    }

    public void setState(StateBean state) {
        this.state = state;
    }

    public TemperatureBean getTemperature() {
        return temperature;
    }

    public void setTemperature(TemperatureBean temperature) {
        this.temperature = temperature;
    }

    /**
     * Single readiness boolean, kept apart from FlagsBean.sdReady; nothing here keeps the two
     * values in step.
     */
    public static class SdBean {
        /**
         * ready : true
         */

        private boolean ready;

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }
    }

    /**
     * Groups the flags with a display text; the two are set independently, so the text need not
     * agree with the flags.
     */
    public static class StateBean {
        /**
         * flags : {"operational":true,"paused":false,"printing":true,"cancelling":false,"pausing":false,"sdReady":true,"error":false,"ready":true,"closedOrError":false}
         * text : 正在打印
         */

        private FlagsBean flags;
        /**
         * Stored exactly as given, with no check against the flags.
         */
        private String text;

        public FlagsBean getFlags() {
            return flags;
        }

        public void setFlags(FlagsBean flags) {
            this.flags = flags;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * Each flag is an independent boolean with no rule linking them, so combinations such as
         * printing and paused both true, or error true with closedOrError false, can be stored;
         * callers that need one overall state must decide precedence themselves.
         */
        public static class FlagsBean {
            /**
             * operational : true
             * paused : false
             * printing : true
             * cancelling : false
             * pausing : false
             * sdReady : true
             * error : false
             * ready : true
             * closedOrError : false
             */

            private boolean operational;
            private boolean paused;
            private boolean printing;

            private boolean sdReady;
            private boolean error;
            private boolean ready;
            /**
             * Held as its own value, not derived from error or operational.
             */
            private boolean closedOrError;

            public boolean isOperational() {
                return operational;
            }

            public void setOperational(boolean operational) {
                this.operational = operational;
            }

            public boolean isPaused() {
                return paused;
            }

            public void setPaused(boolean paused) {
                this.paused = paused;
            }

            public boolean isPrinting() {
                return printing;
            }

            public void setPrinting(boolean printing) {
                this.printing = printing;
            }


            public boolean isSdReady() {
                return sdReady;
            }

            public void setSdReady(boolean sdReady) {
                this.sdReady = sdReady;
            }

            public boolean isError() {
                return error;
            }

            public void setError(boolean error) {
                this.error = error;
            }

            public boolean isReady() {
                return ready;
            }

            public void setReady(boolean ready) {
                this.ready = ready;
            }

            public boolean isClosedOrError() {
                return closedOrError;
            }

            public void setClosedOrError(boolean closedOrError) {
                this.closedOrError = closedOrError;
            }
        }
    }

    /**
     * Exactly three fixed readings, bed, tool0 and tool1, each its own class; a further heater
     * would need a new field and class here.
     */
    public static class TemperatureBean {
        /**
         * bed : {"actual":25.13,"offset":0,"target":0}
         * tool0 : {"actual":22.15,"offset":0,"target":0}
         * tool1 : {"actual":0,"offset":0,"target":0}
         */

        private BedBean bed;
        private Tool0Bean tool0;
        private Tool1Bean tool1;

        public BedBean getBed() {
            return bed;
        }

        public void setBed(BedBean bed) {
            this.bed = bed;
        }

        public Tool0Bean getTool0() {
            return tool0;
        }

        public void setTool0(Tool0Bean tool0) {
            this.tool0 = tool0;
        }

        public Tool1Bean getTool1() {
            return tool1;
        }

        public void setTool1(Tool1Bean tool1) {
            this.tool1 = tool1;
        }

        /**
         * Offset is an int while actual and target are float, so a reading such as 25.13 keeps its
         * fraction but an offset cannot hold one.
         */
        public static class BedBean {
            /**
             * actual : 25.13
             * offset : 0
             * target : 0
             */

            private float actual;
            private int offset;
            private float target;

            public float getActual() {
                return actual;
            }

            public void setActual(float actual) {
                this.actual = actual;
            }

            public int getOffset() {
                return offset;
            }

            public void setOffset(int offset) {
                this.offset = offset;
            }

            public float getTarget() {
                return target;
            }

            public void setTarget(float target) {
                this.target = target;
            }
        }

        /**
         * Same three fields as BedBean but a distinct type, so code handling one reading cannot
         * take another without copying the values across.
         */
        public static class Tool0Bean {
            /**
             * actual : 22.15
             * offset : 0
             * target : 0
             */

            private float actual;
            private int offset;
            private float target;

            public float getActual() {
                return actual;
            }

            public void setActual(float actual) {
                this.actual = actual;
            }

            public int getOffset() {
                return offset;
            }

            public void setOffset(int offset) {
                this.offset = offset;
            }

            public float getTarget() {
                return target;
            }

            public void setTarget(float target) {
                this.target = target;
            }
        }

        /**
         * Its sample is all zeros; since float and int fields default to zero, a zero reading here
         * looks the same as one never set.
         */
        public static class Tool1Bean {
            /**
             * actual : 0
             * offset : 0
             * target : 0
             */

            private float actual;
            private int offset;
            private float target;

            public float getActual() {
                return actual;
            }

            public void setActual(float actual) {
                this.actual = actual;
            }

            public int getOffset() {
                return offset;
            }

            public void setOffset(int offset) {
                this.offset = offset;
            }

            public float getTarget() {
                return target;
            }

            public void setTarget(float target) {
                this.target = target;
            }
        }
    }


}
