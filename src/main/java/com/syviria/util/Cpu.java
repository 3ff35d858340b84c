package com.syviria.util;

import android.os.Build;

/**
 * The processor family, an index into GameActivity.abiSuffixes: 0 ARM, 1 ARMv7, 2 x86, 3 MIPS.
 */
public final class Cpu {
	public static int getFamily() {
		String abi = Build.CPU_ABI;
		return abi.startsWith("x86") ? 2 : abi.startsWith("mips") ? 3
				: abi.startsWith("armeabi-v7") || abi.startsWith("arm64") ? 1 : 0;
	}
}
