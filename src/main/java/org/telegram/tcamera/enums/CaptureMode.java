/*
 * Lists photo and video modes and the start and end events of normal and long-tap recording.
 */
package org.telegram.tcamera.enums;

public enum CaptureMode
{
	SHOT,
	TAKE_SHOT,
	VIDEO,
	START_RECORDING,
	END_RECORDING,
	START_LONG_TAP_RECORDING,
	END_LONG_TAP_RECORDING
}
