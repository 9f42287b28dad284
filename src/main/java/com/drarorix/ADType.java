/*
 * Integer codes that ADFactory uses as ad-type map keys; WOOBOO has no case there.
 */
package com.drarorix;

interface ADType {
	public static final int YOUMI = 0;
	public static final int WOOBOO = 1;
	public static final int ND = 2;
	public static final int UUCUN = 3;
}
