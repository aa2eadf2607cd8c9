/*
 * Receives a source id's model name and label list, or an error text.
 */
package com.galvoto.kiddocode.api;

import java.util.List;

public interface LabelsListener extends ApiListener {
	
	abstract void onSuccess (String id, String model, List<String> labels);
	abstract void onError (String error);
}
