package com.dorsalio.mdfsdas.sarewe;

/** Told which photo of a photo index was tapped. */
public interface PhotoClickListener {
    /**
     * The index is the tapped photo's position in the index.
     */
    void onItemClick(int index);
}
