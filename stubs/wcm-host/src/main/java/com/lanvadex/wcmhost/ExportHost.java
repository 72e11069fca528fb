// Stand-in for the content platform's servlet host: does its part for one GET <page>.export.zip.
package com.lanvadex.wcmhost;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.contentsync.PageExporter;
import com.syrorio.pageexporter.servlets.PageExporterOverride;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;

/**
 * Args: output directory (default target/export), then a page title (default "Spring Sale") or
 * --not-a-page for a resource that does not adapt to a page. Writes status.txt, headers.txt and
 * body.zip (empty when there is no body) to the output directory.
 */
public final class ExportHost {
	private ExportHost() {
	}

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(args.length > 0 ? args[0] : "target/export");
		String title = args.length > 1 ? args[1] : "Spring Sale";

		PageExporterOverride servlet = new PageExporterOverride();
		callBindMethod(servlet, "bindExporter", new ZipPageExporter());
		MockSlingHttpServletResponse response = export(servlet, "--not-a-page".equals(title) ? null : title);

		StringBuilder headers = new StringBuilder();
		if (response.getContentType() != null) {
			headers.append("Content-Type: ").append(response.getContentType()).append('\n');
		}
		for (String name : response.getHeaderNames()) {
			for (String value : response.getHeaders(name)) {
				headers.append(name).append(": ").append(value).append('\n');
			}
		}
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("status.txt"), response.getStatus() + "\n");
		Files.writeString(dir.resolve("headers.txt"), headers);
		Files.write(dir.resolve("body.zip"), response.getOutput());
		System.out.println("status " + response.getStatus() + ", output in " + dir.toAbsolutePath());
	}

	/** Calls a bind/unbind method the way the component runtime does: by reflection. */
	public static void callBindMethod(PageExporterOverride servlet, String method, PageExporter exporter)
			throws ReflectiveOperationException {
		Method m = PageExporterOverride.class.getDeclaredMethod(method, PageExporter.class);
		m.setAccessible(true);
		m.invoke(servlet, exporter);
	}

	/** Runs a GET {@code <page>.export.zip} through the servlet; a null title gives a resource that is not a page. */
	public static MockSlingHttpServletResponse export(Servlet servlet, String title)
			throws ServletException, IOException {
		Page page = title == null ? null : () -> title;
		String path = "/content/" + (title == null ? "not-a-page" : title.toLowerCase().replace(' ', '-'));
		Resource resource = new SyntheticResource(null, path, "cq:Page") {
			@Override
			public <T> T adaptTo(Class<T> type) {
				return type == Page.class ? type.cast(page) : super.adaptTo(type);
			}
		};
		MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(null);
		request.setMethod("GET");
		request.setResource(resource);
		MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
		pathInfo.setResourcePath(path);
		pathInfo.setSelectorString("export");
		pathInfo.setExtension("zip");

		MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
		servlet.service(request, response);
		return response;
	}
}
