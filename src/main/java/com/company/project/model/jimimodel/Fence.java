package com.company.project.model.jimimodel;

import java.util.List;

/**
 * A geofence (GetFences): circleFlag "1" is a circle around its first point, else a polygon
 * through its points.
 */
public class Fence implements Pojo {

    private String fenceName;
    /**
     * Anything other than "1", including null, is treated as a polygon.
     */
    private String circleFlag;
    /**
     * A circle reads points.get(0), so it needs at least one point; a polygon needs three to
     * enclose an area.
     */
    private List<Point> points;

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public String getCircleFlag() {
        return circleFlag;
    }

    public void setCircleFlag(String circleFlag) {
        this.circleFlag = circleFlag;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
