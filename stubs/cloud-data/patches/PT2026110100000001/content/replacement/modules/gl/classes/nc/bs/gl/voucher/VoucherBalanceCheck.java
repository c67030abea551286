package nc.bs.gl.voucher;

/**
 * Checks on the server that a voucher's debit and credit totals balance before it is saved.
 */
public class VoucherBalanceCheck {

	/** Allowed rounding difference between the two totals. */
	private static final double TOLERANCE = 0.005;

	public static boolean isBalanced(double debit, double credit) {
		return Math.abs(debit - credit) < TOLERANCE;
	}
}
