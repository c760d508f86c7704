// Stand-in for the igexin (Getui) push SDK's tag: a name the device is grouped under.
package com.igexin.sdk;

public class Tag {
	private String name;

	public Tag() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
