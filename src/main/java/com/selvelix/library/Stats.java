/*
 * Runtime-retained marker naming a method's status value and how to encode it.
 */
package com.selvelix.library;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Stats {
	String name(); 
	/**
	 * Matched case-insensitively to float, integer, boolean, timestamp or string; any other type
	 * sends four zero bytes.
	 */
	String type();
}
