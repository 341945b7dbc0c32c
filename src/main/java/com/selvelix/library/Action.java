package com.selvelix.library;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of the ACTION class as a remote action.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
	/**
	 * Name of the action, matched ignoring case.
	 */
	String name();
	/**
	 * Names of the arguments, in the order of the method's parameters.
	 */
	String[] argumentNames() default {};
	/**
	 * Types of the arguments: float, integer, boolean, timestamp or string.
	 */
	String[] argumentTypes() default {};
}
