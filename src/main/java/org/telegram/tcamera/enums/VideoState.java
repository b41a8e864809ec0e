/*
 * Lists the playback states of a video: playing, stopped or paused.
 */
package org.telegram.tcamera.enums;

public enum VideoState
{
	PLAYING,
	STOPPED,
	PAUSED
}
