package com.allarel.server.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allarel.inventory.Component;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Device;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Patch;
import com.allarel.inventory.Software;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.junit.Test;

/**
 * The five export templates (WEB-INF/reports/*.jrxml, compiled as the build does) filled from their
 * data sources, as the export servlets' Exporter does.
 */
public class ReportTemplatesTest {

	private static String export(String template, JRDataSource dataSource, boolean pdf) throws Exception {
		File jasper = new File(Files.createTempDirectory("reports").toFile(), template + ".jasper");
		JasperCompileManager.compileReportToFile("src/main/webapp/WEB-INF/reports/" + template + ".jrxml", jasper.getPath());
		Exporter exporter = new Exporter(jasper.getPath(), pdf ? new JRPdfExporter() : new JRCsvExporter());
		exporter.setDataSource(dataSource);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("REPORT_TITLE", "Title of " + template);
		parameters.put("CREATE_TIME", new Date());
		exporter.setParameters(parameters);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(out);
		jasper.delete();
		jasper.getParentFile().delete();
		return out.toString("UTF-8");
	}

	@Test
	public void everyTemplateListsItsRows() throws Exception {
		Device device = new Device();
		device.setName("PC-01");
		device.setManufacturer("Dell");
		device.setType(new DeviceType(1, "Computer"));
		device.setScanTime(new Date());
		assertTrue(export("devicesReport", new DevicesDataSource(Arrays.asList(device)), false).contains("PC-01,Dell,Computer,"));
		assertTrue(export("advanceSearchReport", new AdvanceSearchDataSource(Arrays.<InventoryObject>asList(device)), false)
				.contains("PC-01,Computer,Dell,"));

		Component cpu = new Component();
		cpu.setName("Core i5");
		cpu.setHardwareType("Processor");
		cpu.setCount(3);
		assertTrue(export("hardwaresReport", new HardwareDataSource(Arrays.asList(cpu)), false).contains("Core i5,Unknown,Processor,3"));

		Software firefox = new Software();
		firefox.setName("Firefox");
		firefox.setVersion("120.0");
		firefox.setManufacturer("Mozilla");
		CustomerSoftwareInfo software = new CustomerSoftwareInfo();
		software.setSoftware(firefox);
		software.setType(1);
		software.setCount(7);
		software.setLicenseCount(5);
		assertTrue(export("softwaresReport", new SoftwareDataSource(Arrays.asList(software)), false)
				.contains("Firefox,120.0,Non Commercial,Mozilla,7,5,-2,Under Licensed"));

		Patch kb = new Patch();
		kb.setHotfixID("KB123456");
		kb.setDescription("Security Update");
		CustomerPatchInfo patch = new CustomerPatchInfo();
		patch.setPatch(kb);
		patch.setCount(4);
		assertTrue(export("patchesReport", new PatchDataSource(Arrays.asList(patch)), false).contains("KB123456,Security Update,,,4"));

		assertEquals("%PDF", export("devicesReport", new DevicesDataSource(Arrays.asList(device)), true).substring(0, 4));
	}
}
