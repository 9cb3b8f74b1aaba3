/*
 * Empty Serializable base type for the operation payloads held in DataBase.data.
 */
package com.lorrazo.hkep.filpclassroom.data;

import java.io.Serializable;

public class Data implements Serializable {
}
