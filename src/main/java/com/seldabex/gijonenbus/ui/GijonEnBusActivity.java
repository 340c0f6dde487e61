/*
 * Callbacks an activity offers for status messages and for learning that a data type is ready.
 */
package com.seldabex.gijonenbus.ui;

public interface GijonEnBusActivity {
    void showErrorMessage(final String msg);
    void showWarningMessage(final String msg);
    void showInfoMessage(final String msg);
    void hideMessages();
    void onInformationReady(int dataType);
}
