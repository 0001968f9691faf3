import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/*****************************************************************************
* 摄像头服务器的替身(stand-in): 真正的摄像头服务器不在这里, 这个类只回答
* DispVideo 和 LoginThread 发出的请求, 摄像头本身是一张生成的图片, 画着帧计数。
* 只监听本机。启动(不需要构建):
*   java stubs/VideoServer.java [port=8080] [user=admin] [password=admin]
*        [guest=on|off] [rate=5] [timeout=100] [voice=no|yes]
******************************************************************************/

public class VideoServer
{
	// LoginThread 在身份验证字之前查找的标记
	static final String MD5VAR_TAG = "trackercam_md5var=";
	static final int FRAME_WIDTH = 320;
	static final int FRAME_HEIGHT = 240;

	HttpServer m_Server;
	Set<String> m_Sessions = ConcurrentHashMap.newKeySet(); //已发出的登录标识
	volatile int m_FrameCount = 0; //已送出的帧数
	private Set<String> m_Challenges = ConcurrentHashMap.newKeySet(); //已发出的身份验证字
	private Map<String, String> m_Settings = new HashMap<>();
	private Random m_Random = new Random();

	public static void main(String[] args) throws IOException
	{
		VideoServer server = new VideoServer(args);
		System.out.println("VideoServer: http://localhost:" + server.m_Server.getAddress().getPort() + "/");
	}

	public VideoServer(String[] args) throws IOException
	{
		for (String strArg : "port=8080 user=admin password=admin guest=on rate=5 timeout=100 voice=no".split(" "))
			putSetting(strArg);
		for (String strArg : args)
			putSetting(strArg);
		int iPort = Integer.parseInt(m_Settings.get("port"));
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	private void putSetting(String strArg)
	{
		String[] kv = strArg.split("=", 2);
		m_Settings.put(kv[0], kv[1]);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String strPath = exchange.getRequestURI().getPath();
		String strQuery = exchange.getRequestURI().getQuery();
		boolean bSession = strQuery != null && strQuery.startsWith("userID=")
			&& m_Sessions.contains(strQuery.substring("userID=".length()));
		String strType = "text/plain";
		byte[] body = null; // null 时回答404

		if (strPath.endsWith("/appletlogin.login.something"))
			body = (m_Settings.get("guest").equals("on") ? newSession("guest") : "guest access is off").getBytes();
		else if (strPath.endsWith("/appletlogin.md5var.tml"))
		{
			String strChallenge = Long.toHexString(m_Random.nextLong());
			m_Challenges.add(strChallenge);
			body = (MD5VAR_TAG + strChallenge).getBytes();
		}
		else if (strPath.equals("/login.php3") && exchange.getRequestMethod().equals("POST"))
			body = login(new String(exchange.getRequestBody().readAllBytes())).getBytes();
		else if (strPath.endsWith("/appletvideo.jpg") && bSession)
		{
			body = frame();
			strType = "image/jpeg";
		}
		else if (strPath.endsWith("/appletvideo.fru") && bSession)
			body = ("FrameRate=" + m_Settings.get("rate") + "&users=" + m_Sessions.size()
				+ "&timeout=" + m_Settings.get("timeout") + "&enable=" + m_Settings.get("voice")).getBytes();

		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			exchange.getResponseHeaders().set("Content-Type", strType);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private String newSession(String strGroup)
	{
		String strUserID = Long.toHexString(m_Random.nextLong());
		m_Sessions.add(strUserID);
		return "userID=" + strUserID + "&Group=" + strGroup;
	}

	// 口令字段应为 md5(md5(用户:口令) + ":" + md5(口令 + "=" + 身份验证字))
	private String login(String strForm)
	{
		Map<String, String> form = new HashMap<>();
		for (String strPair : strForm.split("&"))
		{
			String[] kv = strPair.split("=", 2);
			if (kv.length == 2)
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String strUser = m_Settings.get("user");
		String strPwd = m_Settings.get("password");
		if (strUser.equals(form.get("userID")))
		{
			String strDigest1 = md5hex(strUser + ":" + strPwd);
			for (String strChallenge : m_Challenges)
			{
				String strDigest = md5hex(strDigest1 + ":" + md5hex(strPwd + "=" + strChallenge));
				if (strDigest.equals(form.get("password")) && m_Challenges.remove(strChallenge))
					return newSession("user");
			}
		}
		return "login failed";
	}

	private static String md5hex(String str)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(str.getBytes()));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// 摄像头: 生成一帧, 画上帧计数和一个移动的方块, 使各帧不同
	private byte[] frame() throws IOException
	{
		int iFrame = ++m_FrameCount;
		BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0, 64, 128));
		g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
		g.setColor(Color.white);
		g.fillRect(iFrame * 8 % FRAME_WIDTH, FRAME_HEIGHT - 40, 24, 24);
		g.setFont(new Font("SansSerif", Font.BOLD, 24));
		g.drawString("frame " + iFrame, 20, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
