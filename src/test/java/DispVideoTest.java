/*
 * JUnit 4 tests that pair each DispVideo scenario with a VideoServer on a free loopback port.
 * Because the applet works on its own threads, results are read from its private fields by
 * reflection and awaited with waitFor. The helpers find the login dialog and drive it on the AWT
 * event thread, and tearDown closes every applet and server a test created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/*
 * 每个功能一个测试: 小程序由AppletHost 像启动命令那样启动,
 * 对面是测试自己启动的摄像头服务器替身 VideoServer。
 */
public class DispVideoTest
{
	private List<VideoServer> m_Servers = new ArrayList<>();
	private List<DispVideo> m_Applets = new ArrayList<>();

	@After
	public void tearDown()
	{
		// Disposing the frame that AppletHost created closes it without running its closing
		// handler, so System.exit is never reached.
		for (DispVideo applet : m_Applets)
		{
			applet.stop();
			applet.destroy();
			((Window) applet.getParent()).dispose();
		}
		for (VideoServer server : m_Servers)
			server.m_Server.stop(0);
	}

	@Test
	public void guestLoginShowsFrames() throws Exception
	{
		VideoServer server = server();
		DispVideo applet = applet(server);
		// m_cx reaching the 320-pixel frame width is taken as proof that a frame arrived.
		waitFor(() -> (int) field(applet, "m_cx") == VideoServer.FRAME_WIDTH);
		assertEquals(VideoServer.FRAME_HEIGHT, field(applet, "m_cy"));
		// The applet's m_UserID must be a session the server issued.
		assertTrue(server.m_Sessions.contains(field(applet, "m_UserID")));
	}

	@Test
	public void userLoginInDialog() throws Exception
	{
		VideoServer server = server("guest=off", "user=admin", "password=secret");
		DispVideo applet = applet(server);
		LoginDialog dlg = dialog();
		// Empty and then wrong credentials must each leave the dialog open.
		submit(dlg, "", "");
		submit(dlg, "admin", "wrong");
		submit(dlg, "admin", "secret");
		assertFalse(dlg.isVisible());
		waitFor(() -> (int) field(applet, "m_cx") == VideoServer.FRAME_WIDTH);

		// A second applet on the same server brings up a new dialog. dialog() picks the new one
		// because the first is now hidden.
		applet(server);
		LoginDialog dlgCancel = dialog();
		click(dlgCancel, "Cancel");
		waitFor(() -> !dlgCancel.isDisplayable());
		// Cancel must end without a login, so the admin session is still the only one.
		assertEquals(1, server.m_Sessions.size());
	}

	@Test
	public void uploaderSettingsAndUnansweredServer() throws Exception
	{
		VideoServer server = server("rate=4", "timeout=50", "voice=yes");
		DispVideo applet = applet(server);
		waitFor(() -> server.m_FrameCount > 0);
		assertEquals(4, field(applet, "m_FrameRate"));
		// Online users is kept as the string "1", the one session this applet holds.
		assertEquals("1", field(applet, "m_OnlineUsers"));
		assertEquals(50, field(applet, "m_TimeOut"));
		assertEquals(true, field(applet, "m_bIsVoiceEnabled"));
		// parseValue gives "failed" for an absent key and gives the value for a key that comes
		// last.
		assertEquals("failed", applet.parseValue("FrameRate=5&users=2", "timeout="));
		assertEquals("yes", applet.parseValue("users=2&enable=yes", "enable="));

		server.m_Server.stop(0);
		// Once the server is gone, the applet must record video error 1.
		waitFor(() -> (int) field(applet, "m_iVideoError") == 1);
		// paint() 画出黑色的错误提示
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 400, 300);
		applet.paint(g);
		int iBlack = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				iBlack += (image.getRGB(x, y) == Color.black.getRGB()) ? 1 : 0;
		assertTrue(iBlack > 0);
	}

	@Test
	public void timeoutStopsFetchingFrames() throws Exception
	{
		VideoServer server = server("timeout=2");
		DispVideo applet = applet(server);
		waitFor(() -> (boolean) field(applet, "m_bIsTimeout"));
		assertTrue(server.m_FrameCount > 5);
		Thread.sleep(500);
		int iFrames = server.m_FrameCount;
		Thread.sleep(1500);
		assertEquals(iFrames, server.m_FrameCount);
	}

	@Test
	public void stopAndDestroyEndThreads() throws Exception
	{
		VideoServer server = server();
		DispVideo applet = applet(server);
		waitFor(() -> server.m_FrameCount > 0);
		Thread videoThread = (Thread) field(applet, "m_VideoThread");
		applet.stop();
		applet.destroy();
		// FrameRateTimer threads are found among all live threads by type, since the test holds no
		// reference to them.
		waitFor(() -> !videoThread.isAlive()
			&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FrameRateTimer));
	}

	@Test
	public void httpClientAndMd5() throws Exception
	{
		VideoServer server = server();
		int iPort = server.m_Server.getAddress().getPort();
		// 只返回正文; 状态不是2xx, 连接失败时返回"failed"
		HttpClient httpClient = new HttpClient("localhost", iPort);
		assertTrue(httpClient.REQUEST("", "/appletlogin.login.something", false).startsWith("userID="));
		// An unknown userID gets a 404, which REQUEST reports as "failed". A refused connection
		// after stop(0) also gives "failed".
		assertEquals("failed", httpClient.REQUEST("", "/appletvideo.fru?userID=none", false));
		server.m_Server.stop(0);
		assertEquals("failed", httpClient.REQUEST("", "/appletlogin.login.something", false));

		MD5 md5 = new MD5();
		byte[] digest = new byte[16];
		// Only the first 3 bytes, "abc", enter the digest.
		md5.update("abcdef".getBytes(), 3);
		md5.md5final(digest);
		assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.dumpBytes(digest));
	}

	private VideoServer server(String... args) throws Exception
	{
		List<String> list = new ArrayList<>(List.of(args));
		// Added after the caller's arguments, port=0 overrides any given port and lets the system
		// pick a free one.
		list.add("port=0");
		VideoServer server = new VideoServer(list.toArray(new String[0]));
		m_Servers.add(server);
		return server;
	}

	private DispVideo applet(VideoServer server) throws Exception
	{
		URL url = new URL("http://localhost:" + server.m_Server.getAddress().getPort() + "/");
		DispVideo applet = AppletHost.start(url, 400, 300);
		m_Applets.add(applet);
		return applet;
	}

	private static LoginDialog dialog() throws Exception
	{
		LoginDialog[] dlg = new LoginDialog[1];
		waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w instanceof LoginDialog && w.isVisible())
					dlg[0] = (LoginDialog) w;
			return dlg[0] != null;
		});
		return dlg[0];
	}

	// 正确的口令关闭对话框; 否则用户名一栏显示"Failed to login", 对话框仍在
	private static void submit(LoginDialog dlg, String strUserID, String strPassword) throws Exception
	{
		List<TextField> fields = new ArrayList<>();
		for (Component c : dlg.getComponents())
			if (c instanceof TextField)
				fields.add((TextField) c);
		// The first TextField in component order takes the user ID, and the second takes the
		// password.
		fields.get(0).setText(strUserID);
		fields.get(1).setText(strPassword);
		click(dlg, "Submit");
		if (dlg.isVisible())
			assertEquals("Failed to login", fields.get(0).getText());
	}

	private static void click(LoginDialog dlg, String strLabel) throws Exception
	{
		for (Component c : dlg.getComponents())
			if (c instanceof Button && ((Button) c).getLabel().equals(strLabel))
				EventQueue.invokeAndWait(() -> c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, strLabel)));
	}

	private static Object field(Object o, String strName)
	{
		try
		{
			// getDeclaredField searches only the object's own class. A missing name fails the test
			// with AssertionError.
			Field f = o.getClass().getDeclaredField(strName);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 100 times, 100 ms apart (about 10 s), then checks once more so that a
		// timeout fails the assert.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
