/*
 * Gets a login ID from the server over HTTP and passes it to DispVideo.OnLoginSucc. run first
 * tries a guest request; if no ID comes back it opens the modal LoginDialog, whose Submit calls
 * Login_As_NameAndPwd on the dialog's event thread, and run disposes the dialog once it is hidden.
 * Both paths take the ID as the text between "userID=" and "&Group=" in the response.
 */
import java.awt.Frame;
import java.net.URL;

/*****************************************************************************
* 当我们探寻一个登录标识strUserID时, 程序为与服务器通信创建一个新的线程, 
* 这个特殊的线程首先尝试以访客身份登录, 
* 如果该方法不能获得一个登录标识, 那么登录框将被激活,  
* 用户名和密码将被抓取并且被提交，或者直到客户取消登录为止。 
*
* 网络上的身份认证通过一个简单的challenge-response算法实现,
* 程序通过HTTP协议GET一个服务器传入的身份验证字, 
* 然后用MD5算法把用户名、密码和这个身份验证字一起加密后提交。  
******************************************************************************/

class LoginThread extends Thread
{
	private DispVideo m_AppletRef; //这个线程属于哪个客户端？
	private URL m_Url;
	private String m_UserID; //这个标识客户端属于谁？

	public LoginThread(DispVideo applet, URL url)
	{
		m_AppletRef = applet;
		m_Url = url;
	}

	public void run()
	{
		if (Login_As_Guest())
		{
			m_AppletRef.OnLoginSucc(m_UserID);
			return;
		}
		Frame mainFrame = new Frame();
		LoginDialog dlg = new LoginDialog(mainFrame, this);
		dlg.setVisible(true);
		dlg.dispose();
		mainFrame.dispose();
	}

	private boolean Login_As_Guest()
	{
		String res;
		String strHost = m_Url.getHost();
		int iPort = m_Url.getPort();
		if (iPort < 0)
			iPort = 80;

		HttpClient httpClient = new HttpClient(strHost, iPort);
		String strHttpHead = "";  
		String strAddr = "/applet/applet/appletlogin.login.something";
		res = httpClient.REQUEST(strHttpHead, strAddr, false);
		String strTag = "userID=";
		int iIndex = res.indexOf(strTag);
		int iEnd = res.indexOf("&Group=");

		if ((iIndex < 0) || (iEnd < 0))
			return false;

		// e.g. a response with userID=abc&Group=x gives abc.
		m_UserID = res.substring(iIndex + strTag.length(), iEnd);
		return true;
	}

	public boolean Login_As_NameAndPwd(String strUserID, String strPassword)
	{
		String res;
		String strHost = m_Url.getHost();
		int iPort = m_Url.getPort();
		if (iPort < 0)
			iPort = 80;

		HttpClient httpClient = new HttpClient(strHost, iPort);

		//获取md5var变量值, 为数字化处理口令作准备
		String strAddr = "/applet/applet/appletlogin.md5var.tml";
		String strHttpHead = "";  
		res = httpClient.REQUEST(strHttpHead, strAddr, false);

		String strCookie = "trackercam_md5var=";
		int iIndex = res.indexOf(strCookie);
		if (iIndex < 0)
			return false;
		// Everything after the tag to the end of the response is taken as the challenge value.
		String strMd5var = res.substring(iIndex + strCookie.length());
        System.out.println(strMd5var);
        System.out.println(res);
		MD5 md5 = new MD5();
		MD5 md5pass1 = new MD5();
		MD5 md5pass2 = new MD5();

		byte[] digest;
		digest = new byte[16];
		// Three digests are chained: user:password, password=challenge, then the two dumped
		// strings joined by ':'; only the last is sent, and the shared buffer is overwritten by
		// each md5final.
		String str = strUserID + ":" + strPassword;
		// getBytes uses the platform default charset, so non-ASCII credentials depend on it.
		byte[] bUserName = str.getBytes();

		md5.update(bUserName, bUserName.length);
		md5.md5final(digest);
		String Digest1 = md5.dumpBytes(digest);

		String strPassMd5 = strPassword + "=" + strMd5var;
		byte[] bPwd = strPassMd5.getBytes();
		md5pass1.update(bPwd, bPwd.length);
		md5pass1.md5final(digest);
		String Digest2 = md5pass1.dumpBytes(digest);

		String strVal = Digest1 + ":" + Digest2;
		byte[] bAllpass = strVal.getBytes();
		md5pass2.update(bAllpass, bAllpass.length);
		md5pass2.md5final(digest);
		String Digest = md5pass2.dumpBytes(digest);
		System.out.println(Digest);

		//注册用户身份 和 密码
		strAddr = "/login.php3";
		strHttpHead = "whichbutton=RemoteControl" + "&userID=" + strUserID
			+"&password=";
		strHttpHead = strHttpHead + Digest;
		// Here the path is the first argument and the form fields the second, with true, the
		// reverse of the earlier calls.
		res = httpClient.REQUEST(strAddr, strHttpHead, true);

		// 从响应中取出登录标识userID
		String strTag = "userID=";
		iIndex = res.indexOf(strTag);
		int iEnd = res.indexOf("&Group=");
		if ((iIndex < 0) || (iEnd < 0))
			return false;
		m_UserID = res.substring(iIndex + strTag.length(), iEnd);
		// Runs on the dialog's event thread, so the video starts before the dialog hides.
		m_AppletRef.OnLoginSucc(m_UserID);
		return true;
	}

}
