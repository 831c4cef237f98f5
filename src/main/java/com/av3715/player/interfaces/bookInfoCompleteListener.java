/*
 * Callback delivering a doBookInfo once its book information is complete.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.doBookInfo;

public interface bookInfoCompleteListener {
    public void onBookInfoComplete(doBookInfo bookInfo);
}
