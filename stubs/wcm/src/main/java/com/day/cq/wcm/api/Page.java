// Stand-in for the content platform's page type, with only the members this project calls.
package com.day.cq.wcm.api;

public interface Page {
	String getTitle();
}
