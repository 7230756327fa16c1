/*
 * Stand-in for the outside collector SDK's WrapData, which no registry serves: one report of what
 * CollectorManager collected, and the server's answer to it once handed back.
 */
package com.data.carrier;

public class WrapData {

	private final byte[] mReport;

	String mResponse;

	WrapData(byte[] report) {
		mReport = report;
	}

	public byte[] getReport() {
		return mReport;
	}
}
