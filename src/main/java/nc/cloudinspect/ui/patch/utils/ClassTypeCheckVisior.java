/*
 * ASM visitor that keeps only the ACC_INTERFACE bit of the visited class's access flags, so
 * getAcc_type returns that flag's value for interfaces and 0 for anything else.
 */
package nc.cloudinspect.ui.patch.utils;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class ClassTypeCheckVisior extends ClassVisitor {

	private int acc_type;
	
	
	public ClassTypeCheckVisior(int api) {
		super(api);
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		acc_type = access & Opcodes.ACC_INTERFACE;
	}
	
	public int getAcc_type(){
		return acc_type;
	}

	

}
