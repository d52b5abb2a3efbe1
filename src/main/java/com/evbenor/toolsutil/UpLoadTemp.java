/*
 * A write-only message that groups format, method, id and type with a PrintJob and a PrintUtil
 * status. It has setters only, so its contents are read back solely through serialization.
 */
package com.evbenor.toolsutil;

public class UpLoadTemp {

    private String format;
    private String method;
    private String id;
    private String type;
    private PrintJob jobInfo;
    private PrintUtil status;

    public void setFormat(String format) {
        this.format = format;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setJobInfo(PrintJob jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void setStatus(PrintUtil status) {
        this.status = status;
    }
}
