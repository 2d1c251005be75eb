/*
 * Holds the filter text and an integer flag for one RSS setting; MyDbAdapter serializes it into
 * rss_filters under that setting's id.
 */
package com.TorvoVio.aDownloader.mydb;

import java.io.Serializable;

public class RssFeedFilterItem implements Serializable {
	private static final long serialVersionUID = 3L;
    public String rss_setting_id;
    public String filter_strings;
    public int is_regular_expression;

    RssFeedFilterItem(String _rss_setting_id, String filter_strings, int is_regular_expression) {
    	this.rss_setting_id = _rss_setting_id;
    	this.filter_strings = filter_strings;
    	this.is_regular_expression = is_regular_expression;
    }
}
