/* Stands in for the Windows registry library's native part, jRegistryKey.dll. The reader loads it
 * with System.load before it reads the registry; the build compiles this file with gcc into a
 * shared library under that name. The registry itself is the Java stand-in in ca.beq.util.win32.registry. */

/* Called by the JVM when the library is loaded: asks for JNI 1.8. */
int JNI_OnLoad(void *vm, void *reserved)
{
	return 0x00010008;
}
