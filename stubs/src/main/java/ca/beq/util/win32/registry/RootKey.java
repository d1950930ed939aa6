// Stands in for the Windows registry library (its root keys): the reader only reads under HKEY_CURRENT_USER.
package ca.beq.util.win32.registry;

public enum RootKey {
	HKEY_CURRENT_USER
}
