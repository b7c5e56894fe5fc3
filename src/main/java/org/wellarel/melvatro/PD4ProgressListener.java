package org.wellarel.melvatro;

/**
 * Receives the rendering progress of a MELVATRO instance (see MELVATRO.monitorProgress()).
 */
public interface PD4ProgressListener {

    /**
     * Called as the rendering goes on.
     *
     * @param percent done so far, 0 to 100
     * @param note what is being done (a document or page count), or null
     */
    public void progressUpdate(int percent, String note);
}
