/*
 * Holds process-wide tallies of comparison results. CompareDirs increments these counts for each
 * file missing on one side or differing between servers. It also holds two flags that are only set
 * and read here. Counters are only ever incremented by comparisons, so clear must run between runs
 * for the counts to cover one run.
 */
package nc.cloudinspect.ui.patch.utils;

/**
 * 实现单例
 */
public class CompareResult {

	private boolean onWrite = false;
	/**
	 * Files present only on the other server, counted by CompareDirs.
	 */
	private int selfLost;
	/**
	 * Files present only on the master server.
	 */
	private int otherLost;
	private int notConsistent;
	private boolean isModulesNumCheck = false;
	/**
	 * Created eagerly when the class loads. The private constructor keeps this the only instance.
	 */
	private static CompareResult result = new CompareResult();

	private CompareResult() {

	}

	/**
	 * @return the isModulesNumCheck
	 */
	public boolean isModulesNumCheck() {
		return isModulesNumCheck;
	}

	/**
	 * @param isModulesNumCheck the isModulesNumCheck to set
	 */
	public void setModulesNumCheck(boolean isModulesNumCheck) {
		this.isModulesNumCheck = isModulesNumCheck;
	}

	public static CompareResult getInstance() {
		return result;
	}

	public void addSelfLost() {
		selfLost++;
	}

	public void addOtherLost() {
		otherLost++;
	}

	public void addNotConsistent() {
		notConsistent++;
	}

	public int getSelfLost() {
		return selfLost;
	}

	public void setSelfLost(int selfLost) {
		this.selfLost = selfLost;
	}

	public int getOtherLost() {
		return otherLost;
	}

	public void setOtherLost(int otherLost) {
		this.otherLost = otherLost;
	}

	public int getNotConsistent() {
		return notConsistent;
	}

	public void setNotConsistent(int notConsistent) {
		this.notConsistent = notConsistent;
	}

	public boolean getOnWrite() {
		return onWrite;
	}

	public void setOnWrite(boolean onWrite) {
		this.onWrite = onWrite;
	}

	/**
	 * Resets every counter and both flags to their starting values.
	 */
	public void clear() {
		onWrite = false;
		selfLost = 0;
		otherLost = 0;
		notConsistent = 0;
		isModulesNumCheck = false;
	}
}
