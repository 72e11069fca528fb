// Stand-in for the content platform's page exporter service: writes a zip holding one text file
// with the page's title and resource path.
package com.lanvadex.wcmhost;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.contentsync.PageExporter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;

public class ZipPageExporter implements PageExporter {
	@Override
	public void export(Page page, SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws IOException {
		ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
		zip.putNextEntry(new ZipEntry(page.getTitle() + "/page.txt"));
		String text = "title: " + page.getTitle() + "\npath: " + request.getResource().getPath() + "\n";
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.finish();
	}
}
