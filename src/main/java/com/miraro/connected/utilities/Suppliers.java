package com.miraro.connected.utilities;

import java.util.function.Supplier;

/**
 * Creates a value through a Supplier.
 */
public final class Suppliers {

	private Suppliers() {
	}

	public static <T> T create(Supplier<T> supplier) {
		return supplier.get();
	}
}
