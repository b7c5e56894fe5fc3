package org.wellarel.html.util;

import org.wellarel.melvatro.PD4ProgressListener;

/**
 * Turns the steps of a conversion into percentages for a PD4ProgressListener. setProgress()
 * reports a stage; between two stages, advance() reports each of the units set by setTotal()
 * (the blocks being laid out) as a share of the way to the next stage.
 */
public class ProgressMeter {

    private PD4ProgressListener listener;
    private int count;
    private int total;
    private int done;
    private int percent;

    public ProgressMeter(PD4ProgressListener listener, int count) {
        this.listener = listener;
        this.count = count;
    }

    /** Number of documents being converted. */
    public int getCount() {
        return count;
    }

    public void setTotal(int total) {
        this.total = total;
        this.done = 0;
    }

    public void setProgress(int percent, String note) {
        this.percent = percent;
        listener.progressUpdate(percent, note);
    }

    /** One more unit of the total is done on the way to the stage nextPercent. */
    public void advance(int nextPercent, String note) {
        if (total <= 0 || done >= total) {
            return;
        }
        done++;
        listener.progressUpdate(percent + (nextPercent - percent) * done / total, note);
    }
}
