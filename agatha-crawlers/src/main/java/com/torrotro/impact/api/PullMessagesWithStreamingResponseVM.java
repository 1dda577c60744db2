/*
 * Pulled messages, starting empty, so an answer without messages reads as nothing to do.
 */
package com.torrotro.impact.api;

import java.util.ArrayList;
import java.util.List;

public class PullMessagesWithStreamingResponseVM {

  private List<CrawlerMessageWithCredentials> messages = new ArrayList<>();

  public List<CrawlerMessageWithCredentials> getMessages() {
    return messages;
  }
}
