/*
 * Callback reporting whether issuing a book's content succeeded, with its id.
 */
package com.av3715.player.interfaces;

public interface issueContentCompleteListener {
    void onIssueContentComplete(Boolean success, String bookId);
}
