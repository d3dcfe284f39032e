/*
 * Stand-in for the kernel switch observer's change handler (a device library that no registry
 * serves); see HDMIObserver.
 */
package com.nkahoang.kernelswitchobserver;

public interface UEventStateChangeHandler {
	void OnUEventStateChange(String newState);
}
