/*
 * Receives one page of file URLs with its page number and total, or an error.
 */
package com.galvoto.kiddocode.api;

import java.util.List;

public interface PagingListener extends ApiListener {
	abstract void onSuccess (String folderId, int page, int total, List<String> photos);
	abstract void onError (String error);
}
