/*
 * Runs sample OGNL expressions through Reflector against an instance of this class and prints the
 * results. The getters and the nested support classes are there only for those expressions to
 * reach.
 */
package ch.dunes.reflection;

public class ReflectorTest {
	
	/*
	 * =========================
	 * Can be called in OGNL
	 * =========================
	 */
	
	
	public PseudoClass getOther() {
		return new PseudoClass();
	}
	public String localTest0() {
		// The returned value itself includes the quote characters, so they appear in the printed
		// result.
		return "\"LOCAL HELLO\"";
	}
	public String localTest1() {
		return null;
	}
	
	public String getString() {
		return "value1";
	}
	
	public VirtualMachine getVirtualMachine() {
		return new VirtualMachine();
	}

	
	/*
	 * =========================
	 * Support classes for test
	 * =========================
	 */

	
	public static class VirtualMachine {
		public VmConfig getConfig() {
			return new VmConfig();
		}	
	}

	public static class VmConfig {
		public boolean isTemplate() {
			return true;
		}
	}

	public static class PseudoClass {
		public String aTest0() {
			return null;
		}
		public String aTest1(String param) {
			return "2-"+param;
		}
		public String aTest2(String param1, String param2) {
			return ">> "+param1+" AND "+param2;
		}
		public String aTest3(String param1, String param2, String param3) {
			return ">> "+param1+" AND "+param2+" AND ALSO "+param3;
		}
	}
	
	
	/**
	 * The Actual Test Stuff !
	 */
	public static void main(String[] args) {
		ReflectorTest me = new ReflectorTest();
		try {
			
			Object result = Reflector.invokeExpressionOnTarget("getOther().aTest1('Yoman')", me);
			System.out.println(">> "+result);
			result = Reflector.invokeExpressionOnTarget("localTest0()", me);
			System.out.println(">> "+result);
			result = Reflector.invokeExpressionOnTarget("localTest1()", me);
			System.out.println(">> "+result);
			
			// #this is the root object; virtualMachine resolves through getVirtualMachine and
			// template through isTemplate. The first clause compares 2 with 4, which is false, so
			// the expression yields false whatever the other clauses give.
			System.out.println(Reflector.invokeExpressionOnTarget("(1*2 >= 5-1) && (getString() == 'value1') && (#this.virtualMachine.getConfig().template == true)", me));

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
