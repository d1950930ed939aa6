// Stands in for the Windows registry library (a value read from a key).
package ca.beq.util.win32.registry;

public class RegistryValue {
	private final Object data;

	RegistryValue(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
