/*
 * Enumerates three user types as plain constants without fields or methods.
 */
package com.model;

public enum UserType {
	Type_Engine,
	Type_MetedataTools,
	Type_Tagging
}
