/*
 * Callback that PhotoAdapter invokes when an item's thumbnail or title is tapped.
 */
package com.galvoto.kiddocode.util;

public interface OnItemClickListener
{
	void onItemClick(PhotoItem item);
}
