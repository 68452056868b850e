package tr.com.ellatix.flashlightmobil.croller;

/**
 * Receives progress and touch events from a Croller. Every implementation must supply all three
 * methods, as none has a default.
 */
public interface OnCrollerChangeListener {

    /**
     * The onProgressChanged callback will be invoked when progress is changed.
     *
     * @param croller  the Croller View whose progress has changed
     * @param progress the current progress position.
     */
    void onProgressChanged(Croller croller, int progress);


    /**
     * The onStartTrackingTouch callback will be invoked when user touch the
     * croller.
     *
     * @param croller the Croller View in which the progress has changed
     */
    void onStartTrackingTouch(Croller croller);

    /**
     * The onStopTrackingTouch callback will be invoked when user's finger is
     * released from Croller.
     *
     * @param croller the Croller View in which the progress has changed
     */
    void onStopTrackingTouch(Croller croller);
}
