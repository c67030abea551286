/*
 * A checked exception that carries only a message supplied by the caller, with no cause.
 */
package nc.cloudinspect.ui.patch.validjudge;

public class SourceNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    public SourceNotFoundException(String msg){
        super(msg);
    }
}
