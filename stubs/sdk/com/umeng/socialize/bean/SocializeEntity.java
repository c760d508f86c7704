// Stand-in for the Umeng social SDK's share record, handed to SnsPostListener.onComplete; the app
// reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
	private final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getDescriptor() {
		return descriptor;
	}
}
