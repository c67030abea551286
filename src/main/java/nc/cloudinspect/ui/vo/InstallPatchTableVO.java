/*
 * Turns one patch record from the patch service into a table row, filling eight observable string
 * columns and keeping a PatchVO built from the same record. The patch constructor replaces an
 * empty name, code, bill number or source with "--". It turns the three integer flags into "是"
 * (yes) or "否" (no) and marks the row as referenced when an install state is present. The other
 * setters and the no-arg constructor let callers build or adjust rows directly; the property
 * setters replace the object and detach earlier bindings.
 */
package nc.cloudinspect.ui.vo;

import com.galnovex.sop.patch.client.dto.PatchDisplayForClient;

import javafx.beans.property.SimpleStringProperty;

import nc.cloudinspect.service.utils.StringUtils;
import nc.cloudinspect.service.vo.PatchVO;

public class InstallPatchTableVO {

    /**
     * Column keys, each spelled like its field and its xxxProperty() accessor.
     */
    public static String ID = "id";
    public static String NAME = "name";
    public static String CODE = "code";
    public static String DEPLOY = "deploy";
    public static String ISSP = "issp";
    public static String ISMP = "ismp";
    public static String BILLNO = "billno";
    public static String SOURCE = "source";

    private SimpleStringProperty id = new SimpleStringProperty();
    private SimpleStringProperty name = new SimpleStringProperty();
    private SimpleStringProperty code = new SimpleStringProperty();
    private SimpleStringProperty deploy = new SimpleStringProperty();
    private SimpleStringProperty issp = new SimpleStringProperty();
    private SimpleStringProperty ismp = new SimpleStringProperty();
    private SimpleStringProperty billno = new SimpleStringProperty();
    private SimpleStringProperty source = new SimpleStringProperty();

    /**
     * The patch data behind this row; it is not a column, but it travels with the row for later
     * use.
     */
    private PatchVO pvo;
    /**
     * Starts false and is set to true only by the patch constructor; nothing here resets it.
     */
    private boolean isrefered = false;

    /**
     * Placeholder shown in a column whose source value is empty.
     */
    private String defaultStr = "--";

    public String getId() {
        return id.get();
    }

    public SimpleStringProperty idProperty() {
        return id;
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public void setId(SimpleStringProperty id) {
        this.id = id;
    }

    public String getName() {
        return name.get();
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public void setName(SimpleStringProperty name) {
        this.name = name;
    }

    public String getCode() {
        return code.get();
    }

    public SimpleStringProperty codeProperty() {
        return code;
    }

    public void setCode(String code) {
        this.code.set(code);
    }

    public void setCode(SimpleStringProperty code) {
        this.code = code;
    }

    public String getDeploy() {
        return deploy.get();
    }

    public SimpleStringProperty deployProperty() {
        return deploy;
    }

    public void setDeploy(String deploy) {
        this.deploy.set(deploy);
    }

    public void setDeploy(SimpleStringProperty deploy) {
        this.deploy = deploy;
    }

    public String getIssp() {
        return issp.get();
    }

    public SimpleStringProperty isspProperty() {
        return issp;
    }

    public void setIssp(String issp) {
        this.issp.set(issp);
    }

    public void setIssp(SimpleStringProperty issp) {
        this.issp = issp;
    }

    public String getIsmp() {
        return ismp.get();
    }

    public SimpleStringProperty ismpProperty() {
        return ismp;
    }

    public void setIsmp(String ismp) {
        this.ismp.set(ismp);
    }

    public void setIsmp(SimpleStringProperty ismp) {
        this.ismp = ismp;
    }

    public String getBillno() {
        return billno.get();
    }

    public SimpleStringProperty billnoProperty() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno.set(billno);
    }

    public void setBillno(SimpleStringProperty billno) {
        this.billno = billno;
    }

    public String getSource() {
        return source.get();
    }

    public SimpleStringProperty sourceProperty() {
        return source;
    }

    public void setSource(String source) {
        this.source.set(source);
    }

    public void setSource(SimpleStringProperty source) {
        this.source = source;
    }

    public PatchVO getPvo() {
        return pvo;
    }

    public void setPvo(PatchVO pvo) {
        this.pvo = pvo;
    }

    public boolean isIsrefered() {
        return isrefered;
    }

    public void setIsrefered(boolean isrefered) {
        this.isrefered = isrefered;
    }

    public InstallPatchTableVO() { }

    /**
     * Each column is filled in declaration order from the matching patch field, with fallbacks
     * applied before the setter call, so no text column except id can end up null.
     */
    public InstallPatchTableVO(PatchDisplayForClient patch) {
        // The id is copied as given with no placeholder, so an empty or null key stays that way.
        setId(patch.getPk_patch());
        String name = patch.getPatch_name();
        if (StringUtils.isEmpty(name)) {
            name = defaultStr;
        }
        setName(name);
        String code = patch.getPatch_code();
        if (StringUtils.isEmpty(code)) {
            code = defaultStr;
        }
        setCode(code);
        // Only an Integer equal to 1 gives "是"; null, 0, 2 or any other value gives "否". The null
        // check comes first because unboxing a null Integer for the == 1 test would throw.
        Integer deploy = patch.getIs_needdeploy();
        if (deploy != null && deploy == 1) {
            setDeploy("是");
        } else {
            setDeploy("否");
        }
        Integer safety = patch.getIs_safety();
        if (safety != null && safety == 1) {
            setIssp("是");
        } else {
            setIssp("否");
        }
        Integer necessary = patch.getIs_necessary();
        if (necessary != null && necessary == 1) {
            setIsmp("是");
        } else {
            setIsmp("否");
        }
        // Bill number fallback: extsys_no, then problem_no, then "--". For example, an empty
        // extsys_no with problem_no "P1" gives "P1", and both empty gives "--".
        String billno = patch.getExtsys_no();
        if (StringUtils.isEmpty(billno)) {
            billno = patch.getProblem_no();
            if (StringUtils.isEmpty(billno)) {
                billno = defaultStr;
            }
        }
        setBillno(billno);
        String source = patch.getGenerate();
        if (StringUtils.isEmpty(source)) {
            source = defaultStr;
        }
        setSource(source);

        // Built from the raw patch, not from the defaulted column values above.
        PatchVO pvo = new PatchVO(patch);
        setPvo(pvo);
        // Any non-empty install state counts; its actual value is not examined.
        String install_state = patch.getInstall_state();
        if (StringUtils.isNotEmpty(install_state)) {
            setIsrefered(true);
        }
    }
}
