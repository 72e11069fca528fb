/*
 * Serves GET requests for cq:Page resources with the "export" selector and "zip" extension by
 * streaming the page as a zip download through the injected PageExporter. doGet delegates to
 * exportCustom, which resolves the page, sets the zip headers and then hands the request and
 * response to the exporter. Export failures are logged and rethrown. The bind and unbind methods
 * set and clear the shared exporter field.
 */
package com.syrorio.pageexporter.servlets;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.contentsync.PageExporter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The high service.ranking gives this registration precedence over lower-ranked services
 * registered for the same request pattern.
 */
@Properties(value = { @Property(name = "service.description", value ="Page Export Servlet1"),
		@Property(name = "service.ranking", intValue = 100000) })

@Component(metatype = false)
@SlingServlet(
    methods = { "GET" },
    resourceTypes = { "cq:Page" },
    selectors = { "export" },
    extensions = { "zip" },
    generateComponent = false
)
public class PageExporterOverride extends SlingSafeMethodsServlet {
	private static final long serialVersionUID = 46862471784503008L;

	private static final Logger log = LoggerFactory.getLogger(PageExporterOverride.class);
	
    @Reference
    private PageExporter exporter;

    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
    	exportCustom(request, response);
    }
    
	// Synchronized on the servlet instance, so concurrent zip downloads run one after another.
	public synchronized void exportCustom(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException {
		Resource res = request.getResource();
		Page page = res.adaptTo(Page.class);

		// When the resource does not adapt to a Page, the reply is 204 with no body and the
		// exporter is never called.
		if (page == null) {
			// no page to export
			response.sendError(HttpServletResponse.SC_NO_CONTENT);
			return;
		}
		
		// A page without a title is named after its resource.
		String fileName = page.getTitle() != null ? page.getTitle() : res.getName();
		// send response headers
		response.setContentType("application/zip");
		// For example, a title "About Us" yields the header value attachment;filename=About
		// Us.zip.
		response.setHeader("Content-Disposition", "attachment;filename=" + fileName + ".zip");

		// The headers are set before this call so they go out ahead of the body the exporter
		// writes.
		try {
			exporter.export(page, request, response);
		} catch (WCMException e) {
			log.error("Page export failed: ", e);
			throw new ServletException(e);
		}
	}


    protected void bindExporter(PageExporter exporter) {
        this.exporter = exporter;
    }

    protected void unbindExporter(PageExporter exporter) {
        // Clears the field only when the departing exporter is the current one, so a newer binding
        // is not wiped.
        if (this.exporter == exporter) {
            this.exporter = null;
        }
    }
}
