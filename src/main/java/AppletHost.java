/*
 * Runs DispVideo in a plain AWT Frame. start() makes one AppletHost act as both the applet's stub
 * and its context, then sizes and shows the frame and calls init() and start(). The window's
 * closing handler calls stop() and destroy(), disposes the frame and exits the JVM. Stub queries
 * are answered from the single URL given at launch, and every context method except getImage()
 * returns null or an empty result or does nothing.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/*****************************************************************************
* 浏览器小程序宿主(applet viewer)的替身: JDK 已不带 appletviewer。
* 它只做宿主的那部分工作: 创建DispVideo, 给它代码基址(摄像头服务器的地址)和大小,
* 放进窗口后调用init()和start(); 关闭窗口时调用stop()和destroy()并结束程序。
* 启动: java -cp target/classes AppletHost http://localhost:8080/ [宽 高]
******************************************************************************/

public class AppletHost implements AppletStub, AppletContext
{
	private URL m_Url; //代码基址

	public static void main(String[] args) throws Exception
	{
		// Width and height are read only when both follow the URL. With two arguments or fewer,
		// the 400 by 300 default is used. args[0] must be the URL.
		int iWidth = (args.length > 2) ? Integer.parseInt(args[1]) : 400;
		int iHeight = (args.length > 2) ? Integer.parseInt(args[2]) : 300;
		start(new URL(args[0]), iWidth, iHeight);
	}

	static DispVideo start(URL url, int iWidth, int iHeight)
	{
		AppletHost host = new AppletHost();
		host.m_Url = url;
		DispVideo applet = new DispVideo();
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(iWidth, iHeight));

		Frame frame = new Frame("DispVideo");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack(); // 在init()之前定下小程序的大小
		frame.setVisible(true);
		// init() and start() run on the thread that called start(), after the frame is visible,
		// not on the AWT event thread.
		applet.init();
		applet.start();
		return applet;
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return m_Url; }
	public URL getCodeBase() { return m_Url; }
	/**
	 * The applet sees no parameters: every name gives null.
	 */
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
