/*
 * Three latency choices given at native init and returned by getLatency.
 */
package com.ellenia.syncnowafp;

public enum IdentificationLatency {
	LONG,
	MEDIUM,
	SHORT
}
