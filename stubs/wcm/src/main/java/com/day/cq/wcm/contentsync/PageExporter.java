// Stand-in for the content platform's page exporter service, with only the members this project calls.
package com.day.cq.wcm.contentsync;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;

import java.io.IOException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;

public interface PageExporter {
	void export(Page page, SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws WCMException, IOException;
}
