/*
 * An empty class in the play package, with no fields or methods.
 */
package com.lorrazo.hkep.filpclassroom.play;

public class VideoLoadingDialog {

}
