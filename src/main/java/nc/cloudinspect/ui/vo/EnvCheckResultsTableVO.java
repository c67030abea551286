/*
 * Holds one row of an environment-check result table, with twelve string columns each backed by a
 * JavaFX observable property. Each public static name is a column key spelled exactly like its
 * field, which matches the xxxProperty() accessor that JavaFX's PropertyValueFactory looks up.
 * Every column has two setters. The String one updates the existing property in place, while the
 * SimpleStringProperty one swaps in a new object, so bindings made to the old object stop
 * following this row.
 */
package nc.cloudinspect.ui.vo;

import javafx.beans.property.SimpleStringProperty;

/**
 * <p>
 * 环境检查结果tableView值对象
 */
public class EnvCheckResultsTableVO {

    public static String SNUM = "snum";
    public static String IP = "ip";
    public static String OIP = "oip";
    public static String FNAME = "fname";
    public static String STATUS = "status";
    public static String FPATH = "fpath";
    public static String OFPATH = "ofpath";
    public static String COMPARE = "compare";
    public static String FSIZE = "fsize";
    public static String OFSIZE = "ofsize";
    public static String FLMTIME = "flmtime";
    public static String OFLMTIME = "oflmtime";

    /**
     * The ip, fpath, fsize and flmtime columns each have an o-prefixed twin; status and compare
     * stand alone.
     */
    private SimpleStringProperty snum = new SimpleStringProperty();
    private SimpleStringProperty ip = new SimpleStringProperty();
    private SimpleStringProperty oip = new SimpleStringProperty();
    private SimpleStringProperty fname = new SimpleStringProperty();
    private SimpleStringProperty status = new SimpleStringProperty();
    private SimpleStringProperty fpath = new SimpleStringProperty();
    private SimpleStringProperty ofpath = new SimpleStringProperty();
    private SimpleStringProperty compare = new SimpleStringProperty();
    private SimpleStringProperty fsize = new SimpleStringProperty();
    private SimpleStringProperty ofsize = new SimpleStringProperty();
    private SimpleStringProperty flmtime = new SimpleStringProperty();
    private SimpleStringProperty oflmtime = new SimpleStringProperty();

    /**
     * Reads through whichever property object is current, so after setSnum(SimpleStringProperty)
     * it returns the new object's value.
     */
    public String getSnum() {
        return snum.get();
    }

    public SimpleStringProperty snumProperty() {
        return snum;
    }

    public void setSnum(String snum) {
        this.snum.set(snum);
    }

    /**
     * Replaces the property object outright; passing null makes getSnum, snumProperty users and
     * setSnum(String) fail with NullPointerException afterwards.
     */
    public void setSnum(SimpleStringProperty snum) {
        this.snum = snum;
    }

    public String getIp() {
        return ip.get();
    }

    public SimpleStringProperty ipProperty() {
        return ip;
    }

    /**
     * From this column on, the property-taking setter is declared before the String one, but the
     * two behave exactly as they do for snum.
     */
    public void setIp(SimpleStringProperty ip) {
        this.ip = ip;
    }

    public void setIp(String ip) {
        this.ip.set(ip);
    }

    public String getOip() {
        return oip.get();
    }

    public SimpleStringProperty oipProperty() {
        return oip;
    }

    public void setOip(SimpleStringProperty oip) {
        this.oip = oip;
    }

    public void setOip(String oip) {
        this.oip.set(oip);
    }

    public String getFname() {
        return fname.get();
    }

    public SimpleStringProperty fnameProperty() {
        return fname;
    }

    public void setFname(SimpleStringProperty fname) {
        this.fname = fname;
    }

    public void setFname(String fname) {
        this.fname.set(fname);
    }

    public String getStatus() {
        return status.get();
    }

    public SimpleStringProperty statusProperty() {
        return status;
    }

    public void setStatus(SimpleStringProperty status) {
        this.status = status;
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public String getFpath() {
        return fpath.get();
    }

    public SimpleStringProperty fpathProperty() {
        return fpath;
    }

    public void setFpath(SimpleStringProperty fpath) {
        this.fpath = fpath;
    }

    public void setFpath(String fpath) {
        this.fpath.set(fpath);
    }

    public String getOfpath() {
        return ofpath.get();
    }

    public SimpleStringProperty ofpathProperty() {
        return ofpath;
    }

    public void setOfpath(SimpleStringProperty ofpath) {
        this.ofpath = ofpath;
    }

    public void setOfpath(String ofpath) {
        this.ofpath.set(ofpath);
    }

    public String getCompare() {
        return compare.get();
    }

    public SimpleStringProperty compareProperty() {
        return compare;
    }

    public void setCompare(SimpleStringProperty compare) {
        this.compare = compare;
    }

    public void setCompare(String compare) {
        this.compare.set(compare);
    }

    /**
     * Sizes, like the modification times further down, are kept as strings, so whoever fills the
     * row decides their format; nothing here parses them.
     */
    public String getFsize() {
        return fsize.get();
    }

    public SimpleStringProperty fsizeProperty() {
        return fsize;
    }

    public void setFsize(SimpleStringProperty fsize) {
        this.fsize = fsize;
    }

    public void setFsize(String fsize) {
        this.fsize.set(fsize);
    }

    public String getOfsize() {
        return ofsize.get();
    }

    public SimpleStringProperty ofsizeProperty() {
        return ofsize;
    }

    public void setOfsize(SimpleStringProperty ofsize) {
        this.ofsize = ofsize;
    }

    public void setOfsize(String ofsize) {
        this.ofsize.set(ofsize);
    }

    public String getFlmtime() {
        return flmtime.get();
    }

    public SimpleStringProperty flmtimeProperty() {
        return flmtime;
    }

    public void setFlmtime(SimpleStringProperty flmtime) {
        this.flmtime = flmtime;
    }

    public void setFlmtime(String flmtime) {
        this.flmtime.set(flmtime);
    }

    public String getOflmtime() {
        return oflmtime.get();
    }

    public SimpleStringProperty oflmtimeProperty() {
        return oflmtime;
    }

    public void setOflmtime(SimpleStringProperty oflmtime) {
        this.oflmtime = oflmtime;
    }

    /**
     * A new column needs a constant, a field and the same four accessors, or its key will not line
     * up with its property accessor.
     */
    public void setOflmtime(String oflmtime) {
        this.oflmtime.set(oflmtime);
    }
}
