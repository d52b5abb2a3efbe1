/*
 * Stores one model's display transform as an ORMLite row in tb_modelshow: a scale factor and
 * rotations about the X and Z axes. The accessors do no range or unit checks.
 */
package com.evbenor.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_modelshow")
public class ModelShow {
    // id會自動生成,自增長
    @DatabaseField(generatedId=true)
    private int id;

    //缩放比例
    @DatabaseField(columnName = "scale")
    private float scale;

    //X轴旋转
    @DatabaseField(columnName = "xangle")
    private float xangle;


    //Z轴旋转
    @DatabaseField(columnName = "zangle")
    private float zangle;

    /**
     * On a new object that was never set or loaded, every float reads 0, so getScale returns 0
     * until a value is stored.
     */
    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getXangle() {
        return xangle;
    }

    public void setXangle(float xangle) {
        this.xangle = xangle;
    }

    public float getZangle() {
        return zangle;
    }

    public void setZangle(float zangle) {
        this.zangle = zangle;
    }

    /**
     * getId returns 0 until ORMLite assigns the generated key on create or a caller sets it by
     * hand.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
