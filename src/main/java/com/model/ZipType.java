/*
 * Four states an unzip task reports; the enum itself enforces no order among them.
 */
package com.model;

/**
 * Stages of an unzip task, reported to the UI by ZipTaskManager and VideoZipHandler.
 */
public enum ZipType {
	ZipType_Start,
	ZipType_Finished,
	ZipType_Canceled,
	ZipType_Error,
}
