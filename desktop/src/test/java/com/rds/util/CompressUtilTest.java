package com.rds.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CompressUtilTest {

	private static BufferedImage screen() {
		BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.BLUE, 320, 200, Color.ORANGE));
		g.fillRect(0, 0, 320, 200);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString("Desktop", 40, 60);
		g.dispose();
		return img;
	}

	private static BufferedImage copy(BufferedImage img) {
		BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.getGraphics().drawImage(img, 0, 0, null);
		return c;
	}

	private static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** Encoded as the agent does, then unzipped and read as the viewer's ReceiveThread does. */
	private static ScreenData transfer(CompressUtil encoder, BufferedImage img, int captureID, String viewerSession)
			throws Exception {
		BytesBuffer zipped = new BytesBuffer(CompressUtil.getZipper().zip(encoder.compressZip(img, false)).toBytes());
		BytesBuffer unzipped = CompressUtil.getZipper().unzip(zipped);
		return CompressUtil.getInstance(viewerSession).decompressZip(unzipped, captureID, img.getWidth(), img.getHeight());
	}

	@Test
	public void fullFrameThenChangedRegionRoundTrip() throws Exception {
		CompressUtil encoder = CompressUtil.getInstance("agent-roundtrip");
		BufferedImage first = screen();
		ScreenData full = transfer(encoder, first, 1, "viewer-roundtrip");
		assertArrayEquals(pixels(first), pixels(full.createScreenCapture(false, "viewer-roundtrip", true)));

		BufferedImage second = copy(first);
		Graphics2D g = second.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(100, 50, 30, 20);
		g.dispose();
		ScreenData region = transfer(encoder, second, 2, "viewer-roundtrip");

		BufferedImage changed = region.createScreenCapture(true, "viewer-roundtrip", true);
		assertEquals(30, changed.getWidth());
		assertEquals(20, changed.getHeight());
		assertArrayEquals(pixels(second), pixels(region.createScreenCapture(false, "viewer-roundtrip", true)));
		assertEquals(2, CompressUtil.getInstance("viewer-roundtrip").getPreviousCaptureID());
	}

	@Test
	public void changedRegionWithoutPreviousScreenMarksSessionForFullImage() throws Exception {
		CompressUtil encoder = CompressUtil.getInstance("agent-lost");
		BufferedImage first = screen();
		encoder.compressZip(first, false);
		BufferedImage second = copy(first);
		second.setRGB(5, 5, 0x00FF00);
		BytesBuffer frame = CompressUtil.getZipper().unzip(CompressUtil.getZipper().zip(encoder.compressZip(second, false)));

		ScreenData data = CompressUtil.getInstance("viewer-lost").decompressZip(frame, 7, 320, 200);
		try {
			data.createScreenCapture(false, "viewer-lost", true);
			fail("a changed region needs the previous screen");
		} catch (IllegalStateException expected) {
		}
		// ReceiveThread asks for a full image when the previous data is marked so
		assertEquals(Integer.MAX_VALUE, ScreenData.getPreviousData("viewer-lost")[0]);
	}
}
