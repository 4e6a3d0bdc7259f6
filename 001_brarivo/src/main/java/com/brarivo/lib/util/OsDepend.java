/*
 * Static helpers for platform-specific work. They detect Windows from os.name and request 1 ms
 * timer resolution through winmm via the foreign function API. They also build a command line that
 * starts another main class in a fresh JVM using the same java binary, JVM options and class path.
 */
package com.brarivo.lib.util;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OsDepend {
	public static void setupHighPrecisionTimer(){
		// On other platforms this returns at once with no effect.
		if (!OsDepend.isWindows()) return; // For windows is only supported.

		try {
			Linker linker = Linker.nativeLinker();
			var winmm = SymbolLookup.libraryLookup("winmm", Arena.global());
			MethodHandle timeBeginPeriod = linker.downcallHandle(
					winmm.find("timeBeginPeriod").orElseThrow(),
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
			// invokeExact needs the exact (int)int signature, hence the int argument and cast. The
			// returned status is not checked.
			var result = (int)timeBeginPeriod.invokeExact(1);
		}catch(Throwable ex){
			System.err.printf("Failed to execute timeBeginPeriod(): %s\n", ex.getMessage());
		}
	}

	public static Path getJavaExecutable(){
		String javaHome = System.getProperty("java.home");
		String javaExe = isWindows() ? "java.exe" : "java";
		return Path.of(javaHome, "bin", javaExe);
	}

	public static List<String> makeNewJavaCommand(Class<?> myMainClass, Class<?> targetMainClass, String... args){
		var allArgs = new ArrayList<String>();
		allArgs.add(OsDepend.getJavaExecutable().toString());

		var mx = ManagementFactory.getRuntimeMXBean();
		// These are the JVM options, not program arguments, so settings like -Xmx1g carry over.
		// Example result: [.../bin/java, -Xmx1g, -cp, <class path>, pkg.Target, a, b].
		for(var jvmArg : mx.getInputArguments()){
			allArgs.add(jvmArg);
		}
		allArgs.add("-cp");
		allArgs.add(System.getProperty("java.class.path"));
		allArgs.add(targetMainClass.getName());
		allArgs.addAll(Arrays.asList(args));
		return allArgs;
	}

	public static boolean isWindows(){
		// This is a case-insensitive substring test, so "Windows 11" matches.
		var os = System.getProperty("os.name").toLowerCase();
		return (os.contains("win"));
	}
}
