/*
 * Carries seventeen string values as a serializable bean with one plain getter and setter per
 * field and no validation, so every field stays null until set and any string, empty or null, is
 * stored as given.
 */
package nc.cloudinspect.va.vo.pl.pub;

import java.io.Serializable;

public class L implements Serializable {

	/**
	 * The fixed version id lets Java serialization read streams written before a compatible field
	 * change; altering it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 9090495930892133371L;

	/**
	 * Fields come in parallel 0 and 1 sets ($0d/$1d, $0p/$1p, $0k/$1k, and $0pln/$1pln below), and
	 * each set is read and written on its own.
	 */
	private String $0d;
	private String $0p;
	private String $0k;
	private String $1d;
	private String $1p;
	private String $1k;
	private String $tg;
	private String $0pln;
	private String $1pln;
	private String cp;
	private String cc;
	private String cn;
	private String ut;
	private String per;
	private String pho;
	private String mail;
	private String rem;

	
	public String get$0pln() {
		return $0pln;
	}
	public void set$0pln(String $0pln) {
		this.$0pln = $0pln;
	}
	public String get$1pln() {
		return $1pln;
	}
	public void set$1pln(String $1pln) {
		this.$1pln = $1pln;
	}
	public String getCp() {
		return cp;
	}
	public void setCp(String cp) {
		this.cp = cp;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getCn() {
		return cn;
	}
	public void setCn(String cn) {
		this.cn = cn;
	}
	public String getUt() {
		return ut;
	}
	public void setUt(String ut) {
		this.ut = ut;
	}
	public String getPer() {
		return per;
	}
	public void setPer(String per) {
		this.per = per;
	}
	public String getPho() {
		return pho;
	}
	public void setPho(String pho) {
		this.pho = pho;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getRem() {
		return rem;
	}
	public void setRem(String rem) {
		this.rem = rem;
	}

	
	
	/**
	 * Being static, this is not an instance bean property; it only hands back the constant that
	 * serialization uses.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String get$0d() {
		return $0d;
	}
	public void set$0d(String $0d) {
		this.$0d = $0d;
	}
	public String get$0p() {
		return $0p;
	}
	public void set$0p(String $0p) {
		this.$0p = $0p;
	}
	public String get$0k() {
		return $0k;
	}
	public void set$0k(String $0k) {
		this.$0k = $0k;
	}
	public String get$1d() {
		return $1d;
	}
	public void set$1d(String $1d) {
		this.$1d = $1d;
	}
	public String get$1p() {
		return $1p;
	}
	public void set$1p(String $1p) {
		this.$1p = $1p;
	}
	public String get$1k() {
		return $1k;
	}
	public void set$1k(String $1k) {
		this.$1k = $1k;
	}
	public String get$tg() {
		return $tg;
	}
	public void set$tg(String $tg) {
		this.$tg = $tg;
	}

	
}
