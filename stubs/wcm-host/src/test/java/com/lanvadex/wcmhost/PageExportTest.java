/*
 * Runs PageExporterOverride through ExportHost's mock GET of <page>.export.zip. A bound exporter's
 * zip comes back as an attachment, a non-page resource gives 204, an exporter failure becomes
 * ServletException, and unbinding a replaced exporter keeps the current one.
 */
package com.lanvadex.wcmhost;

import static org.junit.jupiter.api.Assertions.*;

import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.contentsync.PageExporter;
import com.syrorio.pageexporter.servlets.PageExporterOverride;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.junit.jupiter.api.Test;

class PageExportTest {
	private final PageExporterOverride servlet = new PageExporterOverride();

	private void assertZipOfPage(MockSlingHttpServletResponse response, String title) throws Exception {
		assertEquals(200, response.getStatus());
		assertEquals("application/zip", response.getContentType());
		assertEquals("attachment;filename=" + title + ".zip", response.getHeader("Content-Disposition"));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getOutput()))) {
			assertEquals(title + "/page.txt", zip.getNextEntry().getName());
			assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("title: " + title));
			assertNull(zip.getNextEntry());
		}
	}

	@Test
	void exportsPageAsZip() throws Exception {
		ExportHost.callBindMethod(servlet, "bindExporter", new ZipPageExporter());
		assertZipOfPage(ExportHost.export(servlet, "Spring Sale"), "Spring Sale");
	}

	@Test
	void resourceThatIsNotAPageGivesNoContent() throws Exception {
		ExportHost.callBindMethod(servlet, "bindExporter", new ZipPageExporter());
		MockSlingHttpServletResponse response = ExportHost.export(servlet, null);
		assertEquals(204, response.getStatus());
		assertEquals(0, response.getOutput().length);
	}

	@Test
	void exporterFailureBecomesServletException() throws Exception {
		ExportHost.callBindMethod(servlet, "bindExporter", (page, request, response) -> {
			throw new WCMException("export failed");
		});
		ServletException e = assertThrows(ServletException.class, () -> ExportHost.export(servlet, "Spring Sale"));
		assertInstanceOf(WCMException.class, e.getRootCause());
	}

	@Test
	void unbindOfAnExporterNoLongerBoundKeepsTheCurrentOne() throws Exception {
		PageExporter old = (page, request, response) -> fail("old exporter called");
		ExportHost.callBindMethod(servlet, "bindExporter", old);
		ExportHost.callBindMethod(servlet, "bindExporter", new ZipPageExporter());
		ExportHost.callBindMethod(servlet, "unbindExporter", old);
		assertZipOfPage(ExportHost.export(servlet, "Spring Sale"), "Spring Sale");
	}
}
