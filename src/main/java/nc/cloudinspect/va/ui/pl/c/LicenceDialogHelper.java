package nc.cloudinspect.va.ui.pl.c;

/**
 * The name the callers use for the licence dialog helpers; Cltt holds their bodies.
 */
public class LicenceDialogHelper extends Cltt {
}
