// Stand-in for the igexin (Getui) push SDK's tag: a name the device is grouped under.
package com.igexin.sdk;

public class Tag {

	/**
	 * The name is dropped in this stub, unlike the Getui SDK's Tag, which keeps it.
	 */
	public void setName(String name) {
	}
}
