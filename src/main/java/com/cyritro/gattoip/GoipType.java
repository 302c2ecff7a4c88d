/*
 * Names value kinds: unknown, the primitives, strings and byte arrays.
 */
package com.cyritro.gattoip;

public enum GoipType
{
	UNKNOWN,
	BOOLEAN,
	BYTE,
	SHORT,
	INT,
	LONG,
	FLOAT,
	DOUBLE,
	STRING,
	BYTE_ARRAY
}
