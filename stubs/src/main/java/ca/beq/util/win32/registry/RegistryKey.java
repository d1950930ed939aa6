// Stands in for the Windows registry library (a registry key). On this machine the one key that
// exists is HKEY_CURRENT_USER\...\Explorer\Shell Folders, whose "Fonts" value is the user's font
// folder: the system property registry.fonts.dir, by default ~/.fonts.
package ca.beq.util.win32.registry;

public class RegistryKey {
	private static final String SHELL_FOLDERS = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
	private final RootKey root;
	private final String path;

	public RegistryKey(RootKey root, String path) {
		this.root = root;
		this.path = path;
	}

	public boolean exists() {
		return root == RootKey.HKEY_CURRENT_USER && SHELL_FOLDERS.equals(path);
	}

	/** The Shell Folders key holds only the value the reader asks for, "Fonts". */
	public RegistryValue getValue(String name) {
		// Every name gives this folder, whereas the library reads the value of that name from the
		// registry.
		return new RegistryValue(System.getProperty("registry.fonts.dir", System.getProperty("user.home") + "/.fonts"));
	}
}
