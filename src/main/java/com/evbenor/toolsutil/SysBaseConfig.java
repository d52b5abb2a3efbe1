/*
 * Single ORMLite-mapped row type for table tb_sysconfig, holding printer geometry, heater and
 * speed settings, connection options and flags as plain fields with getters and setters. ORMLite
 * reads and writes the annotated fields directly, and the implicit no-argument constructor lets it
 * build instances when loading rows. Nothing validates or relates the values. A freshly
 * constructed object holds zeros, false and nulls until set.
 */
package com.evbenor.toolsutil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 基本配置信息表
 */
@DatabaseTable(tableName = "tb_sysconfig")
public class SysBaseConfig {

    /**
     * Assigned by the database when the row is created, so a new object holds 0 until then;
     * ORMLite writes the generated value back into this field on create.
     */
    @DatabaseField(generatedId = true)
    private int id; // Id

    /**
     * Column names are fixed in each annotation, so renaming a Java field leaves the stored column
     * unchanged.
     */
    @DatabaseField(columnName = "name")
    private String name;// 配置名称


    @DatabaseField(columnName = "width")
    private float width;//长
    @DatabaseField(columnName = "height")
    private float height;//宽
    @DatabaseField(columnName = "length")
    private float length;//高


    /**
     * The head count is stored independently of the temperature fields, which hold one head
     * temperature whatever the count.
     */
    @DatabaseField(columnName = "printhead")
    private int printhead;//打印头数量

    @DatabaseField(columnName = "hasbed")
    private boolean hasbed;//是否有打印床

    @DatabaseField(columnName = "bedform")
    private String bedform;//床的类型

    /**
     * Plain int with no range check; any value, including 0 or one above 65535, is stored as
     * given.
     */
    @DatabaseField(columnName = "connport")
    private int connport;//连接的端口HTTP

    /**
     * Temperatures are whole numbers here, so a fractional setting cannot be stored.
     */
    @DatabaseField(columnName = "headtemp")
    private int headtemp;//打印头温度

    @DatabaseField(columnName = "bedtemp")
    private int bedtemp;//床的温度


    /**
     * Speeds and offsets are doubles with no units or limits enforced here.
     */
    @DatabaseField(columnName = "xyspeed")
    private double xyspeed;//XY方向速度

    @DatabaseField(columnName = "zspeed")
    private double zspeed;//Z方向速度
    @DatabaseField(columnName = "extruspeed")
    private double extruspeed;//挤出速度

    @DatabaseField(columnName = "yoffset")
    private double yoffset;//Y方向偏移量


    @DatabaseField(columnName = "xoffset")
    private double xoffset;//X方向偏移量

    @DatabaseField(columnName = "extrudesize")
    private double extrudesize;//喷头大小
    @DatabaseField(columnName = "extrumin")
    private double extrumin;//喷头丝的直径大小

    /**
     * Boolean flags default to false, so a row saved before any setter runs records each option as
     * off.
     */
    @DatabaseField(columnName = "usbconnect")
    private boolean usbconnect;//记录是否USB连接

    /**
     * Addresses are kept as unvalidated strings and may be null.
     */
    @DatabaseField(columnName = "serveraddress")
    private String serveraddress;//协议服务器地址

    @DatabaseField(columnName = "talkaddress")
    private String talkaddress;//会话服务器地址
    @DatabaseField(columnName = "isusecloud")
    private boolean isusecloud;//是否使用云用户

    @DatabaseField(columnName = "isalsoclose")
    private boolean isalsoclose;
    @DatabaseField(columnName = "iscenter")
    private boolean iscenter;

    /**
     * Accessors for these flags use names without a get or is prefix. Persistence is unaffected
     * because the annotations sit on the fields, but JavaBean introspection will not find them as
     * properties.
     */
    public boolean iscenter() {
        return iscenter;
    }

    public void setIscenter(boolean iscenter) {
        this.iscenter = iscenter;
    }

    public boolean isalsoclose() {
        return isalsoclose;
    }

    public void setIsalsoclose(boolean isalsoclose) {
        this.isalsoclose = isalsoclose;
    }

    public boolean isusecloud() {
        return isusecloud;
    }

    public void setIsusecloud(boolean isusecloud) {
        this.isusecloud = isusecloud;
    }
    public String getTalkaddress() {
        return talkaddress;
    }

    public void setTalkaddress(String talkaddress) {
        this.talkaddress = talkaddress;
    }
    public String getServeraddress() {
        return serveraddress;
    }

    public void setServeraddress(String serveraddress) {
        this.serveraddress = serveraddress;
    }

    public boolean isUsbconnect() {
        return usbconnect;
    }

    public void setUsbconnect(boolean usbconnect) {
        this.usbconnect = usbconnect;
    }

    public double getXoffset() {
        return xoffset;
    }

    public void setXoffset(double xoffset) {
        this.xoffset = xoffset;
    }

    public double getYoffset() {
        return yoffset;
    }

    public void setYoffset(double yoffset) {
        this.yoffset = yoffset;
    }

    public double getExtrudesize() {
        return extrudesize;
    }

    public void setExtrudesize(double extrudesize) {
        this.extrudesize = extrudesize;
    }

    public double getExtrumin() {
        return extrumin;
    }

    public void setExtrumin(double extrumin) {
        this.extrumin = extrumin;
    }

    public double getXyspeed() {
        return xyspeed;
    }

    public void setXyspeed(double xyspeed) {
        this.xyspeed = xyspeed;
    }

    public double getZspeed() {
        return zspeed;
    }

    public void setZspeed(double zspeed) {
        this.zspeed = zspeed;
    }

    public double getExtruspeed() {
        return extruspeed;
    }

    public void setExtruspeed(double extruspeed) {
        this.extruspeed = extruspeed;
    }

    /**
     * Changing id on a loaded object changes which row an update targets.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public int getPrinthead() {
        return printhead;
    }

    public void setPrinthead(int printhead) {
        this.printhead = printhead;
    }

    public boolean isHasbed() {
        return hasbed;
    }

    public void setHasbed(boolean hasbed) {
        this.hasbed = hasbed;
    }

    public String getBedform() {
        return bedform;
    }

    public void setBedform(String bedform) {
        this.bedform = bedform;
    }

    public int getConnport() {
        return connport;
    }

    public void setConnport(int connport) {
        this.connport = connport;
    }

    public int getHeadtemp() {
        return headtemp;
    }

    public void setHeadtemp(int headtemp) {
        this.headtemp = headtemp;
    }

    public int getBedtemp() {
        return bedtemp;
    }

    public void setBedtemp(int bedtemp) {
        this.bedtemp = bedtemp;
    }
}
