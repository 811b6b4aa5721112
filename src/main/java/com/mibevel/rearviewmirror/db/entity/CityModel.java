/*
 * Plain holder for one row of the city table, with id, parentId and areaName kept as strings.
 * CityModeManager builds it from a cursor through the three-argument constructor and reads it back
 * through the getters when writing rows.
 */
package com.mibevel.rearviewmirror.db.entity;

/**
 * 省市表的一行: 省的 parentId 为 "0", 市的 parentId 为所属省的 id
 */
public class CityModel {
    private String id;
    private String parentId;
    private String areaName;

    public CityModel() {
    }

    public CityModel(String id, String parentId, String areaName) {
        this.id = id;
        this.parentId = parentId;
        this.areaName = areaName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
