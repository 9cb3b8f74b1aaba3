/*
 * Holds the state of a recording session in one lazily created static instance: the running shape
 * id, the recorded time, a pause flag, an out-of-memory flag and an image count. It also shows the
 * out-of-memory dialog and converts widths by a fixed ratio.
 */
package com.lorrazo.hkep.filpclassroom.data;

import android.content.Context;

import com.model.Defines;
import com.lorrazo.hkep.R;

public class OperationHandler {
    public int shapeid = 0;// each start a new one shapeid in current page
    public long time = 0; // total time when record video
    public boolean isPause = true; // is pause play music and video
    public boolean isOutofMemory = false; // is display the dialog
    public int maxImgCount = 0; // the max count of bg count

    public static OperationHandler mOperationHandler;

    public static OperationHandler getInstance() {
        if (mOperationHandler == null) {
            mOperationHandler = new OperationHandler();
        }
        return mOperationHandler;
    }


    /**
     * Advances to the next shape id; resetShapeId returns it to 0.
     */
    public void changeShapeId() {
        shapeid++;
    }

    public void resetShapeId() {
        shapeid = 0;
    }

    public void setShapeId(int shapeid) {
        this.shapeid = shapeid;
    }

    public int getShapeId() {
        return shapeid;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }

    public boolean getIsPause() {
        return isPause;
    }

    public void setIsOutofMemory(boolean isOutofMemory) {
        this.isOutofMemory = isOutofMemory;
    }

    public boolean getIsOutofMemory() {
        return isOutofMemory;
    }

    public void setMaxImgCount(int count) {
    }

    public int getMaxImgCount() {
        return maxImgCount;
    }

    /**
     * Shows the message, requests garbage collection, sets the flag and then sends 100003 to
     * VideoRecordManager; if an earlier step throws, the later ones are skipped silently.
     */
    public void showOutofMemoryDialog(Context context) {
        try {
            Defines.showMsgDialog(context, R.string.out_of_memory);
            System.gc();
            isOutofMemory = true;
            // stop the running record
            VideoRecordManager.getInstance().sendMessage(100003, new Object());
        } catch (Exception e) {

        }
    }

    /**
     * Scales against a base width of 690, so 345 gives 0.5 and 1380 gives 2.0.
     */
    public float getRealParamsScale(int width) {
            return (float) width / 690.0F;
    }

    public int getRealWidth(int width) {
        if (width == 0)
            return 0;
            // Multiplies by 966/690 and truncates to int: 345 gives 0.5 × 966 = 483.
            return (int)((float) (width / 690.0F) * 966.0F);
    }

}
