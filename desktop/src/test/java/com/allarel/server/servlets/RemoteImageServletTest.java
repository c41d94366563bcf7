package com.allarel.server.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.rds.util.BytesBuffer;
import com.rds.util.CompressUtil;
import com.rds.util.ScreenData;

public class RemoteImageServletTest {
	private final RemoteImageServlet _servlet = new RemoteImageServlet();

	private static BufferedImage screen(Color mark) {
		BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.DARK_GRAY, 200, 120, Color.CYAN));
		g.fillRect(0, 0, 200, 120);
		g.setColor(mark);
		g.fillRect(60, 40, 25, 15);
		g.dispose();
		return img;
	}

	private static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** The agent posting one frame. */
	private MockHttpServletResponse agentPost(String agentID, CompressUtil encoder, BufferedImage img, int captureID)
			throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/desktop/RemoteImageServlet.hd");
		request.setParameter("agentID", agentID);
		request.addHeader("Capture-ID", String.valueOf(captureID));
		request.addHeader("Capture-Width", String.valueOf(img.getWidth()));
		request.addHeader("Capture-Height", String.valueOf(img.getHeight()));
		request.setContent(CompressUtil.getZipper().zip(encoder.compressZip(img, false)).toBytes());
		MockHttpServletResponse response = new MockHttpServletResponse();
		_servlet.service(request, response);
		return response;
	}

	/** The viewer's poll, as ReceiveThread and GetServerData make it. */
	private MockHttpServletResponse viewerGet(String agentID, int previousCaptureID, boolean full) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/desktop/RemoteImageServlet.hd");
		request.setParameter("agentID", agentID);
		request.setParameter("full", String.valueOf(full));
		request.addHeader("Session-ID", agentID);
		request.addHeader("Capture-ID", String.valueOf(previousCaptureID));
		MockHttpServletResponse response = new MockHttpServletResponse();
		_servlet.service(request, response);
		return response;
	}

	private static BufferedImage show(MockHttpServletResponse response, String session) throws Exception {
		BytesBuffer unzipped = CompressUtil.getZipper().unzip(new BytesBuffer(response.getContentAsByteArray()));
		ScreenData data = CompressUtil.getInstance(session).decompressZip(unzipped,
				Integer.parseInt(response.getHeader("Capture-ID")), Integer.parseInt(response.getHeader("Capture-Width")),
				Integer.parseInt(response.getHeader("Capture-Height")));
		return data.createScreenCapture(false, session, true);
	}

	@Test
	public void framesPassFromAgentToViewer() throws Exception {
		String agentID = "101";
		CompressUtil agent = CompressUtil.getInstance("test-agent-101");

		assertEquals("true", viewerGet(agentID, -1, true).getHeader("No-Data"));

		BufferedImage first = screen(Color.RED);
		agentPost(agentID, agent, first, 1);
		MockHttpServletResponse response = viewerGet(agentID, -1, true);
		assertEquals("1", response.getHeader("Capture-ID"));
		assertArrayEquals(pixels(first), pixels(show(response, agentID)));

		assertEquals("true", viewerGet(agentID, 1, false).getHeader("No-Data"));

		BufferedImage second = screen(Color.YELLOW);
		agentPost(agentID, agent, second, 2);
		response = viewerGet(agentID, 1, false);
		assertNull(response.getHeader("No-Data"));
		assertArrayEquals(pixels(second), pixels(show(response, agentID)));
	}

	@Test
	public void viewerInputReachesAgentAndLostBaseAsksForFullImage() throws Exception {
		String agentID = "102";
		MockHttpServletRequest input = new MockHttpServletRequest("POST", "/desktop/RemoteImageServlet.hd");
		input.setParameter("agentID", agentID);
		input.setParameter("action", "input");
		input.setContent("mousePress 70 45 1\nmouseRelease 70 45 1\n".getBytes("UTF-8"));
		_servlet.service(input, new MockHttpServletResponse());

		// an agent that already sent frames to an earlier server run sends a changed region only
		CompressUtil agent = CompressUtil.getInstance("test-agent-102");
		agent.compressZip(screen(Color.RED), false);
		MockHttpServletResponse response = agentPost(agentID, agent, screen(Color.GREEN), 5);

		assertEquals("mousePress 70 45 1\nmouseRelease 70 45 1\n", response.getContentAsString());
		assertEquals("true", response.getHeader("Full-Image"));
		assertEquals("", agentPost(agentID, agent, screen(Color.GREEN), 6).getContentAsString());
	}
}
