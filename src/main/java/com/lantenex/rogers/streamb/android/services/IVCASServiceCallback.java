/*
 * Receives VCASService error codes and external display connection changes.
 */
package com.lantenex.rogers.streamb.android.services;

public interface IVCASServiceCallback {
	public void VCASError(int errorCode);
	public void ExternalDisplayStateChanged(boolean isExternalConnected);
}
