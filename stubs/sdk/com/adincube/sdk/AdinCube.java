// Stand-in for the AdinCube ad SDK's entry point: keeps no key and loads nothing.
package com.adincube.sdk;

public class AdinCube {

	public static void setAppKey(String appKey) {
	}
}
