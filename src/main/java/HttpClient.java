/*
 * Performs one HTTP/1.0 exchange per REQUEST call on a new socket to the fixed host and port,
 * reads until the server closes, and hands back only the body.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/********************************
* 简单的HTTP/1.0客户端: 通过普通socket向构造时给出的主机和端口发一个请求,
* 返回响应头之后的正文; 连接失败、交换中断或状态不是2xx时返回"failed"。
*/
class HttpClient
{
	private String m_Host;
	private int m_Port;

	public HttpClient(String strHost, int iPort)
	{
		m_Host = strHost;
		m_Port = iPort;
	}

	/*
	 * GET (bPost为false): strHead为附加的头部文本, strBody为路径,
	 * 路径可能已经以" HTTP/1.0\r\n\r\n"结尾。
	 * POST (bPost为true): strHead为路径, strBody为url编码的表单数据。
	 */
	public String REQUEST(String strHead, String strBody, boolean bPost)
	{
		String strRequest;
		if (bPost)
		{
			strRequest = "POST " + strHead + " HTTP/1.0\r\nHost: " + m_Host
				+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ strBody.getBytes().length + "\r\n\r\n" + strBody;
		}
		else
		{
			// A version already on the path is cut off, so the request line holds only one
			// version; e.g. "/a.jpg HTTP/1.0\r\n\r\n" becomes "/a.jpg".
			int iIndex = strBody.indexOf(" HTTP/");
			String strPath = (iIndex < 0) ? strBody : strBody.substring(0, iIndex);
			// A non-empty strHead must end with \r\n itself, because the single \r\n after it is
			// what ends the header.
			strRequest = "GET " + strPath + " HTTP/1.0\r\nHost: " + m_Host + "\r\n" + strHead + "\r\n";
		}

		String res;
		try (Socket socket = new Socket(m_Host, m_Port))
		{
			OutputStream out = socket.getOutputStream();
			out.write(strRequest.getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			res = new String(in.readAllBytes());
		}
		catch (Exception e)
		{
			return "failed";
		}

		// 状态行形如"HTTP/1.0 200 OK"
		int iEnd = res.indexOf("\r\n\r\n");
		// The status code is read after the first space: "HTTP/1.0 200 OK" passes, while "HTTP/1.0
		// 404 Not Found" gives "failed".
		if (iEnd < 0 || !res.startsWith("HTTP/") || !res.startsWith(" 2", res.indexOf(' ')))
			return "failed";
		return res.substring(iEnd + 4);
	}
}
