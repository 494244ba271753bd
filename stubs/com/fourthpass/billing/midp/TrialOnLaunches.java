/*
 * Billing stand-in for the trial SDK, which no registry serves: the game may be launched
 * TRIAL_LAUNCHES times, counted in the RMS record store "TrialLaunches". Nothing here buys the
 * game, so once the launches are used up it stays locked.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    /** Launches allowed before the trial is over. */
    public static final int TRIAL_LAUNCHES = 10;

    /**
     * True when the trial launches are used up; the trial-over screen is then put on the MIDlet's
     * display.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (launches(0) < TRIAL_LAUNCHES) {
            return false;
        }
        Form over = new Form("Trial over");
        over.append("The " + TRIAL_LAUNCHES + " trial launches are used up.");
        Display.getDisplay(midlet).setCurrent(over);
        return true;
    }

    /** Counts the launch that has just passed expirationOnLaunches. */
    public static void setIsCheckedExpiration() {
        launches(1);
    }

    /**
     * Adds step to the stored count and returns the new count; a store that can't be read counts
     * as used up.
     */
    private static int launches(int step) {
        try {
            RecordStore store = RecordStore.openRecordStore("TrialLaunches", true);
            byte[] count = store.getNumRecords() == 0 ? new byte[1] : store.getRecord(1);
            count[0] += step;
            if (store.getNumRecords() == 0) {
                store.addRecord(count, 0, 1);
            } else {
                store.setRecord(1, count, 0, 1);
            }
            store.closeRecordStore();
            return count[0];
        } catch (Exception e) {
            return TRIAL_LAUNCHES;
        }
    }
}
