package com.zentenia.core;

import java.nio.ByteBuffer;

/**
 * Buffers outside the Java heap for the camera frames (natively allocated before; plain Java now).
 */
public class AllocationMemory {

	/** A direct buffer of size bytes, not held by any global reference. */
	public static Object allocNativeBufferWithoutGlobal(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	/** Nothing to release by hand: a direct buffer's memory is freed once the buffer is no longer referenced. */
	public static void freeNativeBufferWithoutGlobal(ByteBuffer buffer) {
	}
}
