/*
 * Carries the same slicer settings as SliceData, but in a shape with lists. Start and end G-code
 * and the per-head print temperatures and filament diameters are each a List, and every other
 * setting is one value. There are no ORMLite annotations, so this class is not mapped to a table.
 * Its snake_case field names match SliceData's columns, and the accessors store and return values
 * as given.
 */
package com.evbenor.entity;

import java.util.List;

public class SliceDataSend {

    //所需要3个热头的开始与结束gcode
    private List<String> start_gcode;
    private List<String> end_gcode;

    /**
     * id is a plain int with no generated value. It stays 0 unless a caller sets it.
     */
    private int id;
    private double layer_height;
    private double wall_thickness;
    private int solid_layer_thickness;
    private int fill_density;
    private int print_speed;
    private int print_bed_temperature;
    /**
     * Booleans use the is-prefixed getters, like in SliceData, so introspection sees
     * retraction_enable and fan_enabled as property names.
     */
    private boolean retraction_enable;
    /**
     * support and platform_adhesion are free text with no allowed-value check, and they stay null
     * until set.
     */
    private String support;
    private String platform_adhesion;
    private int filament_flow;
    private int retraction_speed;
    private double retraction_amount;
    private double bottom_thickness;
    private int first_layer_width_factor;
    private int object_sink;
    private double overlap_dual;
    /**
     * Speeds mix int and double just as in SliceData, so values move between the two classes
     * without a cast only when the types match.
     */
    private int travel_speed;
    private int bottom_layer_speed;
    private double infill_speed;
    private double outer_shell_speed;
    private double inner_shell_speed;
    private double retraction_hop;
    private int cool_min_layer_time;
    private boolean fan_enabled;
    private int skirt_line_count;

    /**
     * Unlike SliceData, there is no separate single-value temperature or diameter. A List<Double>
     * can hold null elements, so unboxing an element to double must allow for a
     * NullPointerException.
     */
    private List<Double> print_temperature;
    private List<Double> filament_diameter;

    /**
     * Returns the stored list itself, so changes made through it also change this object.
     */
    public List<String> getStart_gcode() {
        return start_gcode;
    }

    /**
     * Keeps the given reference, so editing the passed list afterwards changes what this object
     * holds.
     */
    public void setStart_gcode(List<String> start_gcode) {
        this.start_gcode = start_gcode;
    }

    public List<String> getEnd_gcode() {
        return end_gcode;
    }

    public void setEnd_gcode(List<String> end_gcode) {
        this.end_gcode = end_gcode;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLayer_height() {
        return layer_height;
    }

    public void setLayer_height(double layer_height) {
        this.layer_height = layer_height;
    }

    public double getWall_thickness() {
        return wall_thickness;
    }

    public void setWall_thickness(double wall_thickness) {
        this.wall_thickness = wall_thickness;
    }

    public int getSolid_layer_thickness() {
        return solid_layer_thickness;
    }

    public void setSolid_layer_thickness(int solid_layer_thickness) {
        this.solid_layer_thickness = solid_layer_thickness;
    }

    public int getFill_density() {
        return fill_density;
    }

    public void setFill_density(int fill_density) {
        this.fill_density = fill_density;
    }

    public int getPrint_speed() {
        return print_speed;
    }

    public void setPrint_speed(int print_speed) {
        this.print_speed = print_speed;
    }

    public int getPrint_bed_temperature() {
        return print_bed_temperature;
    }

    public void setPrint_bed_temperature(int print_bed_temperature) {
        this.print_bed_temperature = print_bed_temperature;
    }

    public boolean isRetraction_enable() {
        return retraction_enable;
    }

    public void setRetraction_enable(boolean retraction_enable) {
        this.retraction_enable = retraction_enable;
    }

    public String getSupport() {
        return support;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    public String getPlatform_adhesion() {
        return platform_adhesion;
    }

    public void setPlatform_adhesion(String platform_adhesion) {
        this.platform_adhesion = platform_adhesion;
    }

    public int getFilament_flow() {
        return filament_flow;
    }

    public void setFilament_flow(int filament_flow) {
        this.filament_flow = filament_flow;
    }

    public int getRetraction_speed() {
        return retraction_speed;
    }

    public void setRetraction_speed(int retraction_speed) {
        this.retraction_speed = retraction_speed;
    }

    public double getRetraction_amount() {
        return retraction_amount;
    }

    public void setRetraction_amount(double retraction_amount) {
        this.retraction_amount = retraction_amount;
    }

    public double getBottom_thickness() {
        return bottom_thickness;
    }

    public void setBottom_thickness(double bottom_thickness) {
        this.bottom_thickness = bottom_thickness;
    }

    public int getFirst_layer_width_factor() {
        return first_layer_width_factor;
    }

    public void setFirst_layer_width_factor(int first_layer_width_factor) {
        this.first_layer_width_factor = first_layer_width_factor;
    }

    public int getObject_sink() {
        return object_sink;
    }

    public void setObject_sink(int object_sink) {
        this.object_sink = object_sink;
    }

    public double getOverlap_dual() {
        return overlap_dual;
    }

    public void setOverlap_dual(double overlap_dual) {
        this.overlap_dual = overlap_dual;
    }

    public int getTravel_speed() {
        return travel_speed;
    }

    public void setTravel_speed(int travel_speed) {
        this.travel_speed = travel_speed;
    }

    public int getBottom_layer_speed() {
        return bottom_layer_speed;
    }

    public void setBottom_layer_speed(int bottom_layer_speed) {
        this.bottom_layer_speed = bottom_layer_speed;
    }

    public double getInfill_speed() {
        return infill_speed;
    }

    public void setInfill_speed(double infill_speed) {
        this.infill_speed = infill_speed;
    }

    public double getOuter_shell_speed() {
        return outer_shell_speed;
    }

    public void setOuter_shell_speed(double outer_shell_speed) {
        this.outer_shell_speed = outer_shell_speed;
    }

    public double getInner_shell_speed() {
        return inner_shell_speed;
    }

    public void setInner_shell_speed(double inner_shell_speed) {
        this.inner_shell_speed = inner_shell_speed;
    }

    public double getRetraction_hop() {
        return retraction_hop;
    }

    public void setRetraction_hop(double retraction_hop) {
        this.retraction_hop = retraction_hop;
    }

    public int getCool_min_layer_time() {
        return cool_min_layer_time;
    }

    public void setCool_min_layer_time(int cool_min_layer_time) {
        this.cool_min_layer_time = cool_min_layer_time;
    }

    public boolean isFan_enabled() {
        return fan_enabled;
    }

    public void setFan_enabled(boolean fan_enabled) {
        this.fan_enabled = fan_enabled;
    }

    public int getSkirt_line_count() {
        return skirt_line_count;
    }

    public void setSkirt_line_count(int skirt_line_count) {
        this.skirt_line_count = skirt_line_count;
    }

    /**
     * Returns the stored list, which may be null or of any length.
     */
    public List<Double> getPrint_temperature() {
        return print_temperature;
    }

    /**
     * Stores the caller's list as is, with no copy and no length or null check.
     */
    public void setPrint_temperature(List<Double> print_temperature) {
        this.print_temperature = print_temperature;
    }

    public List<Double> getFilament_diameter() {
        return filament_diameter;
    }

    /**
     * Stores the caller's list as is, so the values a reader sees depend on later edits to that
     * list.
     */
    public void setFilament_diameter(List<Double> filament_diameter) {
        this.filament_diameter = filament_diameter;
    }
}
